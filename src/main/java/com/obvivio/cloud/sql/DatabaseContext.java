package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.SchemaInfo;

import java.util.ArrayList;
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
}
