package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.ResultCursor;
import com.obvivio.cloud.adapter.ResultRow;
import com.obvivio.cloud.adapter.query.QueryBlock;
import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.adapter.query.QueryFilter;
import com.obvivio.cloud.adapter.query.QueryGroup;
import com.obvivio.cloud.adapter.metadata.SchemaInfo;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import java.util.ArrayList;

//#########################################################################
//#	CLASS		NestedJoinCursor
//#	
//#	A cursor for a nested loop join
//#########################################################################

public class NestedJoinCursor extends SqlOptions 
{
	static	String	revision = "$Revision: #1 $";

	//==========================================================
	//	IteratorState

	/**	Abstract inner class to handle joined query iterations.
		DirectIterator and BufferedIterator are the concrete 
		iterator classes.
	*/
	abstract class IteratorState {

		//{{{  Variables

		/**	The joined query
		*/
		final QueryDefinition query;

		/**
		 * Taken from the query context only for joined states; the outer state (offset 0) never
		 * null pads.
		 */
		final boolean outerJoin;
		/**	The result set for this query
		*/
		ResultCursor resultSet;

		/**	Current row has been loaded
		*/
		boolean rowLoaded;

		/**	Flag indicating a fetch is required
		*/
		boolean needsLoad;
		
		/**	Flag indicating that the iterator has a current row
		*/
		boolean hasCurrent = false;

		/**	The position of this state's columns in the result values array
		*/
		final int offset;

		/**	The follow row has been null padded.
		*/
		boolean nullPadded;
		//}}}

		//==========================================================
		//	IteratorState.<init>

		/**	Initializes a new instance of IteratorState with the
			specified query.
			@param query The joined query
		*/
		IteratorState(QueryDefinition query, int offset) 
		{
			this.query = query;
			this.offset = offset;
			// Offset 0 marks the outer query, so it is never treated as an outer join even when
			// its context says so.
			outerJoin = (offset == 0)
				? false
				: query.getContext().outerJoin;
		}

		//==========================================================
		//	IteratorState.moveFirst

		/**	Move to first row.
			@return Result indicating a row is available.
		*/
		abstract boolean moveFirst() throws AdapterException;

		//==========================================================
		//	IteratorState.moveNext

		/**	Move to next row.
			@return Result indicating a row is available.
		*/
		abstract boolean moveNext() throws AdapterException;

		//==========================================================
		//	IteratorState.close

		/**	Close the iterator.
		*/
		abstract void close() throws AdapterException;

		//==========================================================
		//	IteratorState.load

		/**	Load values for the current row into the result values array.
		*/
		abstract void load() throws AdapterException;

		//==========================================================
		//	IteratorState.clearValues

		/**	Clears the current values and returns true to to simplify
		//	coding logic.
		*/
		final boolean clearValues() throws AdapterException {
			// Clears only this state's own block of the shared values array, slots offset through
			// offset+columnCount-1.
			int nTotal = query.getColumnCount();
			for (int i=0; i<nTotal; i++) {
				values[i+offset] = null;
			}
			// Marked loaded so a later load() keeps the nulls instead of copying a row over them.
			rowLoaded = true;
			// Always true, so it can end the && chain in advanceStates and values are cleared only
			// when every earlier test passed.
			return true;
		}

	}

	//==========================================================
	//	DirectIterator

	/**	Nested loop join iterator for unbuffered joins.
	*/
	class DirectIterator extends IteratorState {

		//{{{  DirectIterator.<init>

		/**	Initializes a new instance of DirectIterator with the
			specified query.
			@param query The joined query
		*/
		DirectIterator(QueryDefinition query, int offset) {
			super(query, offset);
		}
		//}}}

		//==========================================================
		//	IteratorState.close

		/**	Close the iterator.
		*/
		final void close() throws AdapterException 
		{
			resultSet.close();
		}

		//==========================================================
		//	IteratorState.load

		/**	Load values for the current row into the result values array.
		*/
		final void load() throws AdapterException 
		{
			if (!rowLoaded)
			{
				// Copies this row and, recursively, its child rows into the shared values array.
				copyRowValues(query, resultSet, offset);
				rowLoaded = true;
			}
		}

		//==========================================================
		//	IteratorState.moveFirst

		/**	Move to first row.
			@return Result indicating a row is available.
		*/
		final boolean moveFirst() throws AdapterException 
		{
			// A new row is pending, so the next load() must copy it.
			rowLoaded = false;
			return resultSet.next();
		}

