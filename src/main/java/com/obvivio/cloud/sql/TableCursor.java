package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.ResultCursor;
import com.obvivio.cloud.adapter.ResultRow;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.query.ColumnExpression;
import com.obvivio.cloud.adapter.query.ComparisonCondition;
import com.obvivio.cloud.adapter.query.KeyValueCondition;
import com.obvivio.cloud.adapter.query.NotCondition;
import com.obvivio.cloud.adapter.query.NullCondition;
import com.obvivio.cloud.adapter.query.QueryCondition;
import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.util.ArrayList;

/**
 * Represents a SqlNode which describes a driver request to read from a cloud
 * table. Unlike a NestedJoinCursor, this node issues its own queries to cloud
 * based on the expression tree and it defines how to assemble each row
 * consumed by the JoinNode tree.
 */

public class TableCursor extends SqlNode {

	static String revision = "$Revision: #2 $"; //$NON-NLS-1$

	/** The expression cannot be pushed down to the cloud */
	static final int CLASS_NONE = 0x00;
	/** The expression can be pushed down to the cloud as a whole */
	static final int CLASS_SINGLE = 0x01;
	/** An AND whose operands classify differently */
	static final int CLASS_PAIR = 0x02;
	/** A column of this table that supports the parent operator */
	static final int CLASS_FULL = 0x04;

	/**
	 * MIXED (5) marks a value that can stand alone or be compared against a FULL column. ALL (6)
	 * is used only where the parent operator is IN.
	 */
	static final int CLASS_MIXED = CLASS_SINGLE | CLASS_FULL; // 05
	static final int CLASS_ALL = CLASS_PAIR | CLASS_FULL; // 06

	static final int NO_COLUMN = -1;

	final MetadataSet metadataTable; // the cloud table being accessed

	final QueryDefinition queryBuilder;
	final SqlTable tableRef; // the reference object for the table

	private Object[] values; // values of columns referenced in this query
	private int[] columnMap; // translation to logical column ID in this row

	private ResultCursor rowReader;
	private boolean exhausted; // no more rows
	private boolean prepared;

	long modifiedSince;
	boolean ignoreFilter;

	/** The cursor loads a cache: it reads the remote table even when the table is cached. */
	boolean loading;

	Expression joinCondition; // join filters may be attached later...
	private boolean hasSubquery;

	/**
	 * Create a node to scan an individual table from the cloud
	 * 
	 * @param sqlSource
	 *            is the SqlTable collection of column nodes
	 * @param baseAlias
	 *            is the requested name for this collection
	 */
	TableCursor(SqlDefinition sqlSource, String baseAlias, boolean forPrepare) {

		super(sqlSource, baseAlias, forPrepare);

		tableRef = (SqlTable) sqlSource;
		metadataTable = tableRef.metadata;

		queryBuilder = new QueryDefinition(this, null);
	}

	@Override
	final Row fetchRow() throws AdapterException {

		// The row has tableRef.columnCount entries. Columns that were not selected into the query
		// stay null.
		Object[] vals = new Object[tableRef.columnCount];
		for (int index = 0; index < columnMap.length; index++) {
			int slot = columnMap[index];
			if (slot != NO_COLUMN)
				vals[index] = values[slot];
		}

		return tableRef.buildRow(vals);
	}

	@Override
	final void reset() {
	}

	@Override
	final boolean isSupported() {
		return true;
	}

	@Override
	final String describe(Session qc) {

		AbstractAdapter ada = qc.getAdapter(metadataTable);

		StringBuilder sb = new StringBuilder();

		String query = "";
		try {
			query = ada.getQueryText(queryBuilder);
		} catch (AdapterException e) {
			query = e.getMessage();
		}

		sb.append(super.toString()).append('\n');
		sb.append("table=[").append(super.table.getMetadata().getName()).append(
				"]\n");
		sb.append("alias=[").append(getAlias()).append("]\n");
		sb.append("isOuterJoin=[").append(outerJoin).append("]\n");
		sb.append("query=[").append(query).append("]\n");

		String andCond = super.andCondition == null ? "null" : super.andCondition //$NON-NLS-1$
				.describe(qc);
		sb.append("eAnd=[").append(andCond).append("]\n"); //$NON-NLS-1$

		String joinCond = joinCondition == null ? "null" : joinCondition //$NON-NLS-1$
				.describe(qc);
		sb.append("eJoin=[").append(joinCond).append("]\n"); //$NON-NLS-1$

		return sb.toString();
	}

