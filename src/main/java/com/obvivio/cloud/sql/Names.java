package com.obvivio.cloud.sql;

import java.util.Locale;

/**
 * Names of SQL objects and the case rule for them: a name written without quotes is read in
 * upper case and finds a table, view or column ignoring case; a quoted name is kept as written
 * and matches exactly.
 */
final class Names
{
	/**
	 * Applies the case rule to a name as written in SQL.
	 */
	static String fold(String name, boolean quoted)
	{
		return (quoted || name == null) ? name : name.toUpperCase(Locale.ROOT);
	}

	/**
	 * The name of an object; the parent is the name of the object that contains it (the table
	 * of a column, the schema of a table).
	 */
	static final class Ref
	{
		final String name;
		final boolean quoted;
		Ref parent;

		Ref(String name, boolean quoted, Ref parent)
		{
			this.name = fold(name, quoted);
			this.quoted = quoted;
			this.parent = parent;
		}

		@Override
		public String toString()
		{
			return parent == null ? String.valueOf(name) : parent + "." + name;
		}
	}
}
