package com.obvivio.cloud.sql;

/**
 * Formats values for the SQL statements that the local database replays when it opens.
 */
final class ValueFormat {

	/**
	 * Returns a number (a count, or a time in milliseconds) as its decimal digits.
	 */
	static String format(long value) {
		return Long.toString(value);
	}
}
