package com.obvivio.cloud.error;

import com.obvivio.cloud.resources.ResourceRegistry;

import java.text.MessageFormat;

/**
 * Creates AdapterExceptions from numbered error codes. The message text of code N is the key "N"
 * of the ErrorMessages bundle, with {0}-style arguments; its SQLSTATE is the key "N.sqlstate"
 * (HY000 when the bundle gives none). The code is the vendor code of the exception.
 */
public final class ErrorCodes {

	private static final String BUNDLE = "ErrorMessages"; //$NON-NLS-1$
	private static final String GENERAL_STATE = "HY000"; //$NON-NLS-1$

	/**
	 * Returns the exception for the code, its message formatted with the arguments.
	 */
	public static AdapterException error(int code, Object... args) {
		String state = lookup(code + ".sqlstate"); //$NON-NLS-1$
		return new AdapterException(getMessage(code, args),
				state == null ? GENERAL_STATE : state, code);
	}

	/**
	 * Throws the exception for the code when the condition is false.
	 */
	public static void check(boolean condition, int code, Object... args)
			throws AdapterException {
		if (!condition) {
			throw error(code, args);
		}
	}

	/**
	 * Internal assertion: throws an unchecked IllegalStateException with the message when the
	 * condition is false.
	 */
	public static void check(boolean condition, String message) {
		if (!condition) {
			throw new IllegalStateException(message);
		}
	}

	/**
	 * Returns the message text of the code with the arguments put in. A placeholder that has no
	 * argument is left out, together with the ": " before it.
	 */
	public static String getMessage(int code, Object... args) {
		String pattern = lookup(Integer.toString(code));
		if (pattern == null) {
			pattern = "Error " + code; //$NON-NLS-1$
		}
		int count = args == null ? 0 : args.length;
		for (int i = count; pattern.indexOf("{" + i + "}") >= 0; i++) { //$NON-NLS-1$ //$NON-NLS-2$
			pattern = pattern.replace(": {" + i + "}", "").replace("{" + i + "}", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		// Arguments are put in as plain strings, so numbers get no locale grouping.
		Object[] texts = new Object[count];
		for (int i = 0; i < count; i++) {
			texts[i] = String.valueOf(args[i]);
		}
		return MessageFormat.format(pattern, texts);
	}

	private static String lookup(String key) {
		int index = ResourceRegistry.getBundleIndex(BUNDLE,
				ErrorCodes.class.getClassLoader());
		return ResourceRegistry.getString(index, key);
	}
}
