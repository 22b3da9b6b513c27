package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.MetadataMap;
import com.obvivio.cloud.adapter.metadata.Relationship;
import com.obvivio.cloud.adapter.query.RowValueSource;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.lib.ValueIterator;
import com.obvivio.cloud.sql.lib.ValueList;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * A node of an SQL expression tree: a value, a column, a ? marker, a list of values, a
 * subquery, or an operator over its operands. Conditions are evaluated with SQL's three-valued
 * logic, where null stands for unknown.
 *
 * The opcodes of the comparison, LIKE and IN operators are also the filter operator codes of
 * the adapter (see Field.hasFilterFlag).
 */
final class Expression implements RowValueSource
{
	static final int VALUE = 1;
	static final int COLUMN = 2;
	static final int QUERY = 3;
	static final int PARAM = 4;
	static final int VALUELIST = 5;
	static final int ADD = 11;
	static final int SUBTRACT = 12;
	static final int MULTIPLY = 13;
	static final int DIVIDE = 14;
	static final int CONCAT = 15;
	static final int NOT = 20;
	static final int EQUAL = 21;
	static final int BIGGER_EQUAL = 22;
	static final int BIGGER = 23;
	static final int SMALLER = 24;
	static final int SMALLER_EQUAL = 25;
	static final int NOT_EQUAL = 26;
	static final int LIKE = 27;
	static final int AND = 28;
	static final int OR = 29;
	static final int IN = 30;
	static final int IS_NULL = 34;

	private int opcode;
	private Expression left;
	private Expression right;

	/** The value of a VALUE node, or the bound value of a PARAM node */
	Object value;
	/** The values of a VALUELIST node */
	Expression[] valueList;

	/** The cursor a COLUMN node (or a condition on one table only) belongs to */
	SqlNode table;
	/** The metadata of a COLUMN node's column */
	Column column;
	/** The index of a COLUMN node's column in its table */
	int columnIndex;
	String columnName;
	Names.Ref nameRef;

	/** The cursor a COLUMN node reads its value from, once linked, and the index there */
	SqlOptions source;
	int sourceIndex = -1;

	/** The subquery of a QUERY node */
	Subquery subquery;

	/** The condition is on the inner side of an outer join */
	boolean outerJoinOn;
	/** The condition is shared between cursors of one join */
	boolean shared;
	/** Flag bits, tested by hasFlag */
	int flags;
	/** The escape character of a LIKE node */
	char escapeChar = '\\';

	Expression(int opcode, Expression left, Expression right)
	{
		this.opcode = opcode;
		this.left = left;
		this.right = right;
	}

	/**
	 * A copy of the node; the operands are shared with the source.
	 */
	Expression(Expression source)
	{
		opcode = source.opcode;
		left = source.left;
		right = source.right;
		value = source.value;
		valueList = source.valueList;
		table = source.table;
		column = source.column;
		columnIndex = source.columnIndex;
		columnName = source.columnName;
		nameRef = source.nameRef;
		this.source = source.source;
		sourceIndex = source.sourceIndex;
		subquery = source.subquery;
		outerJoinOn = source.outerJoinOn;
		shared = source.shared;
		flags = source.flags;
		escapeChar = source.escapeChar;
	}

	final Expression copy()
	{
		return new Expression(this);
	}

	final int getOpcode()
	{
		return opcode;
	}

	final Expression getLeft()
	{
		return left;
	}

	final Expression getRight()
	{
		return right;
	}

	final SqlNode getTable()
	{
		return table;
	}

	final int columnIndex()
	{
		return columnIndex;
	}

	final String getColumnName()
	{
		return columnName;
	}

	final Names.Ref getNameRef()
	{
		return nameRef;
	}

	final char getEscapeChar()
	{
		return escapeChar;
	}

	final boolean hasFlag(int flag)
	{
		return (flags & (1 << flag)) != 0;
	}

	/**
	 * The filter operator code of the adapter for an opcode: the same number (the parser puts
	 * the column of a comparison on the left).
	 */
	static int filterOperator(int opcode)
	{
		return opcode;
	}

	/**
	 * The AND of two conditions, either of which may be null (absent).
	 */
	static Expression and(Expression a, Expression b)
	{
		if (a == null) {
			return b;
		}
		if (b == null) {
			return a;
		}
		return new Expression(AND, a, b);
	}

	/**
	 * Whether an arithmetic node has only constant operands.
	 */
	final boolean isTrueConstant()
	{
		switch (opcode) {
		case VALUE:
		case PARAM:
			return true;
		case ADD:
		case SUBTRACT:
		case MULTIPLY:
		case DIVIDE:
		case CONCAT:
			return left.isTrueConstant() && right.isTrueConstant();
		}
		return false;
	}

