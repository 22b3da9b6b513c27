package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;

/**
 *	Provides abstract cache methods to be extended by child classes
 *
 * Subclasses are responsible for providing concrete caching
 * implementations.
 *
 */
public abstract class CacheStrategy
{
	static String revision = "$Revision: #2 $";

	/**
	 * Shared instance with a null definition. Every base method that reads definition needs an
	 * override in NoCache.
	 */
	static final CacheStrategy NO_CACHE =
		new NoCache();

	/**
	 * The mode number is written into the SET TABLE CACHE text, so renumbering these values
	 * changes the statements produced.
	 */
	static final int STATE_EMPTY      = 0;
	static final int STATE_READY      = 1;
	static final int STATE_LOADED     = 2;
	static final int STATE_REFRESHING = 3;
	static final int STATE_STALE      = 4;

	final CacheDefinition definition;
	protected CacheState state;

	CacheStrategy(CacheDefinition definition)
	{
		this.definition = definition;
	}

	boolean isEnabled()
	{
		return definition.enabled;
	}

	boolean prepareForUse()
	{
		// Only READY is demoted to STALE; other modes are kept. The return value is the enabled
		// flag alone.
		if (state != null && state.mode == STATE_READY)
			state.mode = STATE_STALE;

		return definition.enabled;
	}

	/**
	 * Retrieves the internal {@link CacheDefinition} instance.
	 *
	 * @return the internal {@link CacheDefinition} instance.
	 *
	 */
	public CacheDefinition getDefinition()
	{
		return definition;
	}

	/**
	 * Determines whether a SET TABLE CACHE statement should be produced.
	 *
	 * @return true if the cache state is worth recording.
	 */
	private final boolean needsCacheSet()
	{
		if (definition == null || state == null)
			return false;

		// Effective persist mode TEMPORARY suppresses the statement.
		if (definition.getEffectivePersistMode() == CacheDefinition.PERSIST_TEMPORARY)
			return false;

		// The statement is produced only when the state differs from a fresh CacheState, which has
		// zero times and EMPTY mode.
		return (state.refreshTime != 0
						|| state.serverTime != 0
						|| state.mode != STATE_EMPTY);
	}

	/**
	 * Retrieves the internal {@link #state} instance.
	 *
	 * @return the internal {@link #state} instance.
	 */
	CacheState getState()
	{
		return state;
	}

	/**
	 * Sets the internal {@link #state} instance.
	 *
	 * @param state the new {@link #state} instance for the table cache.
	 */
	final void setState(CacheState state)
	{
		this.state = state;
	}

	boolean matchesOwner(SqlNode cursor)
	{
		// The cursor must be an SqlTable, or the cast throws ClassCastException.
		SqlTable table = (SqlTable) cursor;

		return (table.sourceTable == definition.table);
	}

	String buildCreateStatement(SqlNode cursor)
	{
		SqlTable table = (SqlTable) cursor;

		return (table.sourceTable == definition.table)
		? definition.buildCreateStatement(cursor.getIdentifier().name)
		: null;
	}

	String buildSetCacheStatement(SqlNode cursor)
	{
		if (!needsCacheSet()) {
			return null;
		}

		StringBuilder buf = new StringBuilder(128);

		buf.append("SET").append(' ')
			.append("TABLE").append(' ').append(cursor.getIdentifier().name)
			.append(' ').append("CACHE").append(' ');

		// Zero is written as NULL, so a real zero time is not kept. Example: mode READY
		// with neither time gives "SET TABLE T CACHE NULL NULL 1".
		if (state.refreshTime == 0) {
			buf.append("NULL ");
		}
		else {
			buf.append("'").append(ValueFormat.format(state.refreshTime)).append("' ");
		}

		if (state.serverTime == 0) {
			buf.append("NULL ");
		}
		else {
			buf.append("'").append(ValueFormat.format(state.serverTime)).append("' ");
		}

		buf.append(state.mode);

		return buf.toString();
	}

	//======================================================================
	// Methods
	//======================================================================

	/**
	 * Ensures that the cache data is refreshed from the originating data source into the corresponding table instance.
	 *
	 * @param session   the session for this operation.
	 * @param activity   what caused the refresh.
	 * @param originator   passed on to the refresh.
	 *
	 * @throws AdapterException   if the cache refresh fails.
	 */
	void refresh(Session session, int activity, int originator) throws AdapterException
	{
		// A disabled cache never creates a state.
		if (!definition.enabled)
			return;

		if (state == null) {
			state = new CacheState();
		}

		boolean allow = false;

		// Activity 1 goes on only when the initial check is ONFIRSTCONNECT. Activity 0 always goes on. Any
		// other activity leaves allow false, which skips the interval test below and refreshes
		// unconditionally.
		switch (activity) {
			case 1: {
				if (definition.getEffectiveInitialCheck() != CacheDefinition.INITIAL_CHECK_ON_FIRST_CONNECT)
					return;

				allow = true;

				break;
			}
			case 0: {
				allow = true;

				break;
			}
		}

		if (state.mode == STATE_STALE
			&& session.getAdapter(definition.table).getDriver().getLevel() == 1)
			allow = false;

		if (allow && (state.mode == STATE_READY || state.mode == STATE_STALE)) {
			// When allowed, an interval of 0 means a ready or stale cache is never refreshed.
			// Example: interval 60000 with the last refresh 45000 ms ago also returns.
			long interval = definition.getRefreshIntervalMillis();

			if (interval == 0)
				return;

			long last = System.currentTimeMillis() - state.refreshTime;

			if (last < interval)
				return;
		}

		// held for the duration of the refresh
		Object memento = session.locks.acquire(
			definition.getEffectiveCallLimit(), 1);

		try {
			doRefresh(session, activity, originator);
		}
		catch (final AdapterException error) {
			//-- check the error for any indication that we shouldn't continue trying this
			if (error.getCode() == 88
				&& state.mode != STATE_LOADED) {
				definition.enabled = false;

				session.logger.finer("CACHE REFRESH FAILED - DISABLING CACHE ON "
												 + definition.table.getName());
			}

			throw error;
		}
		finally {
			session.locks.release(memento);
		}

		// refreshTime is set only after a successful refresh.
		state.refreshTime = System.currentTimeMillis();
	}

	/**
	 * Refreshes the cache data from the originating data source into the table instance.
	 *
	 * @param session   the session for this operation.
	 * @param activity   what caused the refresh.
	 * @param originator   passed on by {@link #refresh}.
	 *
	 * @throws AdapterException   if the refresh fails.
	 */
	abstract void doRefresh(Session session, int activity, int originator)
				throws AdapterException;

	/**
	 * Holds the state and settings for a cache instance.
	 *
	 */
	static class CacheState
	{
		/** The server time the last load started at; later refreshes read the rows changed since. */
		long serverTime;

		long refreshTime;

		int mode = CacheStrategy.STATE_EMPTY;
	}

}