	@Override
	final ColumnSet getSourceNode() {

		// The false check reports that this node has no source node. The null return is reached
		// only if checkArgument returns normally.
		ErrorCodes
				.check(false, "cloud table not expected here"); //$NON-NLS-1$
		return null;
	}

	@Override
	final Object getValue(int column) throws AdapterException {

		// The column must be one that initColumns mapped to a slot. A NO_COLUMN entry would index
		// values[-1] and throw.
		return values[columnMap[column]];
	}

	@Override
	final JoinNode prepareNode(Session qc, ArrayList<JoinNode> deferred)
			throws AdapterException {

		// Set by initColumns. The first call only builds the query. A later call moves any join
		// condition into a separate outer JoinCursor and adds it to deferred.
		if (prepared) {

			// during second pass, a join condition is evaluated in a separate
			// join cursor
			if (joinCondition != null) {

				NestedJoinCursor each = new NestedJoinCursor(this);
				each.estimateSelectivity(null);

				each.collectTables();
				release(each);

				JoinCursor group = new JoinCursor(each);
				group.setOuter(true);
				group.prepare(qc, false);
				deferred.add(group);
				return group;
			}

		} else {

			// during first pass, the only work is to set up a query
			initColumns(qc);
		}

		return this;
	}

	@Override
	final void bindNode(Session qc, JoinNode group) throws AdapterException {

		// values is non-null once initColumns has run, so the column setup happens only once,
		// whichever of prepareNode or bindNode comes first.
		if (values == null) {
			initColumns(qc);
		}

		// Clearing the flag on each bind is what allows start to run again on a reopened cursor.
		exhausted = false;
		// A cached table is read from its local rows, refreshed first when the cache says so;
		// the cursor that loads the cache reads the remote table.
		if (!loading && tableRef.cache.isEnabled()) {
			tableRef.cache.refresh(qc, 0, 0);
			if (tableRef.cache.isEnabled()) {
				rowReader = new LocalRows(tableRef.rows());
				return;
			}
		}
		AbstractAdapter adapter = qc.getAdapter(metadataTable);
		if (loading && queryBuilder.resetAfterLoad) {
			// a capture refresh captures the server time its rows are read at
			tableRef.capturedTime = adapter.getServerTime();
		}
		rowReader = adapter.executeQuery(queryBuilder, modifiedSince, ignoreFilter);
	}

	/**
	 * The local rows of a cached table, read as the query's columns.
	 */
	private final class LocalRows implements ResultCursor {

		private final Row[] rows;
		private final int[] columns = new int[values.length];
		private int at = -1;

		LocalRows(Row[] rows) {
			this.rows = rows;
			for (int i = 0; i < columnMap.length; i++) {
				if (columnMap[i] != NO_COLUMN) {
					columns[columnMap[i]] = i;
				}
			}
		}

		public boolean next() {
			return ++at < rows.length;
		}

		public Object getValue(int index) {
			return rows[at].values[columns[index]];
		}

		public ResultRow getChildRow(int index) {
			return null;
		}

		public void close() {
		}

		public Object getSource() {
			return null;
		}

		public boolean isDone() {
			return false;
		}

		public ResultCursor getNestedCursor(int index) {
			return null;
		}
	}

	private final void initColumns(Session qc) {

		// each table requires a single query to retrieve all the columns it
		// needs

		int metaCount = metadataTable.getColumnCount();
		columnMap = new int[metaCount];

		// Slots are handed out in metadata order, only for required or used columns. For example,
		// with columns 0 and 2 of three used on a fresh query, columnMap is {0, -1, 1} and values
		// has length 2.
		for (int index = 0; index < metaCount; index++) {
			Column eachCol = metadataTable.getColumn(index);
			if (eachCol.isRequired() || usedColumns[index]) {
				int slot = queryBuilder.getColumnCount();
				columnMap[index] = slot;
				queryBuilder.addColumn(eachCol);
			} else {
				columnMap[index] = NO_COLUMN;
			}
		}

		values = new Object[queryBuilder.getColumnCount()];
		prepared = true;
	}

	@Override
	final boolean start(Session qc) throws AdapterException {

		// After the cursor is drained, start fails until bindNode clears the flag.
		ErrorCodes.check(!exhausted, "Cursor cannot restart"); //$NON-NLS-1$
		return advance(qc);
	}