	/**
	 * Whether the node can stand as the value side of a condition given to a cursor: a
	 * constant, a list of them, a resolved subquery, or a column (of another table: a join).
	 */
	final boolean isPushable()
	{
		switch (opcode) {
		case VALUE:
		case PARAM:
		case VALUELIST:
		case COLUMN:
			return true;
		case QUERY:
			return subquery != null && subquery.resolved;
		}
		return isTrueConstant();
	}

	/**
	 * Whether the condition equates two columns (a join condition).
	 */
	final boolean isSimpleMatch()
	{
		return opcode == EQUAL && left.opcode == COLUMN && right.opcode == COLUMN;
	}

	/**
	 * Swaps the operands of a comparison and turns the operator round, so that the condition
	 * keeps its meaning.
	 */
	final void swapOperands()
	{
		Expression temp = left;
		left = right;
		right = temp;
		switch (opcode) {
		case BIGGER_EQUAL:
			opcode = SMALLER_EQUAL;
			break;
		case SMALLER_EQUAL:
			opcode = BIGGER_EQUAL;
			break;
		case BIGGER:
			opcode = SMALLER;
			break;
		case SMALLER:
			opcode = BIGGER;
			break;
		}
	}

	/**
	 * Takes the node out of its tree: it becomes the constant TRUE, so the tree no longer
	 * tests it.
	 */
	final void detach()
	{
		opcode = VALUE;
		value = Boolean.TRUE;
		left = null;
		right = null;
		valueList = null;
		table = null;
	}

	/**
	 * Reads the columns of the tree from the given cursor, where the cursor has them.
	 */
	final void linkTo(SqlOptions cursor)
	{
		if (opcode == COLUMN) {
			String tableName = table == null ? null : table.getTableName();
			int index = cursor.indexOfColumn(null, tableName, columnName);
			if (index != -1) {
				source = cursor;
				sourceIndex = index;
			}
			return;
		}
		if (left != null) {
			left.linkTo(cursor);
		}
		if (right != null) {
			right.linkTo(cursor);
		}
		if (valueList != null) {
			for (int i = 0; i < valueList.length; i++) {
				valueList[i].linkTo(cursor);
			}
		}
	}

	/**
	 * Forgets the links of the tree's columns to cursors other than the given one.
	 */
	final void release(JoinNode ignore)
	{
		if (opcode == COLUMN && source != ignore) {
			source = null;
			sourceIndex = -1;
		}
		if (left != null) {
			left.release(ignore);
		}
		if (right != null) {
			right.release(ignore);
		}
	}

	/**
	 * Adds a join entry for each equality of the tree (under ANDs) between a foreign key column
	 * and the key column it refers to, in two tables.
	 *
	 * @param owner the cursor that holds the condition
	 * @param pass 1 for conditions of single tables, 2 for those of a nested join
	 */
	final void collectJoins(Session context, ArrayList<SqlRowSource> joins, SqlOptions owner,
			int pass)
	{
		if (opcode == AND) {
			left.collectJoins(context, joins, owner, pass);
			right.collectJoins(context, joins, owner, pass);
			return;
		}
		if (!isSimpleMatch() || left.table == right.table || !(left.table instanceof TableCursor)
				|| !(right.table instanceof TableCursor)) {
			return;
		}
		// A join folded into one nested join cursor (both sides read from it) is no candidate, nor
		// in pass 1 a join with a side folded into one already.
		if (pass == 1 ? left.source != null || right.source != null : left.source == right.source) {
			return;
		}
		MetadataMap map = context.getMetadataMap();
		if (map == null) {
			return;
		}
		Expression fk = left;
		Expression pk = right;
		Relationship link = map.findRelationshipForColumn(fk.column);
		if (link == null || link.getPkColumn() != pk.column) {
			fk = right;
			pk = left;
			link = map.findRelationshipForColumn(fk.column);
			if (link == null || link.getPkColumn() != pk.column) {
				return;
			}
		}
		boolean leftOwned = left.table == owner || left.source == owner;
		Expression other = leftOwned ? right : left;
		SqlOptions rightCursor = (pass == 2 && other.source != null) ? other.source : other.table;
		joins.add(new SqlRowSource(owner, rightCursor, (TableCursor) pk.table,
				(TableCursor) fk.table, link));
	}

	/**
	 * Whether the current row passes the condition (unknown does not pass).
	 */
	final boolean evaluate(Session context) throws AdapterException
	{
		return Boolean.TRUE.equals(getValue(context));
	}

