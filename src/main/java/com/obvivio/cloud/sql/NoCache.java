package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;

/**
 * Implements non-caching strategy.
 *
 */
class NoCache extends CacheStrategy
{
	NoCache()
	{
		// The definition is null; the overrides below keep the base methods from reading it.
		super(null);
	}

	// CacheStrategy Overrides

	/**
	 * Issues no operation.
	 *
	 * @param session   noop.
	 * @param activity   noop.
	 * @param originator   noop.
	 *
	 * @throws AdapterException   never.
	 */
	@Override
	final void refresh(Session session, int activity, int originator)
				throws AdapterException {}

	@Override
	final void doRefresh(Session session, int activity, int originator)
				throws AdapterException {}

	@Override
	final boolean isEnabled()
	{
		return false;
	}

	@Override
	final boolean prepareForUse()
	{
		return false;
	}

	/**
	 * Override to always return null!
	 *
	 * @return null.
	 */
	@Override
	final CacheStrategy.CacheState getState()
	{
		return null;
	}

	/**
	 * Override to always return null!
	 *
	 * @return null.
	 */
	@Override
	final String buildCreateStatement(SqlNode cursor)
	{
		return null;
	}

	/**
	 * Override to always return null!
	 *
	 * @return null.
	 */
	@Override
	final String buildSetCacheStatement(SqlNode cursor)
	{
		return null;
	}

	@Override
	final boolean matchesOwner(SqlNode cursor)
	{
		return false;
	}

}
