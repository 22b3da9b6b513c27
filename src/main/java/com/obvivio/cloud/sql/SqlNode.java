package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.SchemaInfo;
import com.obvivio.cloud.error.AdapterException;

import java.util.ArrayList;

/**
 * A node of the local database: a table or view with its name and columns, or a cursor over
 * a table. A cursor's plan methods (prepareNode, bindNode, start, advance, ...) carry the
 * cursor interface of SqlOptions, so cursors over tables take part in joins.
 */
public class SqlNode extends CursorBase
{
	/** The table a cursor reads (null for a table node) */
	final SqlDefinition table;

	/** The cursor is run by the join above it, not on its own */
	private boolean deferred;

	/** The database of a table node */
	DatabaseContext context;

	/** The name of a table node; its parent is the schema's name */
	Names.Ref nameRef;

	/** The node is a view's (or a subquery's) result */
	boolean isSubquery;

	int columnCount;

	private final ArrayList<SqlField> columns = new ArrayList<SqlField>();

	/** The column descriptor that findColumn reports for this table */
	final SchemaInfo.Column column = new SchemaInfo.Column();

	/**
	 * A cursor over a table.
	 *
	 * @param source the table
	 * @param alias the name the query gives the table, or null
	 * @param forPrepare the cursor is made while a statement is prepared
	 */
	SqlNode(SqlDefinition source, String alias, boolean forPrepare)
	{
		this.table = source;
		this.alias = alias;
		this.deferred = true;
		this.usedColumns = new boolean[source.getMetadata().getColumnCount()];
	}

	/**
	 * A table or view of the local database.
	 *
	 * @param type the kind of table (7 for a view)
	 */
	SqlNode(DatabaseContext context, Names.Ref name, int type)
	{
		this.table = null;
		this.context = context;
		this.nameRef = name;
	}

	// [TABLE NODE]

	final Names.Ref getIdentifier()
	{
		return nameRef;
	}

	final SqlField getColumn(int index)
	{
		return columns.get(index);
	}

	final void addColumn(SqlField field)
	{
		columns.add(field);
		columnCount++;
	}

	void setResultType(DataTypes.Type type, int level)
	{
	}

	void setDeferred(boolean b) throws AdapterException
	{
		deferred = b;
	}

	/**
	 * Whether the name is this node's, or a column's of this node.
	 */
	final boolean references(Names.Ref ref)
	{
		return ref != null && nameRef != null && (ref == nameRef || ref.parent == nameRef);
	}

	/**
	 * The name the query knows the table by: the alias, else the table's name.
	 */
	final String getTableName()
	{
		if (alias != null) {
			return alias;
		}
		return table != null ? table.getMetadata().getName() : nameRef.name;
	}

	private boolean isNamed(String name)
	{
		return name != null && name.equalsIgnoreCase(getTableName());
	}

	// [PLAN: overridden by the cursors]

	Row fetchRow() throws AdapterException
	{
		return null;
	}

	void reset()
	{
	}

	boolean isSupported()
	{
		return false;
	}

	@Override
	String describe(Session qc)
	{
		return toString();
	}

	ColumnSet getSourceNode()
	{
		return null;
	}

	@Override
	Object getValue(int column) throws AdapterException
	{
		return null;
	}

	JoinNode prepareNode(Session qc, ArrayList<JoinNode> deferred) throws AdapterException
	{
		return this;
	}

	void bindNode(Session qc, JoinNode group) throws AdapterException
	{
	}

	boolean start(Session qc) throws AdapterException
	{
		return advance(qc);
	}

	boolean advance(Session qc) throws AdapterException
	{
		return false;
	}

	boolean canSeek(Session qc) throws AdapterException
	{
		return false;
	}

	void applyCondition(Session qc, Expression condition) throws AdapterException
	{
		addAndFilter(condition);
	}

	boolean isGrouped()
	{
		return false;
	}

	Expression detachFilter()
	{
		return null;
	}

