package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import com.obvivio.cloud.sql.lib.IntKeyMap;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Reads a SELECT statement into its select steps. The parts (tables, conditions, values) are
 * also read on their own for the other statements. Names of the select list are resolved once
 * the tables of its FROM are known; the ? markers are bound to their values by bind.
 */
final class Parser
{
	private final Session session;
	private final DatabaseContext context;
	private final Tokenizer tokenizer;
	private final ArrayList<SelectStep> steps = new ArrayList<SelectStep>();

	/** The ? markers read so far, in the order of the text */
	private final ArrayList<Expression> parameters = new ArrayList<Expression>();

	/** The lookahead token (null until read), whether it is quoted or a literal, its offset */
	private String token;
	private boolean quoted;
	private boolean literal;
	private int start;

	Parser(Session session, DatabaseContext context, Tokenizer tokenizer)
	{
		this.session = session;
		this.context = context;
		this.tokenizer = tokenizer;
	}

	/**
	 * Starts a statement: no steps read yet.
	 */
	final void begin()
	{
		steps.clear();
	}

	/**
	 * Reads the opening parentheses before the SELECT keyword and returns how many there were.
	 */
	final int parseStart() throws AdapterException
	{
		int brackets = 0;
		while (accept("(")) {
			brackets++;
		}
		expect("SELECT");
		return brackets;
	}

