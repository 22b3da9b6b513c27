package com.obvivio.cloud.adapter;

import com.obvivio.cloud.adapter.metadata.MetadataMap;

/**
 * What the SQL layer gives an adapter: the map options, the metadata map and the statement being
 * run.
 */
public interface AdapterContext
{
	MapOptions getOptions();
	
	MetadataMap getMetadataMap();
	
	ExecutionContext getExecutionContext();
}