		//==========================================================
		//	IteratorState.moveNext

		/**	Move to next row.
			@return Result indicating a row is available.
		*/
		final boolean moveNext() throws AdapterException 
		{
			rowLoaded = false;
			return resultSet.next();
		}

	}

	//==========================================================
	//	BufferedIterator

	/**	Nested loop join iterator for buffered joins.
	*/
	class BufferedIterator extends IteratorState {

		//{{{  Variables

		/**	The buffered rows
		*/
		ArrayList<Object[]> rows = new ArrayList<Object[]>();

		/**	Index of current row in buffer
		*/
		int rowIndex;
		//}}}

		//==========================================================
		//	BufferedIterator.<init>

		/**	Initializes a new instance of BufferedIterator with the
			specified query.
			@param query The joined query
		*/
		BufferedIterator(QueryDefinition query, int offset) {
			super(query, offset);
		}

		//==========================================================
		//	IteratorState.close

		/**	Close the iterator.
		*/
		final void close() throws AdapterException 
		{
			//	Note: The nested join cursor only needs to close
			//	the state for the outer query.  The inner states
			//	are all buffered.

		}

		//==========================================================
		//	IteratorState.load

		/**	Load values for the current row into the result values array.
		*/
		final void load() throws AdapterException 
		{
			if (!rowLoaded)
			{
				int nTotal = query.getColumnCount();
				Object[] row = rows.get(rowIndex);
				for (int i=0; i<nTotal; i++) {
					values[i+offset] = row[i];
				}
				rowLoaded = true;
			}
		}

		//==========================================================
		//	BufferedIterator.moveFirst

		/**	Move to first row.
			@return Result indicating a row is available.
		*/
		final boolean moveFirst() throws AdapterException 
		{
			// The buffer is re-read only when flagged; otherwise the same rows are replayed for
			// each outer row.
			if (needsLoad)
			{
				bufferRows();
				needsLoad = false;
			}
			// Starts one before the first row so the pre-increment in moveNext lands on index 0.
			rowIndex = -1;
			return moveNext();
		}

		//==========================================================
		//	BufferedIterator.moveNext

		/**	Move to next row.
			@return Result indicating a row is available.
		*/
		final boolean moveNext() throws AdapterException 
		{
			rowLoaded = false;
			// Past the end returns false; rowIndex stays past the end until moveFirst resets it.
			if (++rowIndex >= rows.size()) {
				return false;
			}
			return true;
		}

		//==========================================================
		//	BufferedIterator.bufferRows

		/**	Buffer the rows into memory.
		*/
		private final void bufferRows() throws AdapterException
		{
			//	Clear the buffer
			rows.clear();
			rowIndex = -1;

			//	Buffer the rows
			int nTotal = query.getColumnCount();
			// Drains the whole result set, then closes it below, which is why close() has nothing
			// left to do.
			while (resultSet.next()) {
				Object[] row = new Object[nTotal];
				for (int i=0; i<nTotal; i++) {
					// Only the query's own columns are buffered; child rows are not walked as
					// copyRowValues does.
					row[i] = resultSet.getValue(i);
				}
				rows.add( row );
			}

			//	Close the result set
			resultSet.close();
		}
		//}}}

	}

	//{{{  Variables

	/**	The joined query
	*/
	final	QueryDefinition	query;

	/**	The SQL expression tree to filter local data
	*/
	Expression	andExpr;

	/**	The SQL expressions used to hook child tables to their parent tables
	*/
	Expression	joinExpr;

	/**	The state (iterator) object for each cursor
	*/
	private IteratorState[] states;

	/**	The index of the last active state (the bottom of the state stack)
	*/
	private int level;

	/**	The values array from which expressions are evaluated
	*/
	private Object[] values;

	/**	Flag to force the use of DirectIterator
	*/
	boolean forceDirect;

	/**
	 * Filters from addFilter, applied to a clone of the query on the next prepare only.
	 */
	private ArrayList<QueryFilter> pendingFilters;

	/**	Has the query been initialized?
	*/
	private boolean initialized;

	/**	All the rows have been retrieved?
	*/
	private boolean exhausted;

	/**	A estimate of the selectivity, used to determine the order of individual cursors with a JoinCursor
	*/
	float selectivity;
	//}}}

	//==========================================================
	//	NestedJoinCursor.<init>

