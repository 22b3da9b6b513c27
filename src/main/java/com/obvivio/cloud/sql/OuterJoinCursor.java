package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.SchemaInfo;
import com.obvivio.cloud.error.AdapterException;

import java.util.ArrayList;

/**
 * Wraps a child of a composite cursor that takes part in an outer join; the child's rows are
 * passed through, and the composite null pads the child when it has none.
 */
final class OuterJoinCursor extends SqlOptions
{
	static String revision = "$Revision: #1 $";

	private final SqlOptions child;

	/** The child is the outer (preserved) side, read first */
	private boolean outerFirst;

	OuterJoinCursor(SqlOptions child)
	{
		this.child = child;
		this.outerJoin = child.outerJoin;
		this.sticky = child.sticky;
		this.readOnly = child.readOnly;
	}

	final void setOuterFirst(Session context, boolean outerFirst)
	{
		this.outerFirst = outerFirst;
	}

	final boolean isDeferred()
	{
		return false;
	}

	final boolean restart(Session context) throws AdapterException
	{
		return child.restart(context);
	}

	final boolean next(Session context) throws AdapterException
	{
		return child.next(context);
	}

	final SqlField getExpression(int index)
	{
		return child.getExpression(index);
	}

	final SchemaInfo.Column findColumn(String table, String column)
	{
		return child.findColumn(table, column);
	}

	final Object getValue(int index) throws AdapterException
	{
		return child.getValue(index);
	}

	final void setBatchSize(int n)
	{
		child.setBatchSize(n);
	}

	final boolean isDone(Session context) throws AdapterException
	{
		return child.isDone(context);
	}

	final String describe(Session context)
	{
		return super.toString() + "\nouterFirst=[" + outerFirst + "]\nchild=["
				+ child.describe(context) + "]\n";
	}

	final void skip(Session context, int limit) throws AdapterException
	{
		child.skip(context, limit);
	}

	final void close()
	{
		child.close();
	}

	final void collectRefs(ArrayList<ColumnRef> list)
	{
		child.collectRefs(list);
	}

	final TableMeta getTable()
	{
		return child.getTable();
	}

	final void linkTo(SqlOptions cursor)
	{
		child.linkTo(cursor);
	}

	final void gatherJoins(Session context, ArrayList<SqlRowSource> joins, int pass)
	{
		child.gatherJoins(context, joins, pass);
	}

	final boolean isJoin()
	{
		return child.isJoin();
	}

	/**
	 * A wrapped child is not wrapped again.
	 */
	final boolean isBlocking()
	{
		return true;
	}

	final void prepare(Session context, SqlOptions parent) throws AdapterException
	{
		child.prepare(context, parent);
	}

	final void attachConditions(Expression[] exprs, Expression sticky) throws AdapterException
	{
		child.attachConditions(exprs, sticky);
	}

	final void bindCondition(Session context, Expression cond) throws AdapterException
	{
		child.bindCondition(context, cond);
	}

	final int indexOfColumn(String table, String schema, String column)
	{
		return child.indexOfColumn(table, schema, column);
	}

	final int getColumnCount()
	{
		return child.getColumnCount();
	}

	final Expression takeJoinExpr()
	{
		return child.takeJoinExpr();
	}
}
