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
	SforceTable(NativeSchema schema)
	{
		super(schema);
	}

	/**
	 * The Salesforce (native) definition of a table, for the test procedures.
	 */
	static String buildCreateNativeTable(MetadataSet set) throws AdapterException
	{
		StringBuilder builder = new StringBuilder("CREATE TABLE ").append(set.getName()).append(" (");
		int start = builder.length();
		for (int i = 0; i < set.getColumnCount(); i++)
		{
			// The record id is Salesforce's own: the native form has no field spec for the key.
			if (set.getColumn(i).isRequired())
				continue;
			if (builder.length() > start)
				builder.append(", ");
			SforceFieldMetadata.appendFieldSpec(builder, set.getColumn(i));
		}
		return builder.append(")").toString();
	}

	/**
	 * The ANSI CREATE TABLE statement of a table, for the test procedures.
	 */
	static String buildCreateTable(MetadataSet set) throws AdapterException
	{
		StringBuilder builder = new StringBuilder("CREATE TABLE ").append(set.getName()).append(" (");
		for (int i = 0; i < set.getColumnCount(); i++)
		{
			if (i > 0)
				builder.append(", ");
			SforceFieldMetadata.appendColumnDefinition(builder, set.getColumn(i));
		}
		// The key, foreign key and unique clauses follow the columns, each with its leading ", ".
		for (int i = 0; i < set.getColumnCount(); i++)
			SforceFieldMetadata.appendConstraints(builder, set.getColumn(i));
		return builder.append(")").toString();
	}
}
