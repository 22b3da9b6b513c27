package com.obvivio.cloud.sql;

import java.util.HashSet;
import java.util.Locale;

/**
 * The reserved words of the SQL the back end reads; a name equal to one of them must be quoted
 * or changed to be used as a table or column name.
 */
public final class SqlKeywords
{
	private static final HashSet<String> RESERVED = new HashSet<String>();

	static {
		String[] words = { "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY",
				"CACHE", "CALL", "CASE", "CHECK", "COLUMN", "CONSTRAINT", "CREATE", "CROSS",
				"DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "END", "ESCAPE",
				"EXISTS", "FALSE", "FOR", "FOREIGN", "FROM", "FULL", "GROUP", "HAVING", "IN",
				"INNER", "INSERT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE", "NOT", "NULL",
				"ON", "OR", "ORDER", "OUTER", "PRIMARY", "REFERENCES", "REFRESH", "RIGHT",
				"SELECT", "SET", "TABLE", "THEN", "TO", "TRUE", "UNION", "UNIQUE", "UPDATE",
				"UPSERT", "USING", "VALUES", "VIEW", "WHEN", "WHERE", "WITH" };
		for (int i = 0; i < words.length; i++) {
			RESERVED.add(words[i]);
		}
	}

	/**
	 * Whether the name is a reserved word; the test ignores case, as unquoted names do.
	 */
	public static boolean isReserved(String name)
	{
		return name != null && RESERVED.contains(name.toUpperCase(Locale.ROOT));
	}
}
