package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;

/**
 * A join condition evaluated apart from the table it came from: the table's rows are read
 * through a nested join cursor of its own and tested against the condition.
 */
final class JoinCursor extends JoinNode
{
	private final NestedJoinCursor cursor;

	JoinCursor(NestedJoinCursor cursor)
	{
		this.cursor = cursor;
	}

	/**
	 * Whether the join is an outer join: the cursor yields a null row when no row matches.
	 */
	final void setOuter(boolean outer)
	{
		cursor.outerJoin = outer;
	}

	/**
	 * Runs the cursor's query.
	 *
	 * @param restart whether the cursor is positioned on its first row at once
	 */
	final void prepare(Session context, boolean restart) throws AdapterException
	{
		cursor.prepare(context, null);
		if (restart) {
			cursor.restart(context);
		}
	}
}