	@Override
	final boolean advance(Session qc) throws AdapterException {

		if (exhausted) {
			return false;
		}

		int length = values.length;

		while (rowReader.next()) {

			for (int ii = 0; ii < length; ii++) {
				// The reader's values are read in slot order, which is the order addColumnRef was
				// called in.
				values[ii] = rowReader.getValue(ii);
			}

			if (queryBuilder.grouped) {
				tableRef.attach(rowReader.getSource());
			}
			if (modifiedSince != 0) {
				// When modifiedSince is non-zero, slot 0 is used to bind the row, so at least one
				// column must be selected.
				tableRef.bindRow(qc, values[0]);
			}

			// Order matters here: rows the sorted reader marks as done are skipped before either
			// filter is evaluated.
			if (queryBuilder.sorted && rowReader.isDone()) {
				// row is skipped
			} else if (andCondition != null && !andCondition.evaluate(qc)) {
				// row rejected by the filter
			} else if (joinCondition != null && !joinCondition.evaluate(qc)) {
				// row rejected by the join condition
			} else {
				return true;
			}
		}

		// Once set, this makes advance return false until the next bindNode.
		exhausted = true;

		return false;
	}

	@Override
	final boolean canSeek(Session qc) throws AdapterException {
		return false;
	}

	/**
	 * Sets the filter condition and adds its translation to the query.
	 * 
	 * @param filter
	 *            is the Expression used as the filter condition.
	 */
	final void setFilter(Session qc, Expression filter)
			throws AdapterException {

		andCondition = filter;

		queryBuilder.addCondition(translate(andCondition, null));
	}

	/**
	 * Contribute toward the overall query by pushing down any work that the
	 * cloud adapter can perform on its own.
	 * 
	 * @param qc
	 *            is the current Session
	 * @param nextCondition
	 *            is an expression to add to the query
	 */
	@Override
	final void applyCondition(Session qc, Expression nextCondition)
			throws AdapterException {

		// pushDown may add filters to andCondition. If it added none, nothing is translated and
		// hasSubquery is set instead.
		pushDown(qc, nextCondition);
		if (andCondition != null) {
			queryBuilder.addCondition(translate(andCondition, null));
		} else {
			hasSubquery = true;
		}
	}

	/**
	 * assume expression is a candidate for processing
	 * 
	 * @param expr
	 *            is the expression to inspect
	 */
	private final void pushDown(Session qc, Expression expr)
			throws AdapterException {

		int opcode = expr.getOpcode();
		Expression left = expr.getLeft();
		Expression right = expr.getRight();

		marked = true;

		// AND: each operand is pushed down separately, so one side can be pushed even when
		// the other cannot.
		if (opcode == Expression.AND) {
			// recursively distribute sub-expressions
			pushDown(qc, left);
			pushDown(qc, right);
			return;
		} else if (opcode == Expression.OR) {
			if (outerJoin) {
				if (expr.outerJoinOn && expr.table == this) {
					addAndFilter(expr);
					return;
				}
			} else if (classify(expr, Expression.AND) == CLASS_SINGLE) {
				// this subtree can be pushed as a single table filter
				addAndFilter(expr);
				return;
			}
		} else if (opcode == Expression.NOT) {
			if (classify(expr, Expression.AND) == CLASS_SINGLE) {
				addAndFilter(expr);
				return;
			}
		}

		// -1 from inspect means the expression is left where it is.
		int flags = inspect(expr);
		if (flags == -1) {
			return;
		}

		if (left.getTable() == this && right.getTable() == this) {
			// both operands refer to this table
		} else if (left.getTable() == this) {
			// ignore outer join table links here: the ON condition of an outer join goes to its
			// inner table only, and that table takes no other condition
			if (expr.outerJoinOn != outerJoin)
				return;

		} else if (right.getTable() == this && flags != CLASS_NONE) {
			// swap operands and try again
			expr.swapOperands();
			// After the swap, the column of this table is on the left, so the retry takes the
			// left-operand branch and cannot swap again.
			pushDown(qc, expr);
			return;

		} else {
			if (left.table != this) {
				return;
			}
		}

		if (right.isPushable()) {
			// proceed and check the left operand
		} else {
			return;
		}

		if (left.table != null && left.table != this) {
			return;
		}

		// Simple matches and other comparisons with another table's column go into
		// joinCondition. Everything else goes into andCondition and is later translated into the
		// query.
		if (expr.isSimpleMatch() || (right.table != null && right.table != this)) {
			addFilter(expr);
		} else {
			addAndFilter(expr);
		}
	}

	/**
	 * Move the specified expression to the join condition on this table. Use a
	 * copy of the expression.
	 * 
	 * @param source
	 *            is the expression to move
	 */
	private final void addFilter(Expression source) {

		// The copy is kept and the source is detached from its own tree, so the expression is no
		// longer evaluated in its original place.
		Expression copy = new Expression(source);

		if (joinCondition == null) {
			joinCondition = copy;
		} else {
			// attach a new AND
			joinCondition = new Expression(Expression.AND, joinCondition, copy);
		}

		source.detach();
	}

