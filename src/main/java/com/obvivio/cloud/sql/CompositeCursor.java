package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.SchemaInfo;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

//#########################################################################
//#	CLASS		CompositeCursor
//#	
//#	A cursor for a nested loop join
//#########################################################################

public class CompositeCursor extends SqlOptions 
{
	static	String	revision = "$Revision: #1 $";

	//==========================================================
	//	Variables

	/**	The embedded cursors
	*/
	private SqlOptions[] children;
	/**
	 * True while a child is positioned on a row, so the next pass calls next() instead of
	 * restart().
	 */
	private boolean[] childHasCurrent;
	/**
	 * True while a child stands on its null-padded row, so it is unwound before the next row.
	 */
	private boolean[] childNullPadded;
	private int childCount;

	/**	The active state (the level of the state stack active)
	*/
	private int current;

	//==========================================================
	//	CompositeCursor.<init>

	/**	Constructs a CompositeCursor for the specified cursors.
		@param children The embedded cursor array
	*/
	CompositeCursor(SqlOptions[] children) 
	{
		setChildren(children);
	}

	/**	Set or reset the childer to this cursor
	*/
	private final void setChildren(SqlOptions[] children) {
		this.children = children;
		this.childCount = children.length;
		this.childHasCurrent = new boolean[childCount];
		this.childNullPadded = new boolean[childCount];
	}

	//==========================================================
	//	Cursor.isDeferred

	final boolean isDeferred()
	{
		return false;
	}

	//==========================================================
	//	CompositeCursor.restart

	/**	Moves to first row in result set.
	*/
	final boolean restart(Session context) throws AdapterException
	{
		// Every child starts over with restart() on the first pass.
		current = 0;
		Arrays.fill(childHasCurrent, false);
		Arrays.fill(childNullPadded, false);
		return next(context);
	}

	//==========================================================
	//	CompositeCursor.next

	/**	Loads the next row of data.
	*/
	final boolean next(Session context) throws AdapterException 
	{
		// Same stack-of-nested-loops scheme as advanceStates in NestedJoinCursor, with children as
		// the levels.
		while (current >= 0) 
		{
			//	Move to the next row in this iterator
			SqlOptions child = children[current];
			boolean hasRow, hasNulls;
			if (!childHasCurrent[current]) {
				hasRow = child.restart(context);
				// Padding also requires the child to be non-sticky and isDone to report true.
				childNullPadded[current] = hasNulls = child.outerJoin && !hasRow && !childNullPadded[current] && !child.sticky && child.isDone(context);
				childHasCurrent[current] = hasRow;
			} else {
				hasRow = child.next(context);
				// This branch runs only when childHasCurrent is true, so hasNulls is always false here.
				childNullPadded[current] = hasNulls = child.outerJoin && !hasRow && !childHasCurrent[current] && !childNullPadded[current] && !child.sticky && child.isDone(context);
				childHasCurrent[current] = hasRow;
			}

			//	Have a new row?
			if (hasRow || hasNulls) {

				//	Are there more levels left?
				if (current < childCount-1) {
					current++;
					continue;
				}
				
				//	Unwind nulls
				while (current >= 0 && childNullPadded[current]) {
					// Clears the padded flag and pops in one step, stopping at the first child
					// that is not padded.
					childNullPadded[current--] = false;
				}

				//	Have a row
				return true;
			}

			//	Pop this loop
			current--;
		}

		//	Done
		return false;
	}

	//==========================================================
	//	Cursor.getExpression

	final SqlField getExpression(int nIndex)
	{
		return null;
	}

	//==========================================================
	//	Cursor.findColumn
	//	Search the children for a reference to colname

	final SchemaInfo.Column findColumn(String table, String colnam)
	{
		for (int i=0; i<children.length; i++) {
			SchemaInfo.Column c = children[i].findColumn(table, colnam);
			if (c != null) {
				return c;
			}
		}
		return null;
	}
	
	//==========================================================
	//	CompositeCursor.getValue