	/**	Constructs a new nested join cursor to hold a single (i.e. unjoined) table.
		@param table The cursor from which to load column data
	*/
	NestedJoinCursor(TableCursor table)
	{
		this.query = new QueryDefinition(table, null);
		super.outerJoin = table.outerJoin;
	}

	//==========================================================
	//	Cursor.close
	
	final void close()
	{
		
	}

	//==========================================================
	//	Cursor.skip

	/**	Skip the cursor; nothing is done for a nested join.
	*/
	final void skip(Session context, int limit) throws AdapterException
	{
	}

	final String describe(Session context)
	{
		// An adapter failure puts its message where the SQL text would go, so no AdapterException
		// leaves describe.
		AbstractAdapter ad = context.getAdapter(query.getMetadata());
		String xql; 
		try {
			xql = ad.getQueryText(query);
		} catch (AdapterException e) {
			xql = e.getMessage();
		}
		StringBuilder s = new StringBuilder();
		s.append(super.toString()).append('\n');
		s.append("isOuterJoin=[").append(super.outerJoin).append("]\n");
		s.append("query=[").append(xql).append("]\n");
		xql = andExpr == null 
			? "null"
			: andExpr.describe(context);
		s.append("eAnd=[").append(xql).append("]\n");
		xql = joinExpr == null 
			? "null"
			: joinExpr.describe(context);
		s.append("eJoin=[").append(xql).append("]\n");
		return s.toString();
	}

	//==========================================================
	//	Cursor.restart

	/**	Moves to first row in result set.
	*/
	final boolean restart(Session context) throws AdapterException
	{
		// Once next() has returned false, a restart is refused until prepare clears exhausted.
		ErrorCodes.check(!exhausted, "Cursor cannot restart");
		level = 0;
		int nStates = states.length;
		for (int n=0; n<nStates; n++) {
			IteratorState state = states[n];
			state.hasCurrent = false;
			state.rowLoaded = false;
			state.needsLoad = true;
			state.nullPadded = false;
		}
		return next(context);
	}

	//==========================================================
	//	Cursor.next

	/**	Loads the next row of data.
	*/
	final boolean next(Session context) throws AdapterException 
	{
		// Stays false for good once set; only prepare clears exhausted.
		if (exhausted) {
			return false;
		}

		//	Loop through the result set until we have a row
		row_loop:
		while (advanceStates(context)) {

			///	Test the row against the associated expressions
			if (andExpr != null && !andExpr.evaluate(context)) {
				// The local filter is tested before the join condition; a row must pass both.
				continue row_loop;
			}

			///	Test the row against the associated expressions
			if (joinExpr != null && !joinExpr.evaluate(context)) {
				continue row_loop;
			}

			//	Have a row
			return true;
		}

		//	Finished
		exhausted = true;
		return false;
	}

	//==========================================================
	//	NestedJoinCursor.advanceStates

	/**	Advance the state of all the iterators.
		@return Flag indicating the presents of a row.
	*/
	private final boolean advanceStates(Session context) throws AdapterException
	{
		// Runs the states as a stack of nested loops: level is the innermost open loop, and a
		// failed level pops back to its parent.
		while (level >= 0) 
		{
			//	Get the current state
			IteratorState state = states[level];

			//	Move to the next row in this iterator
			boolean hasRow, hasNulls;
			if (!state.hasCurrent) {
				hasRow = state.moveFirst();
				// A state with no rows at all yields one null-padded row, once, and only for an
				// outer join.
				state.nullPadded = hasNulls = state.outerJoin && !hasRow && !state.nullPadded && state.clearValues();
				state.hasCurrent = hasRow;
			} else {
				hasRow = state.moveNext();
				// This branch runs only when hasCurrent is true, so hasNulls is always false here:
				// a state that matched a row is never null padded.
				state.nullPadded = hasNulls = state.outerJoin && !hasRow && !state.hasCurrent && !state.nullPadded && state.clearValues();
				state.hasCurrent = hasRow;
			}

			//	Have a new row?
			if (hasRow || hasNulls) {

				//	Flag the states to the right to be reloaded
				if (level == 0) {
					// When the outer row changes, states from index 2 on must re-buffer; index 1
					// is always a DirectIterator and needs no flag.
					int nStates = states.length;
					for (int i=2; i<nStates; i++) {
						states[i].needsLoad = true;
					}
				}

				//	Are there more levels left?
				if (level < states.length-1) {
					// Descend so every deeper state is positioned before a row is returned.
					level++;
					continue;
				}

				//	Unwind nulls
				while (state.nullPadded) {
					// Padded states at the bottom are popped and closed, so the next call resumes
					// at the nearest level that still has real rows.
					state.nullPadded = false;
					state.close();
					state = states[--level];
				}

				//	Load all the states
				int nStates = states.length;
				// Every state is loaded; padded states have rowLoaded set and keep their nulls.
				for (int i=0; i<nStates; i++) {
					states[i].load();
				}
				
				//	Have a row
				return true;
			}

			//	Close and pop this loop
			state.close();
			// This state has no more rows, so control returns to its parent.
			level--;
		}

		//	Done
		return false;
	}

