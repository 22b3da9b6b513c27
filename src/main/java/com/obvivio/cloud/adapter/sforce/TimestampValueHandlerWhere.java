package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.query.QueryCondition;
import com.obvivio.cloud.error.AdapterException;

/**
 * Builds the SOQL text of a query condition (a WHERE clause without the keyword).
 */
class TimestampValueHandlerWhere
{
	static String revision = "$Revision: #1 $";

	private final SforceAdapter adapter;

	private final StringBuilder buffer = new StringBuilder();

	TimestampValueHandlerWhere(SforceAdapter adapter)
	{
		this.adapter = adapter;
	}

	final void reset()
	{
		buffer.setLength(0);
	}

	final String build(QueryCondition condition) throws AdapterException
	{
		throw new AdapterException("WHERE conditions in SOQL come with issue 5", "HYC00", 0);
	}
}
