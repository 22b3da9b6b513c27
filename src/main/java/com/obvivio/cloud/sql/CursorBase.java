package com.obvivio.cloud.sql;

/**
 * The state a cursor over one table keeps besides its rows: its alias, the columns that the
 * query uses and the local filter its rows must pass.
 */
abstract class CursorBase extends SqlOptions
{
	/** The filter evaluated on each row of this cursor (null: none) */
	Expression andCondition;

	/** Set once a condition has been distributed to this cursor */
	boolean marked;

	/** Whether each column of the table is used by the query */
	boolean[] usedColumns;

	/** The name the query gives the table, or null */
	String alias;

	final String getAlias()
	{
		return alias;
	}
}
