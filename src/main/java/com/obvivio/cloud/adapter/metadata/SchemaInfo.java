package com.obvivio.cloud.adapter.metadata;

/**
 * A schema that the SQL layer opens: its name, and the column type its tables refer to.
 */
public interface SchemaInfo
{
	String getName();
	
	/**
	 * A column of a table of the schema.
	 */
	public static class Column
	{
	}
}
