package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.query.RowFilter;
import com.obvivio.cloud.error.AdapterException;

import java.util.logging.Level;

/**
 * Implements a caching strategy that loads a cache table from its
 * source through a table cursor.
 *
 */
class CacheRefresh extends CacheStrategy
{
	private TableCursor target;

	CacheRefresh(CacheDefinition definition, TableCursor target)
	{
		super(definition);

		this.target = target;
	}

	// CacheStrategy overrides

	/**
	 * Refreshes the cache data from the originating data source into the table instance.
	 *
	 * @param session   the session for this operation.
	 * @param activity   what caused the refresh.
	 * @param originator   passed to the adapter to choose the refresh mode.
	 *
	 * @throws AdapterException   if the refresh fails.
	 */
	@Override
	final void doRefresh(Session session, int activity, int originator)
				throws AdapterException
	{
		boolean tracing = session.logger.isLoggable(Level.FINER);

		// EMPTY, LOADED and REFRESHING always lead to a full load. Only READY and STALE ask the
		// adapter for a mode.
		if (state.mode == CacheStrategy.STATE_READY
				|| state.mode == CacheStrategy.STATE_STALE) {
			int mode = session.getAdapter(definition.table)
							.getCacheMode(originator,
								definition);

			if (tracing) {
				String reason = "explicit from command";
				switch (activity) {
					case 1 :
						reason = "implicit from connect";
						break;
					case 0 :
						reason = "implicit from first use";
						break;
				}

				session.logger.finer("CACHEREFRESH(" + definition.table.getName()
												 + ") CAUSE: " + reason
												 + " MODE: " + mode);
			}

			switch (mode) {
				case CacheDefinition.REFRESH_MODE_FULL :
					fullRefresh(session);
					break;
				case CacheDefinition.REFRESH_MODE_APPEND :
					appendRefresh(session);
					break;
				case CacheDefinition.REFRESH_MODE_INCREMENTAL :
					incrementalRefresh(session);
					break;
				default :
					// Any mode other than 2, 3 or 4 uses refreshAndCapture.
					refreshAndCapture(session);
					break;
			}
		} else {
			if (tracing) {
				session.logger.finer("CACHEINIT("
												 + definition.table.getName()
												 + ")");
			}

			fullRefresh(session);
		}
	}

	private final void fullRefresh(Session session)
				throws AdapterException
	{
		AbstractAdapter adapter = session.getAdapter(definition.table);
		boolean incremental = false;
		RefreshOptions options = new RefreshOptions();

		// A load is in progress: continue it and stop at the first
		// row that is already in the table.
		if (state.mode == CacheStrategy.STATE_LOADED &&
				state.serverTime != 0) {
			incremental = true;
			state.mode = CacheStrategy.STATE_REFRESHING;
			options.stopOnFirstRow = true;
		} else {
			// The server time is read before clearing. If the load then fails, the mode stays
			// LOADED with this time.
			long serverTime = adapter.getServerTime();

			// Clear the cached rows before a full load.
			state.mode = CacheStrategy.STATE_EMPTY;
			target.tableRef.clear(session);

			state.serverTime = serverTime;
			state.mode = CacheStrategy.STATE_LOADED;
		}

		options.rowFilter =
			new RowFilter(
				definition.table.getColumn(0), incremental);
		runRefresh(session, options);
	}

	private final void incrementalRefresh(Session session)
				throws AdapterException
	{
		long serverTime =
			session.getAdapter(definition.table).getServerTime();
		TableCursor cursor = target;

		// Rows removed at the source since the recorded time are removed here, rows changed since
		// then are read again, and the time becomes the one read before the load.
		cursor.tableRef.truncate(session, cursor.queryBuilder.getCondition(), state.serverTime);

		// Reload the rows changed since the recorded time.
		RefreshOptions options = new RefreshOptions();
		options.since = state.serverTime;

		runRefresh(session, options);

		// The time was taken before the load; rows changed while it ran are read on the next
		// refresh.
		state.serverTime = serverTime;
	}

	private final void appendRefresh(Session session)
				throws AdapterException
	{
		long serverTime =
			session.getAdapter(definition.table).getServerTime();
		RefreshOptions options = new RefreshOptions();
		options.resetBeforeLoad = true;
		options.ignoreFilter = true;
		options.since = state.serverTime;

		runRefresh(session, options);

		state.serverTime = serverTime;
	}

	private final void refreshAndCapture(Session session)
				throws AdapterException
	{
		// Reset the table's captured time; the load may set it.
		target.tableRef.capturedTime = 0;

		RefreshOptions options = new RefreshOptions();
		options.resetBeforeLoad = true;
		options.resetAfterLoad = true;
		options.ignoreFilter = true;
		options.since = state.serverTime;

		runRefresh(session, options);

		// Keep the captured time if the load set one.
		if (target.tableRef.capturedTime != 0) {
			state.serverTime = target.tableRef.capturedTime;
		}
	}

	/**
	 * A simple internal container to hold cache refresh options.
	 *
	 */
	private static class RefreshOptions
	{
		boolean resetBeforeLoad;
		boolean resetAfterLoad;
		boolean ignoreFilter;
		boolean stopOnFirstRow;
		long since;
		RowFilter rowFilter;
	}

	private final void runRefresh(Session session, RefreshOptions options)
				throws AdapterException
	{
		// Initialize the target cursor with the desired scrolling options...
		target.queryBuilder.resetBeforeLoad = options.resetBeforeLoad;
		target.queryBuilder.resetAfterLoad = options.resetAfterLoad;
		target.ignoreFilter = options.ignoreFilter;
		target.modifiedSince = options.since;
		target.queryBuilder.setFilter(options.rowFilter);
		target.open(session, target);

		SqlTable table =
			target.tableRef;
		// An empty source inserts nothing but still ends READY.
		boolean pathExists = target.start(session);

		while (pathExists) {
			Object[] row = new Object[table.columnCount];

			for (int j = 0; j < row.length; j++) {
				row[j] = target.getValue(j);
			}

			// When stopping at the first known row, look the first column up
			// in the table's index and stop once it is found.
			boolean isDupe = false;

			if (options.stopOnFirstRow) {
				isDupe = table.getIndex().find(session, row[0],
											 TreeIndex.OP_EQUAL)
										 .hasNext();
			}

			if (!isDupe) {
				table.insert(session, table.newRow(row));
			} else {
				// Rows after the first duplicate are not loaded.
				break;
			}

			pathExists = target.advance(session);
		}

		// Mark the cache as ready.
		state.mode = CacheStrategy.STATE_READY;
	}
}