	//==========================================================
	//	Cursor.reset
	
	/**	Reset the cursor to the beginning of the result set.
	*/
	final void reset() throws AdapterException 
	{
		int nStates = states.length;
		for (int n=0; n<nStates; n++) {
			IteratorState state = states[n];
			state.hasCurrent = false;
			state.rowLoaded = false;
			state.needsLoad = true;
			state.nullPadded = false;
		}
		level = 0;
	}

	//==========================================================
	//	Cursor.setLevel

	/**	Set the cursor's join level.
		@param level The level to set; 0 closes all states above the outer query
	*/
	final void setLevel(int level) throws AdapterException
	{
		// Level 0 closes every state above the outer one and flags it for reload; any other value
		// only moves level.
		if (level == 0) {
			while (this.level > 0) {
				IteratorState state = states[this.level];
				state.close();
				state.hasCurrent = false;
				state.needsLoad = true;
				this.level--;
			}
		} else {
			this.level = level;
		}
	}

	//==========================================================
	//	NestedJoinCursor.closeStates

	/**	Closes the active states.
	*/
	final void closeStates() throws AdapterException
	{
		while (level >= 0) {
			states[level].close();
			level--;
		}
	}

	//==========================================================
	//	NestedJoinCursor.fetchNextMatch

	final boolean fetchNextMatch(Session context) throws AdapterException 
	{
		// Steps only the state at the current level, testing andExpr only at level 0; deeper
		// levels accept every row.
		IteratorState state = states[level];
		boolean hasRow;
		
		//	Move to the next row in this iterator
		if (!state.hasCurrent) {
			hasRow = state.moveFirst();
			// Set even when moveFirst finds nothing, so the next call uses moveNext.
			state.hasCurrent = true;
		} else {
			hasRow = state.moveNext();
		}
		
		while (hasRow) {
			//	Load the row
			state.load();

			if (level != 0 || andExpr == null || andExpr.evaluate(context)) {
				return true;
			}
					
			// move on to the next row
			hasRow = state.moveNext();

		}

		//	Finished
		return false;
	}
	
	//==========================================================
	//	NestedJoinCursor.copyRowValues

	/**	Copies the values of a row and its joined rows into the values array.
	*/
	private final void copyRowValues(QueryBlock query, ResultRow row, int offset) 
	throws AdapterException 
	{
		//	Copy this cursors values to the result values array
		int nCols = query.getColumnCount();
		// Layout is the block's own columns, then each child's block in order. For example, 3 own
		// columns and a first child of total count 2 put that child at offset+3 and the next one
		// at offset+5.
		for (int i=0; i<nCols; i++) {
			values[i+offset] = row.getValue(i);
		}

		//	Copy the joins values to the result values array
		offset += nCols;
		int nJoins = query.getChildCount();
		for (int i=0; i<nJoins; i++) {
			QueryGroup join = query.getChild(i);
			copyRowValues(join, row.getChildRow(i), offset);
			offset += join.getTotalCount();
		}
	}
	
	//==========================================================
	//	Cursor.getExpression

	final SqlField getExpression(int nIndex)
	{
		return query.getField(nIndex);
	}
	
	//==========================================================
	//	Cursor.collectRefs

	final void collectRefs(ArrayList<ColumnRef> list)
	{
	}
	
	//==========================================================
	//	Cursor.getTable
	
	final TableMeta getTable()
	{
		return null;
	}
	
	//==========================================================
	//	Cursor.getValue
	
	final Object getValue(int nIndex) throws AdapterException
	{
		return values[nIndex];
	}
	
	//==========================================================
	//	Cursor.isDeferred
	
	final boolean isDeferred()
	{
		return false;
	}

	//==========================================================
	//	NestedJoinCursor.canEvaluate

	/**	Can the specified adapter execute the query.
		@return Whether the adapter supports the query
	*/
	final boolean canEvaluate(Session context) 
	throws AdapterException
	{
		AbstractAdapter adapter = context.getAdapter(query.getMetadata());
		return adapter.canExecute(query);
	}

