package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.Relationship;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.error.AdapterException;

import java.util.HashMap;

/**
 * Builds the type descriptions of tables, columns, select items and foreign keys.
 */
class SforceSchemaBuilder
{
	static String revision = "$Revision: #1 $";

	private final SforceAdapter adapter;

	SforceSchemaBuilder(SforceAdapter adapter)
	{
		this.adapter = adapter;
	}

	private static AdapterException later()
	{
		return new AdapterException("Type descriptions come with issue 10", "HYC00", 0);
	}

	final HashMap<String, Integer> buildTableTypes(SforceTable table) throws AdapterException
	{
		throw later();
	}

	final HashMap<String, Integer> buildFieldTypes(MetadataSet set, SforceFieldMetadata item,
			int cursorId) throws AdapterException
	{
		throw later();
	}

	final HashMap<String, Integer> buildColumnTypes(Column column) throws AdapterException
	{
		throw later();
	}

	final void buildObjectTypes(ObjectTypeDescriptor table, boolean first,
			HashMap<String, Integer> typeMap) throws AdapterException
	{
		throw later();
	}

	final HashMap<String, Integer> buildForeignKeyTypes(MetadataSet tables, Column key,
			Relationship foreignKey) throws AdapterException
	{
		throw later();
	}
}