	/**
	 * The value of the tree for the current row; a condition gives TRUE, FALSE or null.
	 */
	final Object getValue(Session context) throws AdapterException
	{
		switch (opcode) {
		case VALUE:
		case PARAM:
			return value;
		case COLUMN:
			return source != null ? source.getValue(sourceIndex) : table.getValue(columnIndex);
		case NOT: {
			Object a = left.getValue(context);
			return a == null ? null : Boolean.valueOf(!((Boolean) a).booleanValue());
		}
		case AND: {
			Object a = left.getValue(context);
			if (Boolean.FALSE.equals(a)) {
				return Boolean.FALSE;
			}
			Object b = right.getValue(context);
			if (Boolean.FALSE.equals(b)) {
				return Boolean.FALSE;
			}
			return (a == null || b == null) ? null : Boolean.TRUE;
		}
		case OR: {
			Object a = left.getValue(context);
			if (Boolean.TRUE.equals(a)) {
				return Boolean.TRUE;
			}
			Object b = right.getValue(context);
			if (Boolean.TRUE.equals(b)) {
				return Boolean.TRUE;
			}
			return (a == null || b == null) ? null : Boolean.FALSE;
		}
		case IS_NULL:
			return Boolean.valueOf(left.getValue(context) == null);
		case EQUAL:
		case BIGGER_EQUAL:
		case BIGGER:
		case SMALLER:
		case SMALLER_EQUAL:
		case NOT_EQUAL: {
			Object a = left.getValue(context);
			Object b = right.getValue(context);
			if (a == null || b == null) {
				return null;
			}
			int c = compare(a, b);
			switch (opcode) {
			case EQUAL:
				return Boolean.valueOf(c == 0);
			case BIGGER_EQUAL:
				return Boolean.valueOf(c >= 0);
			case BIGGER:
				return Boolean.valueOf(c > 0);
			case SMALLER:
				return Boolean.valueOf(c < 0);
			case SMALLER_EQUAL:
				return Boolean.valueOf(c <= 0);
			default:
				return Boolean.valueOf(c != 0);
			}
		}
		case LIKE: {
			Object a = left.getValue(context);
			Object b = right.getValue(context);
			if (a == null || b == null) {
				return null;
			}
			return Boolean.valueOf(like(a.toString(), b.toString(), 0, 0));
		}
		case IN: {
			Object a = left.getValue(context);
			if (a == null) {
				return null;
			}
			Object[] values = right.getValues(context);
			boolean unknown = false;
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					unknown = true;
				} else if (compare(a, values[i]) == 0) {
					return Boolean.TRUE;
				}
			}
			return unknown ? null : Boolean.FALSE;
		}
		case ADD:
		case SUBTRACT:
		case MULTIPLY:
		case DIVIDE:
		case CONCAT: {
			Object a = left.getValue(context);
			Object b = right.getValue(context);
			if (a == null || b == null) {
				return null;
			}
			if (opcode == CONCAT) {
				return a.toString() + b.toString();
			}
			BigDecimal x = toDecimal(a);
			BigDecimal y = toDecimal(b);
			switch (opcode) {
			case ADD:
				return x.add(y);
			case SUBTRACT:
				return x.subtract(y);
			case MULTIPLY:
				return x.multiply(y);
			default:
				if (y.signum() == 0) {
					throw new AdapterException("Division by zero", "22012", 0);
				}
				return x.divide(y, java.math.MathContext.DECIMAL64);
			}
		}
		case QUERY: {
			Object[] values = subquery.getValues();
			return values.length == 0 ? null : values[0];
		}
		}
		throw new AdapterException("Expression " + opcode + " cannot be evaluated", "HY000", 0);
	}

	/**
	 * The values of a list node (the right side of IN).
	 */
	private Object[] getValues(Session context) throws AdapterException
	{
		if (opcode == QUERY) {
			return subquery.getValues();
		}
		if (opcode != VALUELIST) {
			return new Object[] { getValue(context) };
		}
		Object[] values = new Object[valueList.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = valueList[i].getValue(context);
		}
		return values;
	}

	/**
	 * Compares two non-null values: numbers by value, dates by time, booleans, and anything
	 * else (or a number against text) as text, ignoring case as SOQL does, so that a row passes
	 * the same test here as in the query it was pushed down to.
	 */
	static int compare(Object a, Object b)
	{
		if (a instanceof Number && b instanceof Number) {
			return toDecimal(a).compareTo(toDecimal(b));
		}
		if (a instanceof java.util.Date && b instanceof java.util.Date) {
			return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return toDecimal(a).compareTo(toDecimal(b));
			} catch (NumberFormatException e) {
				// compared as text below
			}
		}
		return a.toString().compareToIgnoreCase(b.toString());
	}

	private static BigDecimal toDecimal(Object o)
	{
		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		if (o instanceof Double || o instanceof Float) {
			return new BigDecimal(((Number) o).doubleValue());
		}
		if (o instanceof Number) {
			return BigDecimal.valueOf(((Number) o).longValue());
		}
		return new BigDecimal(o.toString().trim());
	}

	/**
	 * LIKE matching: % matches any run of characters, _ any one, and the escape character
	 * makes the next pattern character literal; case is ignored, as in SOQL.
	 */
	private boolean like(String s, String p, int si, int pi)
	{
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == escapeChar && escapeChar != 0 && pi + 1 < p.length()) {
				if (si >= s.length() || !same(s.charAt(si), p.charAt(pi + 1))) {
					return false;
				}
				si++;
				pi += 2;
			} else if (c == '%') {
				for (int k = si; k <= s.length(); k++) {
					if (like(s, p, k, pi + 1)) {
						return true;
					}
				}
				return false;
			} else if (c == '_') {
				if (si >= s.length()) {
					return false;
				}
				si++;
				pi++;
			} else {
				if (si >= s.length() || !same(s.charAt(si), c)) {
					return false;
				}
				si++;
				pi++;
			}
		}
		return si == s.length();
	}

	private static boolean same(char a, char b)
	{
		return Character.toLowerCase(a) == Character.toLowerCase(b);
	}

	/**
	 * The condition as SQL text, for plan descriptions.
	 */
	final String describe(Session context)
	{
		switch (opcode) {
		case VALUE:
			return value instanceof String ? "'" + value + "'" : String.valueOf(value);
		case PARAM:
			return "?";
		case COLUMN:
			return table == null ? columnName : table.getTableName() + "." + columnName;
		case QUERY:
			return "(SELECT ...)";
		case VALUELIST: {
			StringBuilder sb = new StringBuilder("(");
			for (int i = 0; i < valueList.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(valueList[i].describe(context));
			}
			return sb.append(')').toString();
		}
		case NOT:
			return "NOT (" + left.describe(context) + ")";
		case IS_NULL:
			return left.describe(context) + " IS NULL";
		}
		String op;
		switch (opcode) {
		case ADD: op = "+"; break;
		case SUBTRACT: op = "-"; break;
		case MULTIPLY: op = "*"; break;
		case DIVIDE: op = "/"; break;
		case CONCAT: op = "||"; break;
		case EQUAL: op = "="; break;
		case BIGGER_EQUAL: op = ">="; break;
		case BIGGER: op = ">"; break;
		case SMALLER: op = "<"; break;
		case SMALLER_EQUAL: op = "<="; break;
		case NOT_EQUAL: op = "<>"; break;
		case LIKE: op = "LIKE"; break;
		case AND: op = "AND"; break;
		case OR: op = "OR"; break;
		case IN: op = "IN"; break;
		default: op = "#" + opcode;
		}
		return "(" + left.describe(context) + " " + op + " " + right.describe(context) + ")";
	}

	// RowValueSource: the value side of a condition given to the adapter

	public boolean hasValue(int index)
	{
		switch (opcode) {
		case VALUELIST:
			return index < valueList.length;
		case QUERY:
			return subquery != null && subquery.resolved;
		}
		return isTrueConstant();
	}

	public Object getValue(AbstractAdapter adapter, int index) throws AdapterException
	{
		if (opcode == VALUELIST) {
			return valueList[index].getValue(null);
		}
		return getValue(null);
	}

	public Object[] getValues(AbstractAdapter adapter, int index) throws AdapterException
	{
		return getValues(null);
	}

	/**
	 * Gathers the nodes of one opcode in the expressions of a select.
	 */
	static final class Collector
	{
		private final ValueList found = new ValueList();

		final void collect(Select select, int opcode)
		{
			if (select.exprColumns != null) {
				for (int i = 0; i < select.exprColumns.length; i++) {
					add(select.exprColumns[i], opcode);
				}
			}
			add(select.queryCondition, opcode);
		}

		private void add(Expression e, int opcode)
		{
			if (e == null) {
				return;
			}
			if (e.opcode == opcode) {
				found.add(e);
			}
			add(e.left, opcode);
			add(e.right, opcode);
			if (e.valueList != null) {
				for (int i = 0; i < e.valueList.length; i++) {
					add(e.valueList[i], opcode);
				}
			}
		}

		final ValueIterator iterator()
		{
			return found.iterator();
		}
	}
}
