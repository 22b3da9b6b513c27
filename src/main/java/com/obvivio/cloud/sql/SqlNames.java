package com.obvivio.cloud.sql;

/**
 * Rules for writing names into SQL text.
 */
final class SqlNames {

	/**
	 * Returns whether a name must be written in double quotes to be read back as it is: unless it
	 * is a regular identifier, an upper-case letter followed by upper-case letters, digits and
	 * underscores (unquoted names are read in upper case).
	 */
	static boolean needsQuotes(String name) {
		if (name.length() == 0 || !(name.charAt(0) >= 'A' && name.charAt(0) <= 'Z')) {
			return true;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')) {
				return true;
			}
		}
		return false;
	}
}