	/**
	 * Recursively describe the predicate in terms accepted by the cloud
	 * adapter.
	 * 
	 * @param expr
	 *            is the SQL WHERE clause predicate
	 * @return a corresponding QueryCondition expression
	 */
	private final QueryCondition translate(Expression expr, QueryCondition query)
			throws AdapterException {

		int flags = classify(expr, Expression.AND);

		// Only SINGLE and PAIR add anything. Any other class returns the incoming query unchanged,
		// so that part is left to the local filters.
		switch (flags) {

		case CLASS_SINGLE:

			// This flag is set only when the whole filter is pushed as one condition.
			if (expr == andCondition)
				this.hasSubquery = true;

			query = QueryCondition.and(query, describeCondition(expr));
			break;

		case CLASS_PAIR:
			// translate each side of the AND
			query = translate(expr.getLeft(), query);
			query = translate(expr.getRight(), query);
			break;
		}

		return query;
	}

	/**
	 * Determine whether the specified node contains references to the cloud
	 * table, another table, or constant values, and report back the
	 * classification.
	 * 
	 * @param node
	 *            is the expression tree to consider
	 * @param parentOp
	 *            is the parent expression operator
	 * @return an integer classification of the expression
	 */
	private final int classify(Expression node, int parentOp) {

		int flags = CLASS_NONE;

		int operator = node.getOpcode();
		Expression left = node.getLeft();
		Expression right = node.getRight();

		switch (operator) {

		case -4:
		case Expression.VALUE:
		case Expression.PARAM:

			// Opcodes -4, VALUE and PARAM count as MIXED (5).
			flags = (CLASS_SINGLE | CLASS_FULL);
			break;

		// A column is FULL only when it belongs to this table and its metadata supports the
		// parent operator. Otherwise it is NONE.
		case Expression.COLUMN:

			// a column of this table that supports the parent operator
			if (this == node.getTable()
					&& metadataTable.getColumn(node.columnIndex()).supports(
							Expression.filterOperator(parentOp))) {
				return CLASS_FULL;
			}
			break;

		case Expression.QUERY:

			// An unresolved binding stays NONE. A resolved one is ALL directly under IN
			// and MIXED everywhere else.
			if (node.subquery.resolved) {
				if (parentOp == Expression.IN) {
					flags = CLASS_ALL;
					break;
				}
				flags = CLASS_MIXED;
			}
			break;

		case Expression.VALUELIST:

			flags = CLASS_ALL;
			break;

		case 7:

			if (node.hasFlag(9)) {
				flags = CLASS_MIXED;
				break;
			}
			if (node.hasFlag(7) && node.column.isNullable()) {
				flags = CLASS_MIXED;
			}
			break;

		case Expression.ADD:
		case Expression.SUBTRACT:
		case Expression.MULTIPLY:
		case Expression.DIVIDE:
		case Expression.CONCAT:

			if (node.isTrueConstant()) {
				flags = CLASS_SINGLE | CLASS_FULL;
			}
			break;

		case Expression.NOT:

			if (classify(left, operator) == CLASS_SINGLE) {
				flags = CLASS_SINGLE;
			}
			break;

		case Expression.EQUAL:
		case Expression.BIGGER_EQUAL:
		case Expression.BIGGER:
		case Expression.SMALLER:
		case Expression.SMALLER_EQUAL:
		case Expression.NOT_EQUAL: {

			// binary relational operator between a column and a value
			int flagsL = classify(left, operator);
			int flagsR = classify(right, operator);

			// A comparison is pushable only between a FULL column and a MIXED value, for example 4
			// against 5. Two columns give FULL against FULL, which stays NONE.
			if ((flagsL == CLASS_FULL && flagsR == CLASS_MIXED)
					|| (flagsR == CLASS_FULL && flagsL == CLASS_MIXED)) {
				flags = CLASS_SINGLE;
			}
			break;
		}

		case Expression.LIKE:

			// LIKE is pushable only when its escape character is a backslash.
			if (node.getEscapeChar() == '\\') {
				int flagsL = classify(left, operator);
				int flagsR = classify(right, operator);

				if ((flagsL == CLASS_FULL && flagsR == CLASS_MIXED)
						|| (flagsR == CLASS_FULL && flagsL == CLASS_MIXED)) {

					flags = CLASS_SINGLE;
				}
			}
			break;

		case Expression.AND: {

			int flagsL = classify(left, operator);

			// Both sides NONE gives NONE. SINGLE with NONE gives PAIR, so translate pushes the
			// SINGLE side and leaves the other side local.
			if (flagsL == classify(right, operator)) {
				flags = flagsL;
				break;
			}
			flags = CLASS_PAIR;
			break;
		}

		case Expression.OR:

			// An OR is pushed only when both sides are SINGLE, because half of an OR cannot be
			// filtered on its own.
			if (classify(left, operator) == CLASS_SINGLE
					&& classify(right, operator) == CLASS_SINGLE) {
				flags = CLASS_SINGLE;
			}
			break;

		case Expression.IN: {

			int flagsL = classify(left, operator);
			int flagsR = classify(right, operator);

			// IN needs a FULL column on the left and an ALL value on the right.
			if (flagsL == CLASS_FULL && flagsR == CLASS_ALL) {
				flags = CLASS_SINGLE;
			}
			break;
		}

		case Expression.IS_NULL:

			// IS NULL applies only to a FULL column of this table.
			if (classify(left, operator) == CLASS_FULL) {
				flags = CLASS_SINGLE;
			}
			break;
		}

		return flags;
	}

