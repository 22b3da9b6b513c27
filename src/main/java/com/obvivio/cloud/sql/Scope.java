package com.obvivio.cloud.sql;

/**
 * The contents of a schema: the name space its tables and views live in.
 */
final class Scope
{
	static String revision = "$Revision: #1 $";

	final String name;

	private boolean readOnly;

	Scope(String name)
	{
		this.name = name;
	}

	/**
	 * No object may be created in or dropped from the scope afterwards.
	 */
	final void setReadOnly()
	{
		readOnly = true;
	}
}