	//==========================================================
	//	NestedJoinCursor.prepare

	/**	Creates result sets from the distinct queries.
		@param context The execution context
		@param parent The parent cursor
	*/
	final void prepare(Session context, SqlOptions parent) 
	throws AdapterException
	{
		//	Is this the first time called?
		if (!initialized)
		{
			//	Allocate an array for the joined table values
			int nValues = query.getAllColumnCount();

			//	Allocate the iterator states
			int nCursors = 1 + query.getSubqueryCount();
			// One state for the base query plus one per join, in join order.
			states = new IteratorState[nCursors];

			//	Create iterators for this query and each join
			int nOffset = 0;
			for (int i=0; i<nCursors; i++)
			{
				//	Select an iterator 
				IteratorState state;
				if (i == 0) {
					state = new DirectIterator(query, 0);
					// Joins start after the base query's total count, and each join adds its full
					// column count. For example, total 4 with a first join of 3 gives offsets 4
					// and 7.
					nOffset = query.getTotalCount();
				} else {
					QueryDefinition join = query.getSubquery(i-1);
					// The first join and any forced join read directly; later joins are buffered
					// so they can be replayed for each outer row.
					if (i == 1 || forceDirect) {
						state = new DirectIterator(join, nOffset);
					} else {
						state = new BufferedIterator(join, nOffset);
					}
					nOffset += join.getAllColumnCount();
				}

				//	Add the iterator
				states[i] = state;
			}

			//	Allocate an array for the joined table values
			values = new Object[nValues];

			//	Flag the query initialized
			initialized = true;
		}

		//	The cursor is live
		exhausted = false;

		//	Execute the query
		AbstractAdapter adapter = context.getAdapter(query.getMetadata());
		QueryDefinition toExec;
		if (pendingFilters != null) {
			// The filters go onto a clone, so the stored query is unchanged.
			toExec = query.clone();
			for (int i=0; i<pendingFilters.size(); i++) {
				toExec.addFilter(pendingFilters.get(i));
			}
			// Cleared but not nulled, so the retry test below still sees a non-null list.
			pendingFilters.clear();
		} else {
			toExec = query;
		}
		ResultCursor results;
		try {
			results = adapter.executeQuery(toExec, 0, false);
		} catch (AdapterException e) {
			// On this error code, if filters were ever added, the base query runs again without
			// them.
			if (e.getCode() == -534
			&& pendingFilters != null) {
				//	Retry the query without the pending filters
				results = adapter.executeQuery(query, 0, false);
			} else {
				throw e;
			}
		}

		//	Save the result object
		for (int i=0; i<states.length; i++) {
			IteratorState state = states[i];
			if (i==0) {
				state.resultSet = results;
			} else {
				// Nested result i-1 pairs with join i-1, matching the order the states were built
				// in.
				state.resultSet = results.getNestedCursor(i-1);
			}
			// Each state starts over with moveFirst after the query is re-executed.
			state.hasCurrent = false;
		}
	}

	final void setBatchSize(int n)
	{
	}
	
	//==========================================================
	//	Cursor.isDone
	
	final boolean isDone(Session context) throws AdapterException
	{
		return false;
	}
	
	//==========================================================
	//	Cursor.attachConditions
	
	final void attachConditions(Expression[] exprs, Expression sticky) throws AdapterException
	{
	}
	
	final void bindCondition(Session context, Expression expr) throws AdapterException
	{
	
	}
	
	//==========================================================
	//	Cursor.indexOfColumn

	final int indexOfColumn(String table, String schema, String column)
	{
		return query.findColumnIndex(table, schema, column);
	}
	
	//==========================================================
	//	Cursor.linkTo

	/**	Bind the values stored in the specified cursor to the embedded expressions.
	*/
	final void linkTo(SqlOptions cursor)
	{
		if (andExpr != null) andExpr.linkTo(cursor);
		if (joinExpr != null) joinExpr.linkTo(cursor);
	}

	final SchemaInfo.Column findColumn(String table, String schema)
	{
		TableCursor c = query.findContext(table, schema);
		if (c != null) {
			return c.tableRef.column;
		}
		return null;
	}
	
	final int getColumnCount()
	{
		return query.getAllColumnCount();
	}

	final boolean isBlocking()
	{
		return false;
	}