	/**
	 * Build a query condition from the expression using the metadata available
	 * in this node.
	 * 
	 * @param expr
	 *            is the SQL clause to describe
	 */
	private final QueryCondition describeCondition(Expression expr) {

		int opcode = expr.getOpcode();

		QueryCondition query = null;

		switch (opcode) {

		case Expression.NOT:

			QueryCondition operand;
			query = new NotCondition(describeCondition(expr.getLeft()));

			break;

		case Expression.COLUMN:

			Column column = metadataTable.getColumn(expr.columnIndex());
			query = new ColumnExpression(column);

			break;

		// generic binary operators from a column against a constant value

		case Expression.EQUAL:
		case Expression.BIGGER_EQUAL:
		case Expression.BIGGER:
		case Expression.SMALLER:
		case Expression.SMALLER_EQUAL:
		case Expression.NOT_EQUAL:
		case Expression.LIKE:

			Expression left = expr.getLeft();
			Expression right;

			// The ComparisonCondition always gets the column as its operand. The operator passed
			// is Expression.filterOperator(opcode), mirrored first when the column was on the right.
			if (left.getOpcode() != Expression.COLUMN) {
				// the column is on the right; swap the operands and mirror the operator
				expr.swapOperands();
				opcode = expr.getOpcode();
				right = left;
				left = expr.getLeft();
			} else {
				right = expr.getRight();
			}

			operand = describeCondition(left);
			query = new ComparisonCondition(Expression.filterOperator(opcode), operand, right);
			break;

		case Expression.IS_NULL:

			operand = describeCondition(expr.getLeft());
			query = new NullCondition(operand);

			break;

		case Expression.AND:

			left = expr.getLeft();
			right = expr.getRight();

			query = QueryCondition.and(describeCondition(left),
					describeCondition(right));
			break;

		case Expression.OR:

			left = expr.getLeft();
			right = expr.getRight();

			query = QueryCondition.or(describeCondition(left),
					describeCondition(right));
			break;

		case Expression.IN:

			left = expr.getLeft();
			right = expr.getRight();

			operand = describeCondition(left);
			query = new KeyValueCondition(operand, right);
			break;
		}

		return query;
	}

	/**
	 * @return the number of values in a driver result row generated by this
	 *         cursor object.
	 */
	final int getColumnCount() {
		return queryBuilder.getColumnCount();
	}

	/**
	 * Whether a query of the table reads the column: it is required or the statement uses it.
	 */
	public boolean usesColumn(int index) {
		return usedColumns[index] || metadataTable.getColumn(index).isRequired();
	}

	/**
	 * Return the generated query condition object.
	 */
	public QueryCondition getQuery() {
		return queryBuilder.getCondition();
	}

	/**
	 * Forget about all variable arguments.
	 */
	@Override
	final void release(JoinNode ignore) {

		if (andCondition != null) {
			andCondition.release(ignore);
		}

		if (joinCondition != null) {
			joinCondition.release(ignore);
		}
	}

	@Override
	final boolean isGrouped() {
		return false;
	}

	@Override
	final Expression detachFilter() {
		// The caller takes ownership of the join condition, and this node keeps none afterward.
		Expression join = joinCondition;
		joinCondition = null;
		return join;
	}

	@Override
	final void collectNodes(Session qc,
			ArrayList<com.obvivio.cloud.sql.SqlRowSource> outer, int label) {

		if (joinCondition != null) {
			joinCondition.collectJoins(qc, outer, this, label);
		}
	}

	@Override
	final boolean isOrdered() {
		return false;
	}
}
