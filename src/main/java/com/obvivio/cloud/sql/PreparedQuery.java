package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import com.obvivio.cloud.sql.lib.ArrayUtil;
import com.obvivio.cloud.sql.lib.IntKeyMap;
import com.obvivio.cloud.sql.lib.ObjectList;
import com.obvivio.cloud.sql.lib.ValueIterator;

import java.util.ArrayList;

/**
 * Node holding a subquery statement.
 *
 * The statement is parsed into select steps, and any * selection
 * is rewritten to an explicit column list.
 *
 */
class PreparedQuery extends SqlNode
{
	static String revision = "$Revision: #1 $";

	Select plan;
	SelectStep rootStep;
	private String sql;
	private Names.Ref[] parameters;
	Names.Ref resultRef;
	SelectStep[] steps;

	PreparedQuery(Session session, DatabaseContext context, Names.Ref node, String statement,
		Names.Ref[] params)
						  throws AdapterException
	{
		super(context, node, 7);

		isSubquery = true;
		parameters = params;
		// sql must be trimmed before buildPlan, because the parser tokenizes this field.
		sql = parseStatementEnd(statement);
		resultRef = session.newNameRef(null);
		buildPlan(session);
		// rewriteSql needs the steps from buildPlan, and its asterisk offsets index the sql text
		// that was parsed. sql must not change between the two calls.
		rewriteSql();

		// Every referenced name must be known to the context or be the node's parent
		Names.Ref[] refs = getReferencedColumns();

		for (int i = 0; i < refs.length; i++) {
			if (!context.knownRefs.contains(refs[i])
					&&!refs[i].equals(node.parent)) {
				// Each referenced parent must be in knownRefs or equal node.parent; otherwise
				// error 227.
				throw ErrorCodes.error(227);
			}
		}
	}

	/**
	 * Returns the statement text up to the position where the
	 * tokenizer runs out of tokens, trimmed.
	 *
	 */
	static String parseStatementEnd(String sql)
									throws AdapterException
	{
		Tokenizer tokenizer = new Tokenizer(sql);
		int position;

		do {
			// The position is read before each token. The loop stops at the first empty, unquoted
			// token, so position is where that read began. An empty quoted token keeps the loop
			// going.
			position = tokenizer.getPosition();
		} while (tokenizer.getString().length() != 0 || tokenizer.isQuotedToken());

		return sql.substring(0, position).trim();
	}

	/**
	 * Parses the statement into its select steps and resolves the plan.
	 *
	 */
	final void buildPlan(Session session)
			throws AdapterException
	{
		Parser qp =
			new Parser(session, context, new Tokenizer(sql));

		qp.begin();

		rootStep =
			qp.parseQuery(qp.parseStart(), parameters, true,
					 115);

		qp.setSubquery(this);

		steps = qp.getSteps();

		plan = rootStep.select;

		plan.resolve(session);

		DataTypes.Type type = plan.resultType;
		int level = plan.level;

		// The result type comes from the plan only when no columns are set yet.
		if (columnCount == 0) {
			super.setResultType(type, level);
		}
	}

	final String getSql()
	{
		return sql;
	}

	private final void collectColumnRefs(Select step,
												IntKeyMap rewrite)
	{
		if (step.asteriskColumns == null)
			return;

		ValueIterator i = step.asteriskColumns.keySet().iterator();

		while (i.hasNext()) {
			int colIndex = i.nextInt();

			rewrite.put(colIndex, step.asteriskColumns.get(colIndex));
		}

		// Clearing the map makes a second rewrite of the same select find no asterisks.
		step.asteriskColumns = null;
	}

	/*
	* Changes the select * to a list of columns
	*/
	private final void rewriteSql()
			throws AdapterException
	{
		IntKeyMap rewrite = new IntKeyMap();

		for (int i = 0; i < steps.length; i++) {
			Select select = steps[i].select;

			collectColumnRefs(select, rewrite);

			if (select.unionSelects != null) {
				for (int j = 1; j < select.unionSelects.length; j++) {
					collectColumnRefs(select.unionSelects[j], rewrite);
				}
			}
		}

		int[] key = new int[rewrite.size()];
		ValueIterator i = rewrite.keySet().iterator();

		for (int j = 0; j < key.length; j++) {
			key[j] = i.nextInt();
		}

		// Keys are character offsets into sql, sorted so the text is copied left to right.
		// Example: in "SELECT * FROM T", key 7 with column text "A,B" gives "SELECT  A,B  FROM T".
		ArrayUtil.sort(key);

		StringBuffer result = new StringBuffer();
		int lastPos = 0;

		for (int j = 0; j < key.length; j++) {
			int pos = key[j];
			String col = (String) rewrite.get(pos);

			// A null column text leaves that asterisk unchanged.
			if (col != null) {
				String str = sql.substring(lastPos, pos);

				// Copying resumes just after the first '*' at or after the key.
				lastPos = sql.indexOf("*", pos) + 1;

				result.append(str);
				result.append(' ');
				result.append(col);
				result.append(' ');
			}
		}

		result.append(sql.substring(lastPos, sql.length()));

		sql = result.toString();
	}

	@Override
	final void setDeferred(boolean b)
			throws AdapterException
	{
		// Deferring a subquery is never allowed; the call always throws error 55.
		throw ErrorCodes.error(55);
	}

	/**
	 *  Returns the parents of the names referenced by the columns of all steps
	 */
	final Names.Ref[] getReferencedColumns()
	{
		ObjectList l = new ObjectList();

		for (int i = 0; i < steps.length; i++) {
			for (Select select = steps[i].select;
					select != null; select = select.next) {
				ArrayList cols = new ArrayList();

				select.collectColumns(cols);

				for (int j = 0; j < cols.size(); j++) {
					SqlNode e = (SqlNode) cols.get(j);

					l.add(e.nameRef.parent);
				}
			}
		}

		return l.toArray(new Names.Ref[l.size()]);
	}

