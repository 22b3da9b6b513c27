package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.error.AdapterException;

/**
 * The rows of a query whose single condition is a list of key values (IN), read by the keys.
 */
class ObjectFilterCursor extends SoqlCursor
{
	static String revision = "$Revision: #1 $";

	ObjectFilterCursor(SforceAdapter connection, QueryDefinition query)
	{
		super(connection, query, null);
	}

	final void setKeys(Object[] keys) throws AdapterException
	{
		throw new AdapterException("Key value filters come with issue 5", "HYC00", 0);
	}
}