	final Object getValue(int nIndex) throws AdapterException
	{
		return null;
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
	//	CompositeCursor.describe

	/**	A debugging method to describe the cursor and its children.
		@return The description
	*/
	final String describe(Session context)
	{
		StringBuilder s = new StringBuilder();
		s.append(super.toString()).append('\n');
		s.append("isOuterJoin=[").append(super.outerJoin).append("]\n");
		int n = children.length;
		for (int i=0; i<n; i++) {
			s.append("child=[").append(children[i].describe(context)).append("]\n");
		}
		return s.toString();
	}

	//==========================================================
	//	Cursor.skip

	final void skip(Session context, int limit) throws AdapterException
	{
		int nChildren = children.length;
		for (int i=0; i<nChildren; i++) {
			children[i].skip(context, limit);
		}
	}

	//==========================================================
	//	Cursor.close

	/**	Closes the cursor.
	*/
	final void close()
	{
		int nChildren = children.length;
		for (int i=0; i<nChildren; i++) {
			children[i].close();
		}
	}

	//==========================================================
	//	CompositeCursor.collectRefs

	final void collectRefs(ArrayList<ColumnRef> list)
	{
		int nChildren = children.length;
		for (int i=0; i<nChildren; i++) {
			children[i].collectRefs(list);
		}
	}

	//==========================================================
	//	Cursor.getTable

	/**	Gets the schema used to create the cursor.
		@return The table
	*/
	final TableMeta getTable()
	{
		// Only valid for a single-child composite.
		ErrorCodes.check(children.length == 1, "expecting only 1 table");
		return children[0].getTable();
	}

	//==========================================================
	//	CompositeCursor.restructureJoins

	final void restructureJoins(Session context) throws AdapterException
	{
		//	Process all the join expressions to see if 2 adjacent tables can be merged
		ArrayList<SqlRowSource> joins = new ArrayList<SqlRowSource>();
		// Merges joined tables into NestedJoinCursors until no join is left or no candidate can be
		// evaluated.
		collectJoins(context, joins, 1);
		
		boolean rebuilt = true;
		while (joins.size() > 0 && rebuilt) 
		{
			rebuilt = false;
			NestedJoinCursor base = pickBestJoin(context, joins);
			if (base != null) {
				rebuilt = true;
				
				//	Create a list of the tables in the join
				ArrayList<TableCursor> joinedTables = base.collectTables();

				//	Remove the tables in the join
				int nCount = 0;
				// Children absorbed into base become null slots; the rest are relinked to read
				// from base.
				for (int i=0; i<children.length; i++) {
					if (joinedTables.indexOf(children[i]) != -1) {
						children[i] = null;
					} else {
						children[i].linkTo(base);
						nCount++;
					}
				}

				// Holds the surviving children plus one slot for base.
				SqlOptions[] newChildren = new SqlOptions[1+nCount];

				//	Create an array for all processed joins for the new composite
				joins.clear();
				// Pass 2 gathers base's joins, used below to decide where base may go.
				base.gatherJoins(context, joins, 2);
				
				int nIndex = 0;
				boolean hasBase = false;
				for (int i=0; i<children.length; i++) {

					//	Skip removed children (due to join)
					if (children[i] == null) {
						// Base takes the first removed slot only if every right cursor of its
						// joins is already placed before it.
						if (!hasBase) {

							//	Are all the nodes for the join part of this composite
							boolean canInsert = true;
							for (int j=0; j < joins.size() && canInsert; j++)
							{
								canInsert = indexOfChild(newChildren, joins.get(j).rightCursor) != -1;
							}

							//	Insert the base cursor
							if (canInsert) {
								newChildren[nIndex++] = base;
								hasBase = true;
							}
						}
						continue;
					}
					
					//	Copy the child over
					newChildren[nIndex++] = children[i];
				}
				// If no earlier slot qualified, base goes last.
				if (!hasBase) newChildren[nIndex] = base;
				
        		setChildren(newChildren);
				// Recollects joins from the new child list for the next round.
				this.collectJoins(context, joins, 1);
			}
		}
		
		//	Wrap the deferred children with JoinCursor objects
		for (int i=0; i<children.length; i++) {
			SqlOptions child = children[i];
			// Each remaining deferred table is wrapped alone; estimateSelectivity(null) sets its
			// selectivity to 1.0.
			if (child.isDeferred()) {
				NestedJoinCursor base = new NestedJoinCursor((TableCursor)child);
				base.estimateSelectivity(null);
				base.collectTables();
				children[i] = base;
				linkTo(base);
			}
		}

		//	Wrap the embedded children in a outer join cursor, if required
		if (children.length > 1) {
			// With two or more children, each non-blocking child is wrapped in an OuterJoinCursor;
			// only the second of exactly two is set outer-first.
			for (int i=0; i<children.length; i++) {
				SqlOptions child = children[i];
				if (child.isBlocking()) {
					continue;
				}
				OuterJoinCursor ojc = new OuterJoinCursor(child);
				ojc.setOuterFirst(context, children.length == 2 && i == 1);
				children[i] = ojc;
				linkTo(ojc);
			}
		}
	}

	//==========================================================
	//	CompositeCursor.pickBestJoin
	//	Get all the tables
	//	Scan joins and attempting to build the best query

	/**	Locate and extract any joined query from the composite.
		@param context The execution context
		@param joins A list of all the join relationships
		@return A joined query, or null if none was found
	*/
	private final NestedJoinCursor pickBestJoin(
		Session context, 
		ArrayList<SqlRowSource> joins) 
	throws AdapterException
	{
		// Every table on either side of a join is tried as the base; the highest selectivity among
		// those the adapter supports wins.
		NestedJoinCursor ret = null;
		
		//	Get all the tables
		HashSet<TableCursor> tables = new HashSet<TableCursor>();
		for (int i=0; i<joins.size(); i++) {
			SqlRowSource row = joins.get(i);
			tables.add((TableCursor)row.leftCursor);
			tables.add((TableCursor)row.rightCursor);
		}

		//	Scan joins and attempting to build the best query
		for (Iterator<TableCursor> it=tables.iterator(); it.hasNext();) {
			// Each candidate gets its own copy because estimateSelectivity removes entries from
			// the list.
			ArrayList<SqlRowSource> candidateJoins = (ArrayList<SqlRowSource>)joins.clone();
			TableCursor baseTable = it.next();
			NestedJoinCursor test = new NestedJoinCursor(baseTable);
			test.estimateSelectivity(candidateJoins);
			// a base that takes in none of the joins merges nothing, and is no candidate
			if (test.selectivity > 0 && test.canEvaluate(context)) {
				// On equal selectivity the first one found is kept, which follows HashSet
				// iteration order.
				if (ret == null || test.selectivity > ret.selectivity) {
					ret = test;
				}
			}
		}

		return ret;
	}

	//==========================================================
	//	Cursor.indexOfChild

	/**	Find the index of the child within a list of children.
		@param children The child list
		@param cursor The child whose index is to located
		@return The index or -1 if not in list
	*/
	private static final int indexOfChild(SqlOptions[] children, SqlOptions cursor)
	{
		for (int i=0; i<children.length; i++) {
			if (children[i] == cursor) return i;
		}
		return -1;
	}

	//==========================================================
	//	Cursor.collectJoins

	/**	Gather all the joins within the cursor.
		@param joins A list of the joins to be extended
		@param pass The join collection pass passed to each child
	*/
	private final void collectJoins(Session context, ArrayList<SqlRowSource> joins, int pass)
	{
		joins.clear();
		for (int i=0; i<children.length; i++) {
			SqlOptions child = children[i];
			child.gatherJoins(context, joins, pass);
		}
	}

	//==========================================================
	//	CompositeCursor.simplify

	final SqlOptions simplify(Session context, ArrayList<SqlOptions> mergables) throws AdapterException
	{
		// Restructures only when there are two or more children and at least one is deferred. A
		// lone remaining child is returned in place of this cursor.
		SqlOptions ret = this;
		
		//	Get the number of local/blocking children
		int nLocal = 0, nBlocking = 0;
		for (int i=0; i<children.length; i++) {
			SqlOptions child = children[i];
			if (child.isDeferred())
				nLocal++;
			else
				nBlocking++;
		}


		//	Do we have more than one child and at least one local child?
		if (nLocal > 0 && children.length > 1) {
			restructureJoins(context);
			for (int i=0; i<children.length; i++) {
				SqlOptions child = children[i];
				if (child.isJoin()) {
					// Join children are reported to the caller as merge candidates.
					mergables.add(child);
				}
			}

			//	Is there only one child left?
			if (children.length == 1) {
				ret = children[0];
			}
		}

		return ret;
	}

	//==========================================================
	//	CompositeCursor.chooseHigherCost

	/**	Choose between two tables by cost; the second is chosen
		unless its cost is lower than the first's.
		@param first A table
		@param second A table
		@return The chosen table
	*/
	private static TableCursor chooseHigherCost(TableCursor first, TableCursor second)
	{
		// A null first always yields second. A tie in cost also picks second.
		if (first == null) return second;
		int nCost = first.getCost();
		if (second.getCost() >= nCost) {
			first = second;
		}
		return first;
	}

	//==========================================================
	//	Cursor.prepare

	/**	Prepares the child cursors for execution.
		@param context The execution context
		@param parent The parent cursor
	*/
	final void prepare(Session context, SqlOptions parent) throws AdapterException
	{
		int nChildren = children.length;
		for (int i=0; i<nChildren; i++) {
			SqlOptions child = children[i];
			child.prepare(context, parent);
		}
	}

	//==========================================================
	//	Cursor.reorderChildren

	final void reorderChildren()
	{
		//	Determine the ordering
		int nReorder = 0; 
		// Moves non-deferred children ahead of deferred ones while keeping their relative order.
		// For example, [L1,B1,L2,B2] becomes [B1,B2,L1,L2].
		boolean bLocal = false;
		for (int i=0; i<children.length; i++) {
			SqlOptions child = children[i];
			
			//	Never move the children of an outer join
			if (child.outerJoin) {
				// A single outer-join child anywhere leaves the whole order untouched.
				return;
			}
			
			//	Is any blocking table preceded by a local table?
			if (child.isDeferred()) {
				bLocal = true;
			} else {
				if (bLocal) {
					// Counts non-deferred children that follow a deferred one; zero means the
					// order is already correct.
					nReorder++;
				}
			}
		}
		
		//	Are any full table scans nested within a join?
		if (nReorder > 0) {
		
			//	Move the blocking tables to the front
			int nIndex = 0;
			SqlOptions[] ordered = new SqlOptions[children.length];
			for (int j=0; j<children.length; j++) {
				SqlOptions child = children[j];
				if (!child.isDeferred()) {
					ordered[nIndex++] = child;
				}
			}

			//	Append the local tables
			for (int j=0; j<children.length; j++) {
				SqlOptions child = children[j];
				if (child.isDeferred()) {
					ordered[nIndex++] = child;
				}
			}

			//	Copy the new order back into the children
			for (int j=0; j<children.length; j++) {
				children[j] = ordered[j];
			}
		}
	}

	//==========================================================
	//	Cursor.attachConditions
	
	final void attachConditions(Expression[] exprs, Expression sticky) throws AdapterException
	{
		int nChildren = children.length;
		for (int i=0; i<nChildren; i++) {
			SqlOptions child = children[i];
			child.attachConditions(exprs, sticky);
		}
	}
	
	final void bindCondition(Session context, Expression cond) throws AdapterException
	{
		int nChildren = children.length;
		for (int i=0; i<nChildren; i++) {
			SqlOptions child = children[i];
			child.bindCondition(context, cond);
		}
	}
	
	//==========================================================
	//	Cursor.indexOfColumn

	final int indexOfColumn(String table, String schema, String column)
	{
		// A composite exposes no columns of its own.
		return -1;
	}
	
	//==========================================================
	//	Cursor.linkTo

	/**	Bind the values stored in the specified cursor to the embedded expressions.
	*/
	final void linkTo(SqlOptions cursor)
	{
		int nChildren = children.length;
		for (int i=0; i<nChildren; i++) {
			SqlOptions child = children[i];
			child.linkTo(cursor);
		}
	}

	final int getColumnCount()
	{
		return 0;
	}

	final boolean isBlocking()
	{
		return false;
	}

	final Expression takeJoinExpr()
	{
		return null;
	}
	final void gatherJoins(Session context, ArrayList<SqlRowSource> joins, int pass)
	{
	
	}
	
	final boolean isJoin()
	{
		return false;
	}

	//==========================================================
	//	CompositeCursor.collectConditions

	final void collectConditions(SchemaInfo.Column column, String table, ArrayList<Expression> conditions) throws AdapterException
	{
		int nChildren = children.length;
		for (int i=0; i<nChildren; i++) {
			SqlOptions child = children[i];
			child.collectConditions(column, table, conditions);
		}
	}
}
