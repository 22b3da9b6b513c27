package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.MetadataContext;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.SchemaInfo;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The local database of a schema map: its catalog, the metadata schemas it opens and the names
 * that views may refer to.
 */
final class DatabaseContext
{
	static String revision = "$Revision: #1 $";

	private final Catalog catalog = new Catalog();

	/** The metadata schemas, each opened as a read-only schema */
	final ArrayList<SchemaInfo> schemaInfos = new ArrayList<SchemaInfo>();

	/** The schema names that a view may refer to */
	final HashSet<Names.Ref> knownRefs = new HashSet<Names.Ref>();

	final Catalog getCatalog()
	{
		return catalog;
	}

	/**
	 * The table that a statement names: a table of the named metadata schema, or of the first
	 * one when the name has no schema. Error 22 when there is no such table.
	 */
	final MetadataSet findTable(Names.Ref name) throws AdapterException
	{
		String schema = (name.parent == null) ? schemaInfos.get(0).getName() : name.parent.name;
		for (SchemaInfo info : schemaInfos) {
			if (info.getName().equals(schema)) {
				MetadataSet table = ((MetadataContext) info).getSchema().getTableByName(name.name);
				if (table != null) {
					return table;
				}
			}
		}
		throw ErrorCodes.error(22, name.toString());
	}

	/** The local table of each metadata table, made on first use */
	private final HashMap<MetadataSet, SqlTable> tables = new HashMap<MetadataSet, SqlTable>();

	/**
	 * The local table that stands for the named table (error 22 when there is none): one for
	 * each table, named in its schema, whose name is one of the known names.
	 */
	final SqlTable getTable(Names.Ref name) throws AdapterException
	{
		MetadataSet metadata = findTable(name);
		SqlTable table = tables.get(metadata);
		if (table == null) {
			String schema = metadata.getRelationships().getSource().getName();
			Names.Ref schemaRef = null;
			for (Names.Ref ref : knownRefs) {
				schemaRef = schema.equals(ref.name) ? ref : schemaRef;
			}
			if (schemaRef == null) {
				schemaRef = new Names.Ref(schema, true, null);
				knownRefs.add(schemaRef);
			}
			table = new SqlTable(this, new Names.Ref(metadata.getName(), true, schemaRef), metadata,
					false);
			tables.put(metadata, table);
		}
		return table;
	}
}
