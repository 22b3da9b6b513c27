package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.MapOptions;

/**
 * Map options of a Salesforce context. Query mode 1 qualifies every query and turns caching off;
 * mode 0 is the regular one.
 */
public class SforceOptions extends MapOptions
{
	int queryMode;

	public SforceOptions()
	{
	}

	final int getQueryMode()
	{
		return queryMode;
	}
}