	/**
	 * Reads the rest of a SELECT whose opening parentheses were read.
	 *
	 * @param brackets the number of opening parentheses to close
	 * @param columns the names of the result columns, or null
	 * @param resolve whether the names are resolved at once
	 * @param type the kind of node the query is read for
	 */
	final SelectStep parseQuery(int brackets, Names.Ref[] columns, boolean resolve, int type)
			throws AdapterException
	{
		Select select = new Select();

		ArrayList<Expression> items = new ArrayList<Expression>();
		ArrayList<String> aliases = new ArrayList<String>();
		do {
			peek();
			items.add(accept("*") ? star(null, start) : value());
			aliases.add(alias());
		} while (accept(","));

		expect("FROM");
		ArrayList<SqlNode> tables = select.sources;
		Expression condition = null;
		parseSource(tables);
		while (true) {
			boolean outer = false;
			if (accept(",")) {
				parseSource(tables);
				continue;
			} else if (outer = accept("LEFT")) {
				accept("OUTER");
				expect("JOIN");
			} else if (accept("INNER")) {
				expect("JOIN");
			} else if (!accept("JOIN")) {
				break;
			}
			SqlNode inner = parseSource(tables);
			expect("ON");
			Expression on = condition();
			if (outer) {
				// the ON condition of an outer join belongs to its inner table
				inner.outerJoin = true;
				markOuter(on);
			}
			condition = Expression.and(condition, on);
		}
		if (accept("WHERE")) {
			condition = Expression.and(condition, condition());
		}
		ArrayList<Expression> order = new ArrayList<Expression>();
		ArrayList<Boolean> descending = new ArrayList<Boolean>();
		if (accept("ORDER")) {
			expect("BY");
			do {
				order.add(value());
				boolean desc = accept("DESC");
				if (!desc) {
					accept("ASC");
				}
				descending.add(Boolean.valueOf(desc));
			} while (accept(","));
		}
		for (int i = 0; i < brackets; i++) {
			expect(")");
		}

		// The names are resolved now that the tables are known
		select.queryCondition = resolve(condition, tables);
		ArrayList<Expression> list = new ArrayList<Expression>();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++) {
			Expression item = items.get(i);
			if ("*".equals(item.columnName)) {
				expand(select, item, list, names);
			} else {
				list.add(resolve(item, tables));
				names.add(aliases.get(i) != null ? aliases.get(i)
						: item.getOpcode() == Expression.COLUMN ? item.columnName
						: "EXPR" + (list.size())); //$NON-NLS-1$
			}
		}
		if (columns != null) {
			for (int i = 0; i < columns.length && i < names.size(); i++) {
				names.set(i, columns[i].name);
			}
		}
		select.exprColumns = list.toArray(new Expression[list.size()]);
		select.columnNames = names.toArray(new String[names.size()]);
		select.orderBy = new Expression[order.size()];
		select.descending = new boolean[order.size()];
		for (int i = 0; i < order.size(); i++) {
			select.orderBy[i] = orderKey(order.get(i), select, tables);
			select.descending[i] = descending.get(i).booleanValue();
		}
		// a step follows the steps of its subqueries: the statement's own step is the last
		SelectStep step = new SelectStep(select);
		steps.add(step);
		return step;
	}

	/**
	 * Marks the steps read so far as those of the given view (the steps of the views it reads
	 * stay theirs).
	 */
	final void setSubquery(PreparedQuery query)
	{
		for (int i = 0; i < steps.size(); i++) {
			if (steps.get(i).subquery == null) {
				steps.get(i).subquery = query;
			}
		}
	}

	final SelectStep[] getSteps()
	{
		return steps.toArray(new SelectStep[steps.size()]);
	}

	/**
	 * Binds the ? markers, in the order of the text, to the given values.
	 */
	final void bind(Object[] values) throws AdapterException
	{
		int count = values == null ? 0 : values.length;
		if (count != parameters.size()) {
			throw new AdapterException("The statement has " + parameters.size() //$NON-NLS-1$
					+ " parameter markers, " + count + " values were given", "07001", 0); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		for (int i = 0; i < count; i++) {
			parameters.get(i).value = values[i];
		}
	}

	// [TOKENS]

	/**
	 * The next token, not read yet; the empty string at the end of the statement.
	 */
	final String peek() throws AdapterException
	{
		if (token == null) {
			token = tokenizer.getString();
			quoted = tokenizer.isQuotedToken();
			literal = tokenizer.isLiteral();
			start = tokenizer.getTokenStart();
		}
		return token;
	}

	/**
	 * Reads the next token.
	 */
	final String next() throws AdapterException
	{
		String t = peek();
		token = null;
		return t;
	}

	/**
	 * Reads the next token when it is the given keyword or symbol (not quoted; case ignored).
	 */
	final boolean accept(String word) throws AdapterException
	{
		if (peek().equalsIgnoreCase(word) && !quoted) {
			token = null;
			return true;
		}
		return false;
	}

	/**
	 * Reads the given keyword or symbol; any other token is error 11.
	 */
	final void expect(String word) throws AdapterException
	{
		if (!accept(word)) {
			throw unexpected();
		}
	}

	/**
	 * Checks that the statement ends here.
	 */
	final void expectEnd() throws AdapterException
	{
		if (peek().length() != 0 || quoted) {
			throw unexpected();
		}
	}

	private AdapterException unexpected() throws AdapterException
	{
		return ErrorCodes.error(11, peek().length() == 0 && !quoted ? "end of statement" : peek()); //$NON-NLS-1$
	}

	/**
	 * Whether the next token can be an alias: a quoted name, or a name that is not reserved.
	 */
	private boolean isAlias() throws AdapterException
	{
		String t = peek();
		if (literal || t.length() == 0) {
			return false;
		}
		return quoted || (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_')
				&& !SqlKeywords.isReserved(t);
	}

	/**
	 * Reads an alias, [AS] name, when one follows (null otherwise).
	 */
	private String alias() throws AdapterException
	{
		return accept("AS") || isAlias() ? name(null).name : null;
	}

	private Names.Ref name(Names.Ref parent) throws AdapterException
	{
		String t = peek();
		if (literal || t.length() == 0 || !quoted && !Character.isLetter(t.charAt(0))
				&& t.charAt(0) != '_') {
			throw unexpected();
		}
		boolean q = quoted;
		return new Names.Ref(next(), q, parent);
	}

	// [TABLES]

	/**
	 * Reads a name, [schema.]name.
	 */
	final Names.Ref parseName() throws AdapterException
	{
		Names.Ref name = name(null);
		if (accept(".")) {
			name = name(name);
		}
		return name;
	}

	/**
	 * Reads a table reference of a FROM, as parseTable does; the name of a view adds a new
	 * reading of the view's query instead (a cursor over its rows).
	 */
	private SqlNode parseSource(ArrayList<SqlNode> tables) throws AdapterException
	{
		Names.Ref name = parseName();
		String alias = alias();
		PreparedQuery view = context.findView(name);
		SqlNode cursor;
		if (view != null) {
			PreparedQuery use = view.open(session, alias);
			SelectStep step = new SelectStep(use.plan);
			step.subquery = view;
			steps.add(step);
			cursor = use;
		} else {
			cursor = new TableCursor(context.getTable(name), alias, false);
		}
		tables.add(cursor);
		return cursor;
	}

	/**
	 * The number of columns of a table of the FROM (or of a view read there), and the name of
	 * column i.
	 */
	private static int columnCount(SqlNode table)
	{
		return table instanceof PreparedQuery ? ((PreparedQuery) table).plan.columnNames.length
				: table.table.getMetadata().getColumnCount();
	}

	private static String columnName(SqlNode table, int i)
	{
		return table instanceof PreparedQuery ? ((PreparedQuery) table).plan.columnNames[i]
				: table.table.getMetadata().getColumn(i).getName();
	}

	/** Marks an outer join's ON condition, and each part of it that an AND joins. */
	private static void markOuter(Expression on)
	{
		on.outerJoinOn = true;
		if (on.getOpcode() == Expression.AND) {
			markOuter(on.getLeft());
			markOuter(on.getRight());
		}
	}

	// [EXPRESSIONS]

	/**
	 * Reads a condition and resolves its columns against the tables.
	 */
	final Expression parseCondition(ArrayList<SqlNode> tables) throws AdapterException
	{
		return resolve(condition(), tables);
	}

	private Expression condition() throws AdapterException
	{
		Expression e = conjunction();
		while (accept("OR")) {
			e = new Expression(Expression.OR, e, conjunction());
		}
		return e;
	}

	private Expression conjunction() throws AdapterException
	{
		Expression e = negation();
		while (accept("AND")) {
			e = new Expression(Expression.AND, e, negation());
		}
		return e;
	}

	private Expression negation() throws AdapterException
	{
		if (accept("NOT")) {
			return new Expression(Expression.NOT, negation(), null);
		}
		return predicate();
	}

	private static final String[] COMPARISONS = { "=", "<>", "!=", "<", ">", "<=", ">=" };
	private static final int[] COMPARISON_CODES = { Expression.EQUAL, Expression.NOT_EQUAL,
			Expression.NOT_EQUAL, Expression.SMALLER, Expression.BIGGER, Expression.SMALLER_EQUAL,
			Expression.BIGGER_EQUAL };

	private Expression predicate() throws AdapterException
	{
		Expression left = value();
		for (int i = 0; i < COMPARISONS.length; i++) {
			if (accept(COMPARISONS[i])) {
				Expression e = new Expression(COMPARISON_CODES[i], left, value());
				// the column is kept on the left, where the adapter expects it
				if (left.getOpcode() != Expression.COLUMN
						&& e.getRight().getOpcode() == Expression.COLUMN) {
					e.swapOperands();
				}
				return e;
			}
		}
		if (accept("IS")) {
			boolean not = accept("NOT");
			expect("NULL");
			Expression e = new Expression(Expression.IS_NULL, left, null);
			return not ? new Expression(Expression.NOT, e, null) : e;
		}
		boolean not = accept("NOT");
		Expression e;
		if (accept("LIKE")) {
			e = new Expression(Expression.LIKE, left, value());
			if (accept("ESCAPE")) {
				String escape = next();
				e.escapeChar = escape.length() == 0 ? 0 : escape.charAt(0);
			}
		} else if (accept("IN")) {
			expect("(");
			Expression list;
			if (peek().equalsIgnoreCase("SELECT") && !quoted) {
				next();
				list = subquery();
			} else {
				ArrayList<Expression> values = new ArrayList<Expression>();
				do {
					values.add(value());
				} while (accept(","));
				expect(")");
				list = new Expression(Expression.VALUELIST, null, null);
				list.valueList = values.toArray(new Expression[values.size()]);
			}
			e = new Expression(Expression.IN, left, list);
		} else if (not) {
			throw unexpected();
		} else {
			return left;
		}
		return not ? new Expression(Expression.NOT, e, null) : e;
	}

	private Expression value() throws AdapterException
	{
		Expression e = term();
		while (true) {
			if (accept("+")) {
				e = new Expression(Expression.ADD, e, term());
			} else if (accept("-")) {
				e = new Expression(Expression.SUBTRACT, e, term());
			} else if (accept("||")) {
				e = new Expression(Expression.CONCAT, e, term());
			} else {
				return e;
			}
		}
	}

	private Expression term() throws AdapterException
	{
		Expression e = primary();
		while (true) {
			if (accept("*")) {
				e = new Expression(Expression.MULTIPLY, e, primary());
			} else if (accept("/")) {
				e = new Expression(Expression.DIVIDE, e, primary());
			} else {
				return e;
			}
		}
	}

	private Expression primary() throws AdapterException
	{
		String t = peek();
		int at = start;
		if (literal) {
			return constant(next());
		}
		if (quoted) {
			return column(name(null), at);
		}
		if (t.length() == 0) {
			throw unexpected();
		}
		char c = t.charAt(0);
		if (Character.isDigit(c) || c == '.' && t.length() > 1) {
			next();
			BigDecimal d = new BigDecimal(t);
			return constant(d.scale() == 0 && d.abs().compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0
					? Integer.valueOf(d.intValue()) : d);
		}
		if (accept("?")) {
			Expression p = new Expression(Expression.PARAM, null, null);
			parameters.add(p);
			return p;
		}
		if (accept("(")) {
			if (peek().equalsIgnoreCase("SELECT") && !quoted) {
				next();
				return subquery();
			}
			Expression e = condition();
			expect(")");
			return e;
		}
		if (accept("-")) {
			Expression e = primary();
			if (e.getOpcode() == Expression.VALUE && e.value instanceof Number) {
				e.value = e.value instanceof Integer ? Integer.valueOf(-((Integer) e.value).intValue())
						: ((BigDecimal) e.value).negate();
				return e;
			}
			return new Expression(Expression.SUBTRACT, constant(Integer.valueOf(0)), e);
		}
		if (accept("NULL")) {
			return constant(null);
		}
		if (accept("TRUE") || accept("FALSE")) {
			return constant(Boolean.valueOf(t));
		}
		return column(name(null), at);
	}

	private static Expression constant(Object value)
	{
		Expression e = new Expression(Expression.VALUE, null, null);
		e.value = value;
		return e;
	}

	/**
	 * A column as written, [table.]column, or table.* in a select list; its name is resolved
	 * later.
	 */
	private Expression column(Names.Ref name, int at) throws AdapterException
	{
		if (accept(".")) {
			if (accept("*")) {
				return star(name, at);
			}
			name = name(name);
		}
		Expression e = new Expression(Expression.COLUMN, null, null);
		e.columnName = name.name;
		e.nameRef = name;
		return e;
	}

	/**
	 * A * (or table.*) of a select list, at the given offset of the text.
	 */
	private static Expression star(Names.Ref table, int at)
	{
		Expression e = new Expression(Expression.COLUMN, null, null);
		e.columnName = "*"; //$NON-NLS-1$
		e.nameRef = new Names.Ref("*", true, table); //$NON-NLS-1$
		e.columnIndex = at;
		return e;
	}

	/**
	 * Reads a subquery whose "(SELECT" was read, up to its closing parenthesis.
	 */
	private Expression subquery() throws AdapterException
	{
		Expression e = new Expression(Expression.QUERY, null, null);
		e.subquery = new Subquery();
		e.subquery.session = session;
		e.subquery.select = parseQuery(1, null, true, 0).select;
		// names resolve against the subquery's own tables, so it does not depend on the outer row
		e.subquery.resolved = true;
		return e;
	}

	// [NAMES]

	/**
	 * Resolves the columns of the tree against the tables (error 228 for an unknown column).
	 */
	private static Expression resolve(Expression e, ArrayList<SqlNode> tables)
			throws AdapterException
	{
		if (e == null) {
			return null;
		}
		if (e.getOpcode() == Expression.COLUMN && e.table == null) {
			if ("*".equals(e.columnName)) {
				throw ErrorCodes.error(11, "*"); //$NON-NLS-1$
			}
			Names.Ref qualifier = e.nameRef.parent;
			for (int t = 0; t < tables.size(); t++) {
				SqlNode table = tables.get(t);
				if (qualifier != null && !qualifier.name.equalsIgnoreCase(table.getTableName())) {
					continue;
				}
				for (int i = 0; i < columnCount(table); i++) {
					if (columnName(table, i).equalsIgnoreCase(e.columnName)) {
						return setColumn(e, table, i);
					}
				}
			}
			throw ErrorCodes.error(228, e.nameRef.toString());
		}
		resolve(e.getLeft(), tables);
		resolve(e.getRight(), tables);
		if (e.valueList != null) {
			for (int i = 0; i < e.valueList.length; i++) {
				resolve(e.valueList[i], tables);
			}
		}
		return e;
	}

	/**
	 * Makes the node read column i of the table's cursor, which then reads that column.
	 */
	private static Expression setColumn(Expression e, SqlNode table, int i)
	{
		e.table = table;
		e.columnIndex = i;
		e.columnName = columnName(table, i);
		if (table instanceof PreparedQuery) {
			// a view's column: the table column it reads, if it reads one
			e.column = ((PreparedQuery) table).plan.exprColumns[i].column;
			e.nameRef = new Names.Ref(e.columnName, true, table.nameRef);
			return e;
		}
		e.column = table.table.getMetadata().getColumn(i);
		e.nameRef = new Names.Ref(e.columnName, true, ((SqlNode) table.table).nameRef);
		table.usedColumns[i] = true;
		return e;
	}

	/**
	 * Expands a * of the select list into the columns of its tables, and keeps their list text
	 * by the offset of the * (views write it in place of the *).
	 */
	private static void expand(Select select, Expression star, ArrayList<Expression> list,
			ArrayList<String> names) throws AdapterException
	{
		Names.Ref qualifier = star.nameRef.parent;
		StringBuilder text = new StringBuilder();
		boolean found = false;
		for (int t = 0; t < select.sources.size(); t++) {
			SqlNode table = select.sources.get(t);
			if (qualifier != null && !qualifier.name.equalsIgnoreCase(table.getTableName())) {
				continue;
			}
			found = true;
			for (int i = 0; i < columnCount(table); i++) {
				Expression e = setColumn(new Expression(Expression.COLUMN, null, null), table, i);
				list.add(e);
				names.add(e.columnName);
				text.append(text.length() == 0 ? "" : ", "); //$NON-NLS-1$ //$NON-NLS-2$
				if (qualifier != null) {
					text.append('"').append(table.getTableName()).append("\"."); //$NON-NLS-1$
				}
				text.append('"').append(e.columnName).append('"');
			}
		}
		if (!found) {
			throw ErrorCodes.error(22, qualifier);
		}
		if (select.asteriskColumns == null) {
			select.asteriskColumns = new IntKeyMap();
		}
		select.asteriskColumns.put(star.columnIndex, text.toString());
	}

	/**
	 * A key of ORDER BY: a position or an alias of the select list, else a value of the tables.
	 */
	private static Expression orderKey(Expression key, Select select, ArrayList<SqlNode> tables)
			throws AdapterException
	{
		if (key.getOpcode() == Expression.VALUE && key.value instanceof Integer) {
			int position = ((Integer) key.value).intValue();
			if (position < 1 || position > select.exprColumns.length) {
				throw ErrorCodes.error(11, key.value);
			}
			return select.exprColumns[position - 1];
		}
		if (key.getOpcode() == Expression.COLUMN && key.nameRef.parent == null) {
			for (int i = 0; i < select.columnNames.length; i++) {
				if (key.columnName.equalsIgnoreCase(select.columnNames[i])) {
					return select.exprColumns[i];
				}
			}
		}
		return resolve(key, tables);
	}
}