	void collectNodes(Session qc, ArrayList<SqlRowSource> joins, int pass)
	{
	}

	boolean isOrdered()
	{
		return false;
	}

	/**
	 * Classifies a condition for distribution: -1 when it is not a comparison of two operands
	 * (it stays where it is), 1 when its left operand may stand on the right (the operands
	 * may be swapped), else 0.
	 */
	final int inspect(Expression expr)
	{
		Expression left = expr.getLeft();
		Expression right = expr.getRight();
		int op = expr.getOpcode();
		if (left == null || right == null || op < Expression.EQUAL
				|| (op > Expression.LIKE && op != Expression.IN)) {
			return -1;
		}
		return left.isPushable() ? 1 : 0;
	}

	/**
	 * Moves a copy of the condition into this cursor's filter and takes it out of its tree.
	 */
	final void addAndFilter(Expression source)
	{
		andCondition = Expression.and(andCondition, new Expression(source));
		source.detach();
	}

	/**
	 * The cost of reading the table: the number of columns the query reads.
	 */
	final int getCost()
	{
		int cost = 0;
		for (int i = 0; i < usedColumns.length; i++) {
			if (usedColumns[i]) {
				cost++;
			}
		}
		return cost;
	}

	// [CURSOR: SqlOptions carried by the plan methods]

	@Override
	boolean isDeferred()
	{
		return deferred;
	}

	@Override
	boolean restart(Session context) throws AdapterException
	{
		return start(context);
	}

	@Override
	boolean next(Session context) throws AdapterException
	{
		return advance(context);
	}

	@Override
	SqlField getExpression(int index)
	{
		return table instanceof SqlNode ? ((SqlNode) table).getColumn(index) : getColumn(index);
	}

	/**
	 * Returns the table's column descriptor when either name is the table's, else null.
	 */
	@Override
	public SchemaInfo.Column findColumn(String tableName, String columnName)
	{
		if (isNamed(tableName) || isNamed(columnName)) {
			return table instanceof SqlNode ? ((SqlNode) table).column : column;
		}
		return null;
	}

	@Override
	void setBatchSize(int n)
	{
	}

	@Override
	boolean isDone(Session context) throws AdapterException
	{
		return false;
	}

	@Override
	void skip(Session context, int limit) throws AdapterException
	{
	}

	@Override
	void close()
	{
	}

	@Override
	void collectRefs(ArrayList<ColumnRef> list)
	{
	}

	@Override
	public TableMeta getTable()
	{
		return (TableMeta) table;
	}

	@Override
	void linkTo(SqlOptions cursor)
	{
		if (andCondition != null) {
			andCondition.linkTo(cursor);
		}
	}

	@Override
	void gatherJoins(Session context, ArrayList<SqlRowSource> joins, int pass)
	{
		collectNodes(context, joins, pass);
	}

	@Override
	boolean isJoin()
	{
		return false;
	}

	@Override
	boolean isBlocking()
	{
		return false;
	}

	@Override
	void prepare(Session context, SqlOptions parent) throws AdapterException
	{
		bindNode(context, parent);
	}

	@Override
	void attachConditions(Expression[] exprs, Expression sticky) throws AdapterException
	{
	}

	@Override
	void bindCondition(Session context, Expression cond) throws AdapterException
	{
		applyCondition(context, cond);
	}

	/**
	 * The index of the named column of the table when the table or schema name is the
	 * table's, else -1.
	 */
	@Override
	int indexOfColumn(String tableName, String schema, String columnName)
	{
		if (table == null || !(isNamed(tableName) || isNamed(schema))) {
			return -1;
		}
		MetadataSet metadata = table.getMetadata();
		for (int i = 0; i < metadata.getColumnCount(); i++) {
			if (metadata.getColumn(i).getName().equalsIgnoreCase(columnName)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	int getColumnCount()
	{
		return columnCount;
	}

	@Override
	Expression takeJoinExpr()
	{
		return detachFilter();
	}
}