	/**
	 *  Returns true if one of the steps of this query is the given query
	 */
	final boolean dependsOn(PreparedQuery that)
	{
		// A query is never reported as depending on itself.
		if (that == this) {
			return false;
		} else {
			for (int i = 0; i < steps.length; i++) {
				if (steps[i].subquery == that) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 *  Returns true if the given node references a column of any step
	 */
	final boolean referencesNode(SqlNode e)
	{
		for (int i = 0; i < steps.length; i++) {
			for (Select select = steps[i].select;
					select != null; select = select.next) {
				ArrayList cols = new ArrayList();

				select.collectColumns(cols);

				for (int j = 0; j < cols.size(); j++) {
					SqlNode n = (SqlNode) cols.get(j);

					if (e.references(n.nameRef)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 *  Returns true if the Select references the qualified name as a column
	 */
	final boolean matchesNamedRef(SqlNode dst, String dstColName)
	{
		if (referencesNode(dst)) {
			Expression.Collector r = new Expression.Collector();
			// Only the select of the last step is searched for the column.
			SelectStep qs = steps[steps.length - 1];

			r.collect(qs.select, Expression.COLUMN);

			ValueIterator i = r.iterator();

			while (i.hasNext()) {
				Expression col = (Expression) i.next();

				// Column names are compared case-sensitively.
				if (dstColName.equals(col.getColumnName())) {
					if (dst.references(col.getNameRef())) {
						return true;
					}
				}
			}
		}

		return false;
	}

	final boolean containsSubquery(Subquery sq)
	{
		Expression.Collector r = new Expression.Collector();
		SelectStep qs = steps[steps.length - 1];

		r.collect(qs.select, 71);

		ValueIterator i = r.iterator();

		while (i.hasNext()) {
			Expression col = (Expression) i.next();

			if (col.subquery == sq) {
				return true;
			}
		}

		return false;
	}

	// [A VIEW READ BY A QUERY]

	/** The rows of the view's query, read once when the query opens this reading, and the current row */
	private ArrayList<Object[]> rows;
	private int position;

	/**
	 * A new reading of the view for one use in a query, named by the alias when given: its plan
	 * runs when the query opens it.
	 */
	final PreparedQuery open(Session session, String alias) throws AdapterException
	{
		PreparedQuery use = new PreparedQuery(session, context, nameRef, sql, parameters);
		use.alias = alias;
		return use;
	}

	@Override
	void bindNode(Session qc, JoinNode group) throws AdapterException
	{
		rows = plan.readRows(qc);
	}

	@Override
	boolean start(Session qc) throws AdapterException
	{
		position = 0;
		return position < rows.size();
	}

	@Override
	boolean advance(Session qc) throws AdapterException
	{
		return ++position < rows.size();
	}

	@Override
	Object getValue(int column) throws AdapterException
	{
		return rows.get(position)[column];
	}

	/**
	 * The conditions of the query stay in its tree, which is tested on each row.
	 */
	@Override
	void applyCondition(Session qc, Expression condition) throws AdapterException
	{
	}

	// [CREATE VIEW, DROP VIEW]

	/**
	 * Runs CREATE VIEW name [(column, ...)] AS select or DROP VIEW name. The view is kept in the
	 * local database, whose script holds the CREATE VIEW statement with the * of its query
	 * written as the column list.
	 */
	static DriverRequest execute(Session session, DriverRequest request, DriverRequest reply)
			throws AdapterException
	{
		DatabaseContext context = session.getDatabase();
		Tokenizer tokenizer = new Tokenizer(request.sql);
		boolean create = tokenizer.getString().equalsIgnoreCase("CREATE"); //$NON-NLS-1$
		tokenizer.getString();
		Names.Ref name = new Names.Ref(tokenizer.getString(), tokenizer.isQuotedToken(),
				context.publicRef);
		ErrorCodes.check(name.name.length() > 0, 11, "end of statement"); //$NON-NLS-1$
		String token = tokenizer.getString();
		if (!create) {
			ErrorCodes.check(token.length() == 0, 11, token);
			context.dropView(name);
			reply.updateCount = 0;
			return reply;
		}
		ArrayList<Names.Ref> columns = new ArrayList<Names.Ref>();
		StringBuilder text = new StringBuilder("CREATE VIEW ").append(quote(name.name)); //$NON-NLS-1$
		if (token.equals("(") && !tokenizer.isQuotedToken()) { //$NON-NLS-1$
			do {
				columns.add(new Names.Ref(tokenizer.getString(), tokenizer.isQuotedToken(), name));
				text.append(columns.size() == 1 ? " (" : ", ").append(quote(columns.get(columns.size() - 1).name)); //$NON-NLS-1$ //$NON-NLS-2$
				token = tokenizer.getString();
			} while (token.equals(",")); //$NON-NLS-1$
			ErrorCodes.check(token.equals(")"), 11, token); //$NON-NLS-1$
			text.append(')');
			token = tokenizer.getString();
		}
		ErrorCodes.check(token.equalsIgnoreCase("AS"), 11, token); //$NON-NLS-1$
		PreparedQuery view = new PreparedQuery(session, context, name,
				request.sql.substring(tokenizer.getPosition()),
				columns.isEmpty() ? null : columns.toArray(new Names.Ref[columns.size()]));
		context.addView(view, text.append(" AS ").append(view.getSql()).toString()); //$NON-NLS-1$
		reply.updateCount = 0;
		return reply;
	}

	private static String quote(String name)
	{
		return '"' + name.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
