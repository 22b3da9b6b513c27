package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.MapWriter;
import com.obvivio.cloud.adapter.metadata.ObjectMetadata;

/**
 * Writes the map of a Salesforce native schema. Objects that cannot be queried get no table.
 */
class SchemaExporter extends MapWriter
{
	SchemaExporter(SforceOptions options, FaultTranslator faultTranslator)
	{
		super(options, faultTranslator);
	}

	@Override
	protected boolean shouldSkipTable(ObjectMetadata table)
	{
		return !table.canQuery();
	}
}