	final Expression takeJoinExpr()
	{
		Expression expr = joinExpr;
		// Hands the join condition to the caller and drops it here, so it is not evaluated twice.
		joinExpr = null;
		return expr;
	}

	//==========================================================
	//	NestedJoinCursor.extractAndCondition

	final Expression extractAndCondition()
	{
		Expression expr = null;
		if (andExpr != null)
		{
			expr = flattenCondition(andExpr);
		}
		return expr;
	}

	//==========================================================
	//	NestedJoinCursor.flattenCondition

	static Expression flattenCondition(Expression expr)
	{
		// Rebuilds an AND tree from its shared leaves. Shared leaves are copied and detached, and
		// other leaves yield null.
		int op = expr.getOpcode();
		Expression left = expr.getLeft();
		Expression right = expr.getRight();
		//	AND combines both sides with and()
		if (op == Expression.AND) {
			Expression testLeft = flattenCondition(left);
			Expression testRight = flattenCondition(right);
			return Expression.and(testLeft, testRight);
		} else if (expr.shared) {
			Expression testExpr = new Expression(expr);
			expr.detach();
			return testExpr;
		}
		return null;
	}
	
	//==========================================================
	//	Cursor.gatherJoins

	final void gatherJoins(Session context, ArrayList<SqlRowSource> joins, int pass) 
	{
		if (joinExpr != null) {
			joinExpr.collectJoins(context, joins, this, pass);
		}
	}

	//==========================================================
	//	NestedJoinCursor.estimateSelectivity

	final void estimateSelectivity(ArrayList<SqlRowSource> joins)
	throws AdapterException
	{
		// Selectivity is the fraction of join entries that collectRefs and load removed from the
		// list. For example, 4 joins leaving 1 gives 0.75.
		int nJoins = 0;
		if (joins != null) {
			nJoins = joins.size();
			query.collectRefs(joins);
			query.load(joins);
		}

		query.finish();

		if (nJoins == 0) {
			// No joins to test, so the cursor is rated fully selective.
			selectivity = 1.0F;
		} else {
			selectivity = (float)(nJoins - joins.size()) / nJoins;
			int est = query.getEstimate();
			if (query.getSubqueryCount() > 0) {
				// Joined queries are scaled down by the size estimate: 0 gives x0.2, under 100
				// gives x0.7, otherwise x0.9. For example, 0.75 with an estimate of 0 gives 0.15.
				if (est == 0) {
					selectivity *= 0.2F;
				} else if (est < 100) {
					selectivity *= 0.7F;
				} else {
					selectivity *= 0.9F;
				}
			}
		}
	}

	//==========================================================
	//	Cursor.collectTables

	final ArrayList<TableCursor> collectTables()
	throws AdapterException
	{
		// Gathers the member tables and folds their conditions into andExpr and joinExpr, both
		// linked to this cursor.
		ArrayList<TableCursor> children = new ArrayList<TableCursor>();
		query.collectContexts(children);

		int ntables = children.size();
		for (int i=0; i<ntables; i++) {
			TableCursor table = children.get(i);
			// Every member table's condition is ANDed into one local filter, but for the ON
			// condition of a table outer joined into the query, which the query applies.
			if (!table.outerJoin || table == query.getContext())
				andExpr = Expression.and(andExpr, table.andCondition);
		}
		if (andExpr != null) andExpr.linkTo(this);

		for (int i=0; i<ntables; i++) {
			TableCursor table = children.get(i);
			Expression e = table.joinCondition;
			// The ON condition of a table outer joined into the query is the relationship the
			// query follows; a test here would drop the null padded rows.
			if (table.outerJoin && table != query.getContext()) {
				e = null;
			}
			if (e != null) {
				// Linked before copying, so the copy combined into joinExpr reads from this
				// cursor.
				e.linkTo(this);
				e = e.copy();
			}
			joinExpr = Expression.and(joinExpr, e);
		}

		return children;
	}
	
	//==========================================================
	//	Cursor.isJoin
	
	final boolean isJoin()
	{
		return true;
	}
	
	//==========================================================
	//	Cursor.hasColumn
	
	final boolean hasColumn(int nIndex)
	{
		return query.isEditable(nIndex);
	}
	
	//==========================================================
	//	Cursor.addFilter

	final void addFilter(QueryFilter filter)
	{
		// Created on first use; prepare tests for null to decide whether to clone the query.
		if (pendingFilters == null) {
			pendingFilters = new ArrayList<QueryFilter>();
		}
		pendingFilters.add(filter);
	}
}
