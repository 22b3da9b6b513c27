package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.lib.IntKeyMap;

import java.util.ArrayList;

/**
 * A parsed SELECT: its select list, the tables it reads and its condition.
 */
final class Select
{
	static String revision = "$Revision: #1 $";

	/** The select list */
	Expression[] exprColumns;

	/** The WHERE condition, or null */
	Expression queryCondition;

	/** The tables the select reads */
	final ArrayList<SqlNode> sources = new ArrayList<SqlNode>();

	/** The column list text for each * of the select list, by its offset in the statement */
	IntKeyMap asteriskColumns;

	/** The selects of a UNION, this one first */
	Select[] unionSelects;

	/** The next select of the statement */
	Select next;

	/** The type of the result, and its nesting level */
	DataTypes.Type resultType;
	int level;

	/**
	 * Resolves the names of the select against the tables it reads and sets the result type.
	 */
	final void resolve(Session session) throws AdapterException
	{
		throw new AdapterException("Views come with issue 7", "HYC00", 0);
	}

	/**
	 * Adds the tables whose columns the select reads.
	 */
	final void collectColumns(ArrayList list)
	{
		list.addAll(sources);
	}
}
