package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.Field;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.ObjectMetadata;
import com.obvivio.cloud.adapter.metadata.Relationship;
import com.obvivio.cloud.error.AdapterException;

import java.util.HashMap;

/**
 * Builds the type descriptions of tables, columns, select items and foreign keys: each maps
 * a name to its java.sql.Types code.
 */
class SforceSchemaBuilder
{
	SforceSchemaBuilder(SforceAdapter adapter)
	{
	}

	/**
	 * Each field of the table by its name.
	 */
	final HashMap<String, Integer> buildTableTypes(SforceTable table) throws AdapterException
	{
		HashMap<String, Integer> types = new HashMap<String, Integer>();
		addFields(table, null, types);
		return types;
	}

	/**
	 * A column definition of a statement on the table, by its full name.
	 */
	final HashMap<String, Integer> buildFieldTypes(MetadataSet set, SforceFieldMetadata item,
			int cursorId) throws AdapterException
	{
		HashMap<String, Integer> types = new HashMap<String, Integer>();
		types.put(item.getCustomField().getFullName(), Integer.valueOf(SforceTypes.toSqlType(item
				.getTypeCode())));
		return types;
	}

	/**
	 * The column by its name.
	 */
	final HashMap<String, Integer> buildColumnTypes(Column column) throws AdapterException
	{
		HashMap<String, Integer> types = new HashMap<String, Integer>();
		types.put(column.getName(), Integer.valueOf(column.getTypeDescriptor().getSqlType()));
		return types;
	}

	/**
	 * Adds the fields of the object: by their names for the first table of a set, else by
	 * "object.field".
	 */
	final void buildObjectTypes(ObjectTypeDescriptor table, boolean first,
			HashMap<String, Integer> typeMap) throws AdapterException
	{
		addFields(table, first ? null : table.getName() + ".", typeMap);
	}

	/**
	 * The key column of the referencing table and the key it refers to, by "table.column".
	 */
	final HashMap<String, Integer> buildForeignKeyTypes(MetadataSet tables, Column key,
			Relationship foreignKey) throws AdapterException
	{
		HashMap<String, Integer> types = new HashMap<String, Integer>();
		Column[] columns = { key, foreignKey.getPkColumn() };
		for (Column column : columns) {
			types.put(column.getTable().getName() + "." + column.getName(),
					Integer.valueOf(column.getTypeDescriptor().getSqlType()));
		}
		return types;
	}

	private static void addFields(ObjectMetadata object, String prefix,
			HashMap<String, Integer> types)
	{
		for (int i = 0; i < object.getFieldCount(); i++) {
			Field field = object.getField(i);
			types.put(prefix == null ? field.getName() : prefix + field.getName(),
					Integer.valueOf(field.getSqlType()));
		}
	}
}
