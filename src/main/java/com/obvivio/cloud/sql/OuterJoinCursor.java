package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.SchemaInfo;
import com.obvivio.cloud.error.AdapterException;

import java.util.ArrayList;

/**
 * Wraps a child of a composite cursor (a nested loop): the child's rows are read once and
 * replayed for each row of the loops around it. The child's join condition is taken with it:
 * the inner table of an outer join tests its rows against it, and the composite null pads the
 * child when none passes (its values are then null); any other join condition goes to the
 * caller (takeJoinExpr). A child that holds its rows itself (a view's) is read through.
 */
final class OuterJoinCursor extends SqlOptions
{
	private final SqlOptions child;

	/** The child is the outer (preserved) side, read first */
	private boolean outerFirst;

	/** The join condition taken from the child */
	private Expression joinExpr;

	/** The child's rows, read on the first restart after prepare, and the current one */
	private ArrayList<Object[]> rows;
	private int rowIndex;

	/** The child is read through, not buffered */
	private final boolean direct;

	OuterJoinCursor(SqlOptions child)
	{
		this.child = child;
		this.outerJoin = child.outerJoin;
		this.sticky = child.sticky;
		this.readOnly = child.readOnly;
		this.joinExpr = child.takeJoinExpr();
		this.direct = !child.isJoin();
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
		if (direct) {
			return child.restart(context);
		}
		if (rows == null) {
			rows = new ArrayList<Object[]>();
			int n = child.getColumnCount();
			for (boolean more = child.restart(context); more; more = child.next(context)) {
				Object[] row = new Object[n];
				for (int i = 0; i < n; i++) {
					row[i] = child.getValue(i);
				}
				rows.add(row);
			}
		}
		rowIndex = -1;
		return next(context);
	}

	final boolean next(Session context) throws AdapterException
	{
		if (direct) {
			return child.next(context);
		}
		while (++rowIndex < rows.size()) {
			if (joinExpr == null || joinExpr.evaluate(context)) {
				return true;
			}
		}
		return false;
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
		if (direct) {
			return child.getValue(index);
		}
		return (rows != null && rowIndex >= 0 && rowIndex < rows.size()) ? rows.get(rowIndex)[index] : null;
	}

	final void setBatchSize(int n)
	{
		child.setBatchSize(n);
	}

	/**
	 * Whether the rows are used up (then the composite may null pad this cursor).
	 */
	final boolean isDone(Session context) throws AdapterException
	{
		return direct ? child.isDone(context) : rows != null && rowIndex >= rows.size();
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

	/**
	 * The child's own conditions keep reading the child's rows.
	 */
	final void linkTo(SqlOptions cursor)
	{
		if (cursor != this) {
			child.linkTo(cursor);
		}
		if (joinExpr != null) {
			joinExpr.linkTo(cursor);
		}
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
		rows = null;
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

	/**
	 * The join condition, unless this is the inner table of an outer join, which tests it itself.
	 */
	final Expression takeJoinExpr()
	{
		if (outerJoin) {
			return null;
		}
		Expression expr = joinExpr;
		joinExpr = null;
		return expr;
	}
}
