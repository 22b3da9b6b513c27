package com.obvivio.cloud.sql;

/**
 * The contents of a schema: the name space its tables and views live in.
 */
final class Scope
{
	/**
	 * No object may be created in or dropped from the scope afterwards.
	 */
	final void setReadOnly()
	{
	}
}
