package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.adapter.query.QueryGroup;
import com.obvivio.cloud.error.AdapterException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements a specialized caching strategy based on an immediate join query.
 *
 */
class RowCache extends CacheStrategy
{
	private NestedJoinCursor query;
	HashMap<TableCursor, int[]> columnIndexes;
	ArrayList<TableCursor> entries;

	RowCache(CacheDefinition definition, NestedJoinCursor query)
	{
		super(definition);
		this.columnIndexes = new HashMap<TableCursor, int[]>();
		this.entries = new ArrayList<TableCursor>();

		this.query = query;

		// Examine the query to determine the table cursors,
		// and to make note of the column indexes that are needed.
		query.query.collectContexts(entries);

		for (int i = 0; i < entries.size(); i++) {
			TableCursor entry = entries.get(i);
			// Each cursor gets an array that maps table column j to the position of that column in
			// the join query.
			int cols = entry.tableRef.columnCount;
			int[] index = new int[cols];

			for (int j = 0; j < cols; j++) {
				SqlField column =
					entry.tableRef.getColumn(j);
				index[j] =
					query.indexOfColumn(null, entry.getTableName(), column.columnName.name);
			}

			columnIndexes.put(entry, index);
		}
	}

	// CacheStrategy Overrides

	/**
	 * Loads query results into the tables of this cache.
	 *
	 * @param session   the session for this operation.
	 * @param activity   noop.
	 * @param originator   noop.
	 *
	 * @throws AdapterException   if the load operation fails.
	 */
	@Override
	final void doRefresh(Session session, int activity, int originator)
				throws AdapterException
	{
		for (int i = 0; i < entries.size(); i++) {
			TableCursor entry = entries.get(i);

			// Every cached table is emptied first, so rows from the previous load do not survive.
			entry.tableRef.clear(session);
		}

		// Open the query on itself, reset it, load all rows, then close it.
		query.open(session, query);
		query.reset();

		try {
			loadRows(session, query.query);
		} finally {
			query.closeStates();
		}

		// READY is set only after the whole load. An exception leaves the previous mode.
		state.mode = CacheStrategy.STATE_READY;
	}

	/**
	 * Loads the rows of the given query level and of its children.
	 *
	 * @param session   the session for this operation.
	 * @param query   the query level to load.
	 *
	 * @throws AdapterException   if the load operation fails.
	 */

	private final void loadRows(Session session, QueryDefinition query)
				throws AdapterException
	{
		TableCursor cursor = query.getContext();
		SqlTable table = cursor.tableRef;
		int[] index = columnIndexes.get(cursor);

		// Each match inserts a row for this level, then loads every child at query level i + 1.
		// The level goes back to 0 afterwards.
		while (this.query.fetchNextMatch(session)) {
			Object[] row = new Object[index.length];

			for (int j = 0; j < index.length; j++) {
				row[j] = this.query.getValue(index[j]);
			}

			table.insert(session, table.newRow(row));

			int count = query.getSubqueryCount();

			if (count > 0) {
				for (int i = 0; i < count; i++) {
					QueryDefinition child = query.getSubquery(i);

					this.query.setLevel(i + 1);
					loadRows(session, child);
				}

				this.query.setLevel(0);
			}

			for (int i = 0; i < query.getChildCount(); i++) {
				this.loadLeafRow(session, query.getChild(i));
			}
		}
	}

	/**
	 * Inserts the current row of a group unless its first column is already in the table.
	 */
	private final void loadLeafRow(Session session, QueryGroup query)
				throws AdapterException
	{
		TableCursor cursor = query.getContext();
		SqlTable table = cursor.tableRef;
		int[] index = columnIndexes.get(cursor);
		Object[] row = new Object[index.length];

		for (int j = 0; j < index.length; j++) {
			row[j] = this.query.getValue(index[j]);
		}

		// A group row whose first column is already in the table's index is skipped, together with
		// its subgroups, and so is the null padded row of a missing parent.
		if (row[0] != null && !table.getIndex().find(session, row[0], TreeIndex.OP_EQUAL)
				.hasNext()) {
			table.insert(session, table.newRow(row));

			for (int i = 0; i < query.getChildCount(); i++) {
				loadLeafRow(session, query.getChild(i));
			}
		}
	}
}
