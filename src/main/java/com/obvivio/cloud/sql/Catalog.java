package com.obvivio.cloud.sql;

import java.util.HashMap;
import java.util.Locale;

/**
 * The catalog of a local database: the scopes of its schemas and the rules for schema names.
 */
final class Catalog
{
	private final HashMap<String, Scope> scopes = new HashMap<String, Scope>();

	/**
	 * Returns the scope of the named schema, created on first use.
	 */
	final synchronized Scope getScope(String schema)
	{
		Scope scope = scopes.get(schema);
		if (scope == null) {
			scope = new Scope();
			scopes.put(schema, scope);
		}
		return scope;
	}

	/**
	 * Whether the name is a regular identifier: a letter, then letters, digits and underscores.
	 */
	static boolean isValidName(String name)
	{
		if (name == null || name.length() == 0 || !Character.isLetter(name.charAt(0))) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the name is kept for the system: a reserved word, PUBLIC or _SYSTEM.
	 */
	final boolean isReserved(String name)
	{
		String upper = name.toUpperCase(Locale.ROOT);
		return SqlKeywords.isReserved(upper) || "PUBLIC".equals(upper)
				|| "_SYSTEM".equals(upper);
	}

	static String[] newStringArray(int length)
	{
		return new String[length];
	}

	/**
	 * Drops a scope that is no longer used.
	 */
	final synchronized void release(Object resource)
	{
		scopes.values().remove(resource);
	}
}
