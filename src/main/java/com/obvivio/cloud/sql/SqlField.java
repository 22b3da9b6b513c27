package com.obvivio.cloud.sql;

/**
 * A column of a table node.
 */
public class SqlField
{
	/** The name of the column; its parent is the name of the table */
	final Names.Ref columnName;

	SqlField(Names.Ref columnName)
	{
		this.columnName = columnName;
	}
}
