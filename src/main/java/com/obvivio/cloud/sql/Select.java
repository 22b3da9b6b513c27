package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.lib.IntKeyMap;
import com.obvivio.cloud.sql.store.SqlValueFactory;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A parsed SELECT: its select list, the tables it reads and its condition.
 */
final class Select
{
	/** The select list, and the names of the result columns */
	Expression[] exprColumns;
	String[] columnNames;

	/** The ORDER BY keys and whether each is descending */
	Expression[] orderBy;
	boolean[] descending;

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
		// The parser has resolved the names; the type is the first column's.
		resultType = new DataTypes.Type(typeOf(exprColumns[0]));
		level = exprColumns.length;
	}

	/**
	 * Adds the tables whose columns the select reads.
	 */
	final void collectColumns(ArrayList list)
	{
		for (int i = 0; i < sources.size(); i++) {
			// a view read by the select stands for itself
			list.add(sources.get(i).table != null ? sources.get(i).table : sources.get(i));
		}
	}

	/**
	 * Runs the SELECT of an EXECUTE request: its rows, with the names and types of its columns,
	 * go into the RESULT reply.
	 */
	static DriverRequest execute(Session session, DriverRequest request, DriverRequest reply)
			throws AdapterException
	{
		Parser parser = new Parser(session, session.getDatabase(), new Tokenizer(request.sql));
		parser.begin();
		Select select = parser.parseQuery(parser.parseStart(), null, true, 0).select;
		parser.expectEnd();
		parser.bind(request.parameters);
		int[] types = new int[select.exprColumns.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = typeOf(select.exprColumns[i]);
			reply.addColumn(select.columnNames[i], types[i]);
		}
		ArrayList<Object[]> rows = select.readRows(session);
		for (int r = 0; r < rows.size(); r++) {
			Object[] row = new Object[types.length];
			for (int i = 0; i < types.length; i++) {
				row[i] = SqlValueFactory.convert(rows.get(r)[i], types[i]);
			}
			reply.addRow(row);
		}
		return reply;
	}

	/**
	 * Runs the select once (planning moves its conditions into the cursors) and returns its
	 * rows: the values of the select list, then those of the ORDER BY keys.
	 */
	final ArrayList<Object[]> readRows(Session session) throws AdapterException
	{
		if (queryCondition != null) {
			for (int i = 0; i < sources.size(); i++) {
				sources.get(i).applyCondition(session, queryCondition);
			}
		}
		// One key on a column of the only table: the query sorts the rows
		if (sources.size() == 1 && orderBy.length == 1
				&& orderBy[0].getOpcode() == Expression.COLUMN
				&& orderBy[0].table == sources.get(0) && sources.get(0) instanceof TableCursor) {
			((TableCursor) sources.get(0)).queryBuilder.setOrderBy(orderBy[0].column,
					descending[0]);
		}
		ArrayList<SqlOptions> joins = new ArrayList<SqlOptions>();
		SqlOptions cursor = new CompositeCursor(sources.toArray(new SqlOptions[sources.size()]))
				.simplify(session, joins);
		// A join: the values are read from the cursors of the joined rows, and the join
		// conditions that their cursors hand on are tested on each row
		Expression condition = queryCondition;
		for (int i = 0; i < joins.size(); i++) {
			condition = Expression.and(condition, joins.get(i).takeJoinExpr());
		}
		for (int i = 0; i < joins.size(); i++) {
			for (int k = 0; k < exprColumns.length + orderBy.length; k++) {
				(k < exprColumns.length ? exprColumns[k] : orderBy[k - exprColumns.length]).linkTo(joins.get(i));
			}
			if (condition != null) {
				condition.linkTo(joins.get(i));
			}
		}
		cursor.open(session, null);
		final int n = exprColumns.length;
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for (boolean more = cursor.restart(session); more; more = cursor.next(session)) {
			if (condition != null && !condition.evaluate(session)) {
				continue;
			}
			Object[] row = new Object[n + orderBy.length];
			for (int i = 0; i < row.length; i++) {
				row[i] = (i < n ? exprColumns[i] : orderBy[i - n]).getValue(session);
			}
			rows.add(row);
		}
		cursor.close();
		// The rows are sorted here too, as SOQL sorts: text ignoring case, nulls first
		// (last when descending). Rows the query sorted keep their order.
		if (orderBy.length > 0) {
			Collections.sort(rows, new Comparator<Object[]>() {
				public int compare(Object[] a, Object[] b)
				{
					for (int k = 0; k < orderBy.length; k++) {
						Object x = a[n + k];
						Object y = b[n + k];
						int c;
						if (x == null || y == null) {
							c = x == y ? 0 : x == null ? -1 : 1;
						} else {
							c = Expression.compare(x, y);
						}
						if (c != 0) {
							return descending[k] ? -c : c;
						}
					}
					return 0;
				}
			});
		}
		return rows;
	}

	/**
	 * The java.sql.Types code of a result column.
	 */
	static int typeOf(Expression e)
	{
		switch (e.getOpcode()) {
		case Expression.COLUMN:
			// a computed column of a view has the type of its value
			return e.column != null ? e.column.getType()
					: typeOf(((PreparedQuery) e.table).plan.exprColumns[e.columnIndex]);
		case Expression.QUERY:
			return typeOf(e.subquery.select.exprColumns[0]);
		case Expression.VALUE:
		case Expression.PARAM:
			Object v = e.value;
			return v instanceof Integer ? Types.INTEGER : v instanceof Long ? Types.BIGINT
					: v instanceof BigDecimal ? Types.DECIMAL : v instanceof Number ? Types.DOUBLE
					: v instanceof Boolean ? Types.BOOLEAN : v instanceof java.sql.Date ? Types.DATE
					: v instanceof java.util.Date ? Types.TIMESTAMP : Types.VARCHAR;
		case Expression.ADD:
		case Expression.SUBTRACT:
		case Expression.MULTIPLY:
		case Expression.DIVIDE:
			return Types.DECIMAL;
		case Expression.CONCAT:
			return Types.VARCHAR;
		}
		return Types.BOOLEAN;
	}
}
