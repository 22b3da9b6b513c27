package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.SchemaInfo;
import com.obvivio.cloud.error.AdapterException;

import java.util.ArrayList;

/**
 * The cursor: the part of a query plan that produces rows, one at a time, for the nodes above
 * it (a table, a nested join of tables or a composite of cursors).
 */
public abstract class SqlOptions extends JoinNode
{
	/** The cursor is the inner side of an outer join: it yields one null row when it has none */
	boolean outerJoin;

	/** The cursor keeps its row while the cursors after it move (never null padded) */
	boolean sticky;

	/** Rows of the cursor cannot be changed through it */
	public boolean readOnly;

	abstract boolean isDeferred();

	abstract boolean restart(Session context) throws AdapterException;

	abstract boolean next(Session context) throws AdapterException;

	abstract SqlField getExpression(int index);

	abstract SchemaInfo.Column findColumn(String table, String column);

	abstract Object getValue(int index) throws AdapterException;

	abstract void setBatchSize(int n);

	abstract boolean isDone(Session context) throws AdapterException;

	abstract String describe(Session context);

	abstract void skip(Session context, int limit) throws AdapterException;

	abstract void close();

	abstract void collectRefs(ArrayList<ColumnRef> list);

	abstract TableMeta getTable();

	abstract void linkTo(SqlOptions cursor);

	abstract void gatherJoins(Session context, ArrayList<SqlRowSource> joins, int pass);

	abstract boolean isJoin();

	abstract boolean isBlocking();

	abstract void prepare(Session context, SqlOptions parent) throws AdapterException;

	abstract void attachConditions(Expression[] exprs, Expression sticky) throws AdapterException;

	abstract void bindCondition(Session context, Expression cond) throws AdapterException;

	abstract int indexOfColumn(String table, String schema, String column);

	abstract int getColumnCount();

	abstract Expression takeJoinExpr();

	/**
	 * Adds the conditions of the cursor that test the given column; a cursor without conditions
	 * of its own adds none.
	 */
	void collectConditions(SchemaInfo.Column column, String table, ArrayList<Expression> conditions)
			throws AdapterException
	{
	}

	/**
	 * Opens the cursor: runs its queries so that restart (or start) can read the first row.
	 */
	final void open(Session session, SqlOptions parent) throws AdapterException
	{
		prepare(session, parent);
	}
}
