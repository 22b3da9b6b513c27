package com.obvivio.cloud.resources;

import com.obvivio.cloud.sql.lib.BundleList;
import com.obvivio.cloud.sql.lib.ResourceCache;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * ResourceRegistry is a static utility which is used to create and manage
 * access to ResourceBundle objects.
 */

public final class ResourceRegistry {

	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	/**
	 * One lock guards locale, cache and bundles together, so a cache key, the locale it was built
	 * from and the list position it holds cannot change independently.
	 */
	private static final Object lock = new Object();
	private static Locale locale = Locale.getDefault();
	private static ResourceCache cache = new ResourceCache();
	private static BundleList bundles = new BundleList();

	private static final String RESOURCE_PATH = "com/obvivio/cloud/resources/"; //$NON-NLS-1$

	/*
	 * The ResourceBundle.getBundle(String, Locale, ClassLoader) method, looked
	 * up by reflection; null if it is not available.
	 */
	private static final Method getBundleMethod = findGetBundleMethod();

	/**
	 * Enforce that this is not an instantiable class
	 */
	private ResourceRegistry() {
		// prevent instantiation
	}

	/**
	 * Returns the current Locale. The initialized value is
	 * Locale.getDefault().
	 * 
	 * @return a Locale instance
	 */
	public static Locale getLocale() {
		synchronized (ResourceRegistry.lock) {
			return ResourceRegistry.locale;
		}
	}

	/**
	 * Sets the specified Locale.
	 * 
	 * @param newLocale
	 *            A Locale instance
	 * @exception IllegalArgumentException
	 *                if the locale is null.
	 */
	public static void setLocale(Locale newLocale)
			throws IllegalArgumentException {
		synchronized (ResourceRegistry.lock) {
			if (newLocale == null) {
				throw new IllegalArgumentException("null locale"); //$NON-NLS-1$
			}
			ResourceRegistry.locale = newLocale;
		}
	}

	/**
	 * Returns an index into the resource list that points to the resource, or
	 * -1 if the bundle could not be loaded.
	 */
	public static int getBundleIndex(String bundleName, ClassLoader loader) {

		Integer index = null;
		String path = RESOURCE_PATH + bundleName;

		synchronized (ResourceRegistry.lock) {

			// The key is the locale string followed by the full path, so the same bundle under
			// "en_US" and "fr" gets separate entries and separate list indexes.
			String key = ResourceRegistry.locale.toString() + path;
			index = (Integer) ResourceRegistry.cache.get(key);
			if (index == null) {
				try {
					ResourceBundle bundle = loadBundle(path,
							ResourceRegistry.locale, loader);
					ResourceRegistry.bundles.add(bundle);
					// The index is the position of the bundle just appended. The list is only ever
					// appended to here, so indexes handed out earlier stay valid.
					index = new Integer(ResourceRegistry.bundles.size() - 1);
					ResourceRegistry.cache.put(key, index);
				} catch (Exception ex) {
					// leave the index unset; -1 is returned
				}
			}
		}

		// A failed load is not cached, so every later call for the same name retries the load.
		return (index == null) ? -1 : index.intValue();
	}

	/**
	 * Get a string for the given key from the bundle specified by the given
	 * index. If index or key are out of bounds or if key isn't found, null will
	 * be returned.
	 */
	public static String getString(int index, String key) {

		ResourceBundle bundle = null;
		// Only the list lookup is held under the lock; the key lookup below runs without it.
		synchronized (ResourceRegistry.lock) {
			if ((index >= 0) && (index < ResourceRegistry.bundles.size())
					&& (key != null)) {
				bundle = ResourceRegistry.bundles.get(index);
			}
		}

		String value = null;
		if (bundle != null) {
			try {
				// A missing key makes getString throw MissingResourceException, which is reported
				// as null like any other failure.
				value = bundle.getString(key);
			} catch (Exception ex) {
				value = null;
			}
		}

		return value;

	}

	/**
	 * Dynamically load the ResourceBundle.getBundle method from the
	 * java.util.ResourceBundle class
	 * 
	 * @return the Method object for the getBundle call, or null if an error
	 *         occurs
	 */
	private static Method findGetBundleMethod() {
		Class resourceBundleClass = ResourceBundle.class;
		Class[] paramTypes = new Class[] { String.class, Locale.class,
				ClassLoader.class };

		try {
			// This runs once, during class initialization, because the field that holds the result
			// is static final.
			return resourceBundleClass.getMethod("getBundle", paramTypes); //$NON-NLS-1$

		} catch (Exception e) {
			// fall through and report the method as unavailable
		}

		return null;
	}

	/**
	 * Load the ResourceBundle specified by the given bundle name, using the
	 * given class loader when one is available.
	 * 
	 * @param name
	 *            : the name of the bundle
	 * @param loc
	 *            : the locale to retrieve a bundle for
	 * @param loader
	 *            : the class loader to load the bundle with, or null
	 * 
	 * @return the selected ResourceBundle
	 * 
	 * @exception NullPointerException
	 * @exception MissingResourceException
	 */
	public static ResourceBundle loadBundle(String name, Locale loc,
			ClassLoader loader) throws NullPointerException,
			MissingResourceException {

		// if we can't get a valid class loader, use the default impl method
		if (loader == null) {
			// Without a loader, getBundle(name, locale) resolves the bundle with the caller's
			// class loader.
			return ResourceBundle.getBundle(name, loc);
		}

		// if the method was not found earlier, use the default impl method.
		if (getBundleMethod == null) {
			return ResourceBundle.getBundle(name, loc);
		}

		try {
			// The receiver is null because getBundle is static. A failure inside the call,
			// including a missing bundle, falls back to the two-argument form, which can still
			// throw MissingResourceException.
			return (ResourceBundle) getBundleMethod.invoke(null, new Object[] {
					name, loc, loader });
		} catch (Exception e) {
			// otherwise, just revert to the default implementation
			return ResourceBundle.getBundle(name, loc);
		}

	}
}
