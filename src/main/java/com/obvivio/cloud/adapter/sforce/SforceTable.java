package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.NativeSchema;
import com.obvivio.cloud.adapter.metadata.ObjectMetadata;
import com.obvivio.cloud.error.AdapterException;

/**
 * A table of the Salesforce adapter (an object of its native schema), and the DDL texts of mapped
 * tables.
 */
abstract class SforceTable extends ObjectMetadata
{
	static String revision = "$Revision: #1 $";

	SforceTable(NativeSchema schema)
	{
		super(schema);
	}

	/**
	 * The Salesforce (native) definition of a table, for the test procedures.
	 */
	static String buildCreateNativeTable(MetadataSet set) throws AdapterException
	{
		throw new AdapterException("Table DDL texts come with issue 10", "HYC00", 0);
	}

	/**
	 * The ANSI CREATE TABLE statement of a table, for the test procedures.
	 */
	static String buildCreateTable(MetadataSet set) throws AdapterException
	{
		throw new AdapterException("Table DDL texts come with issue 10", "HYC00", 0);
	}
}
