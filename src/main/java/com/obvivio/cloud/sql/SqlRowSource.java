package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.Relationship;

import java.util.ArrayList;

/**
 * A join between two table cursors along a relationship of the map: the cursor of the parent
 * (key) table and the cursor of the child (foreign key) table.
 */
public class SqlRowSource
{
	/** The cursor that holds the join condition */
	final SqlOptions leftCursor;

	/** The cursor the condition refers to besides the left one */
	final SqlOptions rightCursor;

	/** The cursor of the parent table and of the child table */
	final TableCursor parent;
	final TableCursor child;

	/** The relationship of the join */
	public final Relationship link;

	/** The cursor joined to the one nextChild was asked about */
	public TableCursor cursor;

	SqlRowSource(SqlOptions leftCursor, SqlOptions rightCursor, TableCursor parent,
			TableCursor child, Relationship link)
	{
		this.leftCursor = leftCursor;
		this.rightCursor = rightCursor;
		this.parent = parent;
		this.child = child;
		this.link = link;
	}

	/**
	 * Removes from the list and returns the next join of the given cursor: one where it is the
	 * parent (children true) or the child (children false); cursor is then the other side.
	 * Returns null when there is none.
	 */
	public static SqlRowSource nextChild(ArrayList<SqlRowSource> joins, TableCursor context,
			boolean children)
	{
		// The inner table of an outer join takes no other table into its query: its own rows
		// may be null padded.
		if (context.outerJoin) {
			return null;
		}
		for (int i = 0; i < joins.size(); i++) {
			SqlRowSource join = joins.get(i);
			TableCursor other = null;
			// a child relationship without a name can't be followed from the parent
			if (children && join.parent == context && join.link.getChildRelationship() != null) {
				other = join.child;
			} else if (!children && join.child == context
					&& !(join.parent.outerJoin && join.parent.andCondition != null)) {
				// an outer-joined parent with a condition of its own runs as its own query
				other = join.parent;
			}
			if (other != null) {
				joins.remove(i);
				join.cursor = other;
				return join;
			}
		}
		return null;
	}
}
