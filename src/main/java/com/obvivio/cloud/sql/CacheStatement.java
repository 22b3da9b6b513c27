package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.MetadataMap;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.Relationship;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * The statements of the local caches: CREATE CACHE ON t ... as CacheDefinition.buildCreateStatement
 * writes it, REFRESH CACHE ON t, and SET TABLE t CACHE refreshtime servertime mode as
 * CacheStrategy.buildSetCacheStatement writes it. The local database keeps these statements in its
 * script, replayed when it opens, and the rows of its MEMORY and DISK caches with the schema map.
 */
final class CacheStatement
{
	/** The rows of MEMORY caches, kept in the process, by the name of their DISK file */
	private static final HashMap<String, ArrayList<byte[]>> memory = new HashMap<String, ArrayList<byte[]>>();

	private final Tokenizer tokenizer;

	private CacheStatement(String sql)
	{
		tokenizer = new Tokenizer(sql);
	}

	/**
	 * Runs one cache statement.
	 */
	static void execute(Session session, String sql) throws AdapterException
	{
		CacheStatement s = new CacheStatement(sql);
		DatabaseContext db = session.getDatabase();
		String first = s.word();
		if (first.equals("SET")) { //$NON-NLS-1$
			s.expect("TABLE"); //$NON-NLS-1$
			SqlTable table = db.getTable(s.name());
			s.expect("CACHE"); //$NON-NLS-1$
			CacheStrategy.CacheState state = new CacheStrategy.CacheState();
			state.refreshTime = s.number();
			state.serverTime = s.number();
			state.mode = (int) s.number();
			s.expect(""); //$NON-NLS-1$
			if (table.cache.getDefinition() != null) {
				table.cache.setState(state);
			}
			return;
		}
		s.expect("CACHE"); //$NON-NLS-1$
		s.expect("ON"); //$NON-NLS-1$
		SqlTable table = db.getTable(s.name());
		if (first.equals("REFRESH")) { //$NON-NLS-1$
			s.expect(""); //$NON-NLS-1$
			ErrorCodes.check(table.cache.getDefinition() != null, 89, table.nameRef.name);
			table.cache.refresh(session, 2, 0);
			return;
		}
		ErrorCodes.check(first.equals("CREATE"), 11, first); //$NON-NLS-1$
		CacheDefinition d = new CacheDefinition(table.metadata);
		for (String w = s.word(); w.length() > 0; w = s.word()) {
			if (w.equals("REFERENCING")) { //$NON-NLS-1$
				HashMap<MetadataSet, Relationship> references = new HashMap<MetadataSet, Relationship>();
				s.expect("("); //$NON-NLS-1$
				String next;
				do {
					MetadataSet referenced = db.findTable(s.name());
					s.expect("."); //$NON-NLS-1$
					String name = s.name().name;
					Relationship r = null;
					MetadataMap map = session.getMetadataMap();
					for (int i = 0; i < map.getRelationshipCount() && r == null; i++) {
						r = map.getRelationship(i).getName().equalsIgnoreCase(name) ? map.getRelationship(i) : null;
					}
					ErrorCodes.check(r != null, 265, name);
					references.put(referenced, r);
					next = s.word();
				} while (next.equals(",")); //$NON-NLS-1$
				ErrorCodes.check(next.equals(")"), 11, next); //$NON-NLS-1$
				d.setReferences(references);
			} else if (w.equals("REFRESH_INTERVAL")) { //$NON-NLS-1$
				d.setRefreshInterval((int) s.number());
				s.expect("M"); //$NON-NLS-1$
			} else if (w.equals("INITIAL_CHECK")) { //$NON-NLS-1$
				d.setInitialCheck(s.choice("FIRSTUSE", "ONFIRSTCONNECT")); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (w.equals("PERSIST")) { //$NON-NLS-1$
				d.setPersistMode(s.choice("TEMPORARY", "MEMORY", "DISK")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else if (w.equals("ENABLED")) { //$NON-NLS-1$
				d.enabled = s.choice("FALSE", "TRUE") == 2; //$NON-NLS-1$ //$NON-NLS-2$
			} else if (w.equals("CALL_LIMIT")) { //$NON-NLS-1$
				d.setCallLimit((int) s.number());
			} else if (w.equals("REFRESH_MODE")) { //$NON-NLS-1$
				d.setRefreshMode((int) s.number());
			} else if (w.equals("FILTER")) { //$NON-NLS-1$
				// the filter is the rest of the text within its parentheses, as written
				s.expect("("); //$NON-NLS-1$
				int at = s.tokenizer.getPosition();
				int end = sql.lastIndexOf(')');
				ErrorCodes.check(end >= at && sql.substring(end + 1).trim().length() == 0, 11,
						sql.substring(Math.min(end + 1, at)));
				d.filter = sql.substring(at, end).trim();
				break;
			} else {
				throw ErrorCodes.error(11, w);
			}
		}
		define(session, table, d);
	}

	/**
	 * Makes the cache of the definition the table's, in place of the one it had; the rows are
	 * kept when the new definition does not differ from the old one.
	 */
	private static void define(Session session, SqlTable table, CacheDefinition d) throws AdapterException
	{
		DatabaseContext db = session.getDatabase();
		CacheStrategy old = table.cache;
		ArrayList<SqlTable> covered = new ArrayList<SqlTable>();
		CacheStrategy cache;
		if (d.getReferences() == null) {
			TableCursor target = loader(table);
			if (d.filter != null) {
				ArrayList<SqlNode> tables = new ArrayList<SqlNode>();
				tables.add(target);
				target.applyCondition(session, new Parser(session, db, new Tokenizer(d.filter))
						.parseCondition(tables));
			}
			cache = new CacheRefresh(d, target);
			covered.add(table);
		} else {
			// one join query reads the table with each referenced table, a parent as a group of
			// its columns, a child as a subquery
			TableCursor owner = loader(table);
			ArrayList<SqlRowSource> joins = new ArrayList<SqlRowSource>();
			for (java.util.Map.Entry<MetadataSet, Relationship> e : d.getReferences().entrySet()) {
				TableCursor other = loader(db.getTable(new Names.Ref(e.getKey().getName(), true, null)));
				Relationship r = e.getValue();
				joins.add(r.getPkTable() == table.metadata ? new SqlRowSource(owner, other, owner, other, r)
						: new SqlRowSource(owner, other, other, owner, r));
			}
			NestedJoinCursor join = new NestedJoinCursor(owner);
			join.estimateSelectivity(joins);
			RowCache rows = new RowCache(d, join);
			for (TableCursor each : rows.entries) {
				covered.add(each.tableRef);
			}
			cache = rows;
		}
		if (old.getDefinition() != null && !d.differsFrom(old.getDefinition())) {
			cache.setState(old.getState());
		} else {
			for (SqlTable each : covered) {
				each.clear(session);
			}
		}
		for (SqlTable each : db.cachedTables()) {
			if (each.cache == old && old.getDefinition() != null) {
				each.cache = CacheStrategy.NO_CACHE;
			}
		}
		for (SqlTable each : covered) {
			each.cache = cache;
		}
	}

	/**
	 * A cursor that loads every column of the table into its cache.
	 */
	private static TableCursor loader(SqlTable table)
	{
		TableCursor cursor = new TableCursor(table, null, false);
		cursor.loading = true;
		Arrays.fill(cursor.usedColumns, true);
		return cursor;
	}

	/**
	 * Keeps the cache statements in the local database's script and saves the rows of the MEMORY
	 * and DISK caches with the schema map (none without a SchemaMap directory, nor while the script
	 * is replayed).
	 */
	static void save(Session session, String directory) throws AdapterException
	{
		DatabaseContext db = session.getDatabase();
		db.saveCacheStatements();
		if (!db.cachesOpen || directory == null || directory.length() == 0) {
			return;
		}
		try {
			for (SqlTable table : db.cachedTables()) {
				File file = rowFile(directory, table);
				int persist = table.cache.getDefinition().getEffectivePersistMode();
				if (persist == CacheDefinition.PERSIST_TEMPORARY || table.cache.getState() == null) {
					continue;
				}
				ArrayList<byte[]> images = table.saveRows();
				if (persist == CacheDefinition.PERSIST_MEMORY) {
					synchronized (memory) {
						memory.put(file.getPath(), images);
					}
					continue;
				}
				DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
				try {
					out.writeInt(images.size());
					for (byte[] image : images) {
						out.writeInt(image.length);
						out.write(image);
					}
				} finally {
					out.close();
				}
			}
		} catch (IOException e) {
			throw ErrorCodes.error(320, e.getMessage());
		}
	}

	/**
	 * After the script is replayed: stores again the saved rows of each cache (a cache whose rows
	 * are lost is loaded again on first use), and refreshes the caches checked on connect.
	 */
	static void open(Session session, String directory) throws AdapterException
	{
		ArrayList<SqlTable> tables = session.getDatabase().cachedTables();
		session.getDatabase().cachesOpen = true;
		try {
			for (SqlTable table : tables) {
				File file = rowFile(directory, table);
				ArrayList<byte[]> images = null;
				if (table.cache.getState() == null || directory == null || directory.length() == 0) {
					continue;
				} else if (table.cache.getDefinition().getEffectivePersistMode() == CacheDefinition.PERSIST_MEMORY) {
					synchronized (memory) {
						images = memory.get(file.getPath());
					}
				} else if (file.exists()) {
					images = new ArrayList<byte[]>();
					DataInputStream in = new DataInputStream(new FileInputStream(file));
					try {
						for (int n = in.readInt(); n > 0; n--) {
							byte[] image = new byte[in.readInt()];
							in.readFully(image);
							images.add(image);
						}
					} finally {
						in.close();
					}
				}
				if (images == null) {
					table.cache.setState(null);
				} else {
					table.loadRows(images);
				}
			}
		} catch (IOException e) {
			throw ErrorCodes.error(320, e.getMessage());
		}
		for (SqlTable table : tables) {
			table.cache.prepareForUse();
			if (table.cache.matchesOwner(table)) {
				table.cache.refresh(session, 1, 0);
			}
		}
	}

	private static File rowFile(String directory, SqlTable table)
	{
		return new File(directory, Session.SCHEMA_NAME + '.' + table.nameRef.name + ".rows"); //$NON-NLS-1$
	}

	// [TOKENS]

	private String word() throws AdapterException
	{
		return tokenizer.getString().toUpperCase(Locale.ROOT);
	}

	private void expect(String word) throws AdapterException
	{
		String w = word();
		ErrorCodes.check(w.equals(word), 11, w.length() == 0 ? "end of statement" : w); //$NON-NLS-1$
	}

	private Names.Ref name() throws AdapterException
	{
		String t = tokenizer.getString();
		return new Names.Ref(t, tokenizer.isQuotedToken(), null);
	}

	/** A number, 'number' or NULL (read as 0) */
	private long number() throws AdapterException
	{
		String t = tokenizer.getString();
		try {
			return t.equalsIgnoreCase("NULL") && !tokenizer.isQuotedToken() ? 0 : Long.parseLong(t); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			throw ErrorCodes.error(11, t);
		}
	}

	/** The position (from 1) of the next word among the words */
	private int choice(String... words) throws AdapterException
	{
		String w = word();
		int i = Arrays.asList(words).indexOf(w);
		ErrorCodes.check(i >= 0, 11, w);
		return i + 1;
	}
}
