package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.ResultCursor;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.KeySpec;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.query.QueryCondition;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.lib.ValueList;
import com.obvivio.cloud.sql.rowio.RowInput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table of the local database that stands for a remote table: its metadata, one column per
 * metadata column, and its local rows (the cache of the remote rows) with an index on the first
 * column.
 */
public class SqlTable extends SqlNode implements SqlDefinition, TableMeta {

	/** The SqlNode type of a table (a view is 7). */
	static final int TABLE = 1;

	/** The metadata of the remote table. */
	public final MetadataSet metadata;

	/** The remote table whose rows this table holds. */
	final MetadataSet sourceTable;

	/** The server time at which the last capture refresh read its rows; 0 if none. */
	long capturedTime;

	/** How the rows of this table are cached (NO_CACHE: they are not). */
	CacheStrategy cache = CacheStrategy.NO_CACHE;

	/** The local rows. */
	private final DataTable data;

	/**
	 * @param context the database
	 * @param name the table's name; its parent is the schema's name
	 * @param metadata the metadata of the remote table
	 * @param cached whether the rows are cached rows, kept as the bytes they are stored as
	 */
	SqlTable(DatabaseContext context, Names.Ref name, MetadataSet metadata, boolean cached) {
		super(context, name, TABLE);
		this.metadata = metadata;
		this.sourceTable = metadata;
		int n = metadata.getColumnCount();
		int[] types = new int[n];
		for (int i = 0; i < n; i++) {
			Column c = metadata.getColumn(i);
			types[i] = c.getType();
			addColumn(new SqlField(new Names.Ref(c.getName(), true, name)));
		}
		data = new DataTable(types, 1, cached);
	}

	@Override
	public MetadataSet getMetadata() {
		return metadata;
	}

	/**
	 * Returns the column at the given position.
	 */
	public SqlField getField(int index) {
		return getColumn(index);
	}

	/**
	 * Returns a row of this table with the given values, not stored in it.
	 */
	final Row buildRow(Object[] values) throws AdapterException {
		return new Row(data, values);
	}

	/**
	 * Returns a new row with the given values, to be inserted.
	 */
	final Row newRow(Object[] values) throws AdapterException {
		return Row.create(data, values);
	}

	/**
	 * Stores a row and adds it to the index.
	 */
	final void insert(Session session, Row row) throws AdapterException {
		data.insert(row);
	}

	/**
	 * Removes all rows.
	 */
	final void clear(Session session) throws AdapterException {
		data.clear();
	}

	/**
	 * Returns the index on the first column.
	 */
	final TreeIndex getIndex() {
		return data.getIndex(0);
	}

	/**
	 * Keeps the native record of the row just read from the remote table.
	 */
	final void attach(Object source) {
	}

	/**
	 * Binds a row read again from the remote table (by its key) to the local rows: the local rows
	 * with that key are removed, the row read again takes their place.
	 */
	final void bindRow(Session session, Object key) throws AdapterException {
		for (Row row; (row = getIndex().find(session, key, TreeIndex.OP_EQUAL).first()) != null;) {
			data.remove(row);
		}
	}

	/**
	 * Removes the local rows that the remote table deleted, or that no longer match the
	 * condition, since the given server time.
	 */
	final void truncate(Session session, QueryCondition condition, long time) throws AdapterException {
		ResultCursor removed = session.getAdapter(metadata).queryRemovedRows(metadata, condition, time);
		while (removed.next()) {
			bindRow(session, removed.getValue(0));
		}
		removed.close();
	}

	/**
	 * The local rows, in the order they were stored.
	 */
	final Row[] rows() {
		return data.rows();
	}

	/**
	 * The stored bytes of each local row, in the order they were stored (see Row.save).
	 */
	final ArrayList<byte[]> saveRows() throws AdapterException {
		ArrayList<byte[]> images = new ArrayList<byte[]>();
		for (Row row : rows()) {
			images.add(data.rowStore.images.get(row.id));
		}
		return images;
	}

	/**
	 * Stores again the rows saved by saveRows.
	 */
	final void loadRows(List<byte[]> images) throws AdapterException {
		try {
			for (byte[] image : images) {
				CachedRow row = new CachedRow(data, new RowInput(Row.NO_ID, image));
				row.initCells();
				data.insert(row);
			}
		} catch (IOException e) {
			throw new AdapterException(e.getMessage(), "HY000", 0);
		}
	}

	/**
	 * Runs a keyed operation on the rows with the given keys: one row per key, the key as its
	 * only value.
	 */
	final AdapterException[] executeKeys(SqlClient client, KeyList keys, KeySpec keySpec, boolean[] flags)
			throws AdapterException {
		ValueList rows = new ValueList();
		for (KeyNode p = keys.head; p != null; p = p.next) {
			rows.add(new Object[] { p.value });
		}
		return executeList(client, rows);
	}

	/**
	 * Runs an operation on the given list of values, each one row (an Object[] in the client's
	 * column order).
	 */
	final AdapterException[] executeList(SqlClient client, ValueList values) throws AdapterException {
		return client.send(metadata, values.toArray(new Object[values.size()][]));
	}
}
