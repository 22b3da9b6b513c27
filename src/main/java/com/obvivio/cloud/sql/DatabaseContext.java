package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.MetadataContext;
import com.obvivio.cloud.adapter.metadata.MetadataMap;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.SchemaInfo;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The local database of a schema map: its catalog, the metadata schemas it opens and the names
 * that views may refer to.
 */
final class DatabaseContext
{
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
	 * one when the name has no schema; an unquoted name matches ignoring case. Error 22 when
	 * there is no such table.
	 */
	final MetadataSet findTable(Names.Ref name) throws AdapterException
	{
		String schema = (name.parent == null) ? schemaInfos.get(0).getName() : name.parent.name;
		for (SchemaInfo info : schemaInfos) {
			if (info.getName().equals(schema)) {
				MetadataMap map = ((MetadataContext) info).getSchema();
				MetadataSet table = map.getTableByName(name.name);
				for (int i = 0; table == null && !name.quoted && i < map.getTableCount(); i++) {
					table = map.getTable(i).getName().equalsIgnoreCase(name.name) ? map.getTable(i) : null;
				}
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
			String schema = metadata.getMap().getSource().getName();
			Names.Ref schemaRef = null;
			for (Names.Ref ref : knownRefs) {
				schemaRef = schema.equals(ref.name) ? ref : schemaRef;
			}
			if (schemaRef == null) {
				schemaRef = new Names.Ref(schema, true, null);
				knownRefs.add(schemaRef);
			}
			table = new SqlTable(this, new Names.Ref(metadata.getName(), true, schemaRef), metadata,
					true);
			tables.put(metadata, table);
		}
		return table;
	}

	// [VIEWS]

	/** The name of schema PUBLIC, the schema of the views */
	final Names.Ref publicRef = new Names.Ref("PUBLIC", true, null); //$NON-NLS-1$

	/** The views by name, in the order they were made */
	private final LinkedHashMap<String, PreparedQuery> views = new LinkedHashMap<String, PreparedQuery>();

	/**
	 * The view that a statement names (its schema none or PUBLIC), or null; an unquoted name
	 * matches ignoring case.
	 */
	final PreparedQuery findView(Names.Ref name)
	{
		if (name.parent != null && !name.parent.name.equals(publicRef.name)) {
			return null;
		}
		PreparedQuery view = views.get(name.name);
		for (String key : views.keySet()) {
			view = view == null && !name.quoted && key.equalsIgnoreCase(name.name) ? views.get(key) : view;
		}
		return view;
	}

	/**
	 * Adds a view and keeps the statement that makes it in the script (error 360 when a view or
	 * table has its name).
	 */
	final void addView(PreparedQuery view, String statement) throws AdapterException
	{
		String name = view.getIdentifier().name;
		boolean table = true;
		try {
			findTable(new Names.Ref(name, view.getIdentifier().quoted, null));
		} catch (AdapterException e) {
			table = false;
		}
		ErrorCodes.check(!table && findView(view.getIdentifier()) == null, 360, name);
		views.put(name, view);
		setStatement("VIEW " + name, statement); //$NON-NLS-1$
	}

	/**
	 * Drops a view (error 361 when there is none, 362 while another view reads it).
	 */
	final void dropView(Names.Ref name) throws AdapterException
	{
		PreparedQuery view = findView(name);
		ErrorCodes.check(view != null, 361, name.name);
		for (PreparedQuery other : views.values()) {
			ErrorCodes.check(!other.dependsOn(view), 362, name.name, other.getIdentifier().name);
		}
		views.remove(view.getIdentifier().name);
		setStatement("VIEW " + view.getIdentifier().name, null); //$NON-NLS-1$
	}

	// [SCRIPT]

	/** The name of the script file of the local database in the SchemaMap directory */
	static final String SCRIPT_NAME = "local.script"; //$NON-NLS-1$

	/** The statements that make the objects of the local database, by key, in the order made */
	final LinkedHashMap<String, String> statements = new LinkedHashMap<String, String>();

	/** The script file the statements are kept in, or null (kept in memory only) */
	private File script;

	/**
	 * The statements of the script in the directory (none without a directory or script), to
	 * be run again in their order when the local database opens.
	 */
	static ArrayList<String> readScript(String directory) throws AdapterException
	{
		ArrayList<String> list = new ArrayList<String>();
		File file = new File(directory == null ? "" : directory, SCRIPT_NAME); //$NON-NLS-1$
		if (directory != null && directory.length() > 0 && file.exists()) {
			try {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					StringBuilder statement = new StringBuilder();
					for (int i = 0; i < line.length(); i++) {
						char c = line.charAt(i);
						if (c == '\\' && i + 1 < line.length()) {
							c = line.charAt(++i);
							c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
						}
						statement.append(c);
					}
					if (statement.length() > 0) {
						list.add(statement.toString());
					}
				}
			} catch (IOException e) {
				throw ErrorCodes.error(320, e.getMessage());
			}
		}
		return list;
	}

	/**
	 * Keeps the statements in the script in the directory from now on (none without a
	 * directory), and writes it now.
	 */
	final void saveScript(String directory) throws AdapterException
	{
		script = directory == null || directory.length() == 0 ? null
				: new File(directory, SCRIPT_NAME);
		writeScript();
	}

	/**
	 * Keeps the statement under the key (a new key goes last, a known key keeps its place), or
	 * removes the key's statement when it is null, and writes the script.
	 */
	final void setStatement(String key, String statement) throws AdapterException
	{
		if (statement == null) {
			statements.remove(key);
		} else {
			statements.put(key, statement);
		}
		writeScript();
	}

	/**
	 * Writes the script: one statement a line, with a backslash, line feed and carriage return
	 * written as a backslash followed by a backslash, n and r.
	 */
	private void writeScript() throws AdapterException
	{
		if (script == null || statements.isEmpty() && !script.exists()) {
			return;
		}
		StringBuilder text = new StringBuilder();
		for (String statement : statements.values()) {
			text.append(statement.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					.append('\n');
		}
		try {
			Files.write(script.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw ErrorCodes.error(320, e.getMessage());
		}
	}

	/** Set once the rows of the caches are stored again after the script is replayed */
	boolean cachesOpen;

	/**
	 * The tables that have a cache.
	 */
	final ArrayList<SqlTable> cachedTables()
	{
		ArrayList<SqlTable> list = new ArrayList<SqlTable>();
		for (SqlTable table : tables.values()) {
			if (table.cache.getDefinition() != null) {
				list.add(table);
			}
		}
		return list;
	}

	/**
	 * Keeps in the script the statements that define each cache and set its state (see
	 * CacheStatement), and drops those of the tables that have no cache of their own now.
	 */
	final void saveCacheStatements() throws AdapterException
	{
		for (SqlTable table : tables.values()) {
			String create = table.cache.buildCreateStatement(table);
			setStatement("CACHE " + table.nameRef.name, create); //$NON-NLS-1$
			setStatement("CACHE SET " + table.nameRef.name, //$NON-NLS-1$
					create == null ? null : table.cache.buildSetCacheStatement(table));
		}
	}
}
