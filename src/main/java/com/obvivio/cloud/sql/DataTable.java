package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.rowio.RowInput;
import com.obvivio.cloud.sql.rowio.RowOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of a local table: their store and the tree indexes on the table's first columns. A
 * table that caches its rows keeps each row also as the bytes that Row.save writes, and loads
 * copies of its rows from them.
 */
public class DataTable {

	/** Whether the rows are cached (CachedRow) rows. */
	final boolean cached;

	/** The java.sql.Types code of each column. */
	private final int[] valueTypes;

	/** One index per indexed column: index i is on column i. */
	private final TreeIndex[] indexes;

	/** The rows by id. */
	final RowStore rowStore = new RowStore();

	/**
	 * @param valueTypes the java.sql.Types code of each column
	 * @param indexCount the number of indexed columns, the first ones (at least 1)
	 * @param cached whether the rows are cached rows
	 */
	DataTable(int[] valueTypes, int indexCount, boolean cached) {
		this.valueTypes = valueTypes;
		this.cached = cached;
		indexes = new TreeIndex[indexCount];
		for (int i = 0; i < indexCount; i++) {
			indexes[i] = new TreeIndex(i);
		}
	}

	/**
	 * Returns the number of indexed columns, which is the number of cells of each row.
	 */
	final int getColumnCount() {
		return indexes.length;
	}

	/**
	 * Returns the java.sql.Types code of each column.
	 */
	public final int[] getValueTypes() {
		return valueTypes;
	}

	/**
	 * Returns the index on the given column.
	 */
	final TreeIndex getIndex(int column) {
		return indexes[column];
	}

	/**
	 * Stores a row under a new id and adds it to the indexes.
	 */
	final void insert(Row row) throws AdapterException {
		int id = rowStore.nextId++;
		row.setId(id);
		if (cached) {
			RowOutput out = new RowOutput();
			row.save(out);
			rowStore.images.put(id, out.toByteArray());
		}
		rowStore.rows.put(id, row);
		Cell c = row.cells;
		for (int i = 0; i < indexes.length; i++, c = c.next) {
			indexes[i].insert((Node) c);
		}
	}

	/**
	 * Removes and releases all rows.
	 */
	final void clear() throws AdapterException {
		for (int i = 0; i < indexes.length; i++) {
			indexes[i].clear();
		}
		ArrayList<StoredObject> rows = new ArrayList<StoredObject>(rowStore.rows.values());
		rowStore.rows.clear();
		rowStore.images.clear();
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).release();
		}
	}

	/**
	 * Removes and releases one row; the indexes are built again from the remaining rows.
	 */
	final void remove(Row row) throws AdapterException {
		rowStore.rows.remove(row.id);
		rowStore.images.remove(row.id);
		row.release();
		Row[] rest = rows();
		for (int i = 0; i < indexes.length; i++) {
			indexes[i].clear();
			for (int r = 0; r < rest.length; r++) {
				Cell c = rest[r].cells;
				for (int k = 0; k < i; k++) {
					c = c.next;
				}
				indexes[i].insert((Node) c);
			}
		}
	}

	/**
	 * Returns the rows in the order they were stored.
	 */
	final Row[] rows() {
		java.util.TreeMap<Integer, StoredObject> sorted = new java.util.TreeMap<Integer, StoredObject>(rowStore.rows);
		return sorted.values().toArray(new Row[sorted.size()]);
	}

	/**
	 * Loads the cached row stored under the given id again from its stored bytes. The new row
	 * takes over the given cells (and with them the row's place in the indexes), or gets new ones
	 * when cells is null. Returns null if no row is stored under the id.
	 */
	final StoredObject loadRow(int id, Cell cells) throws AdapterException {
		byte[] image = rowStore.images.get(id);
		if (image == null) {
			return null;
		}
		CachedRow row;
		try {
			row = new CachedRow(this, new RowInput(id, image));
		} catch (IOException e) {
			throw new AdapterException(e.getMessage(), "HY000", 0);
		}
		if (cells == null) {
			row.initCells();
		} else {
			row.setCellList(cells);
			for (Cell p = cells; p != null; p = p.next) {
				p.row = row;
			}
			rowStore.rows.put(id, row);
		}
		return row;
	}

	/**
	 * The rows of a table by id, and for a cached table the stored bytes of each row.
	 */
	static final class RowStore {

		final HashMap<Integer, StoredObject> rows = new HashMap<Integer, StoredObject>();

		final HashMap<Integer, byte[]> images = new HashMap<Integer, byte[]>();

		int nextId;

		/**
		 * Returns the row stored under the given id, or null.
		 */
		StoredObject getRow(int id) {
			return rows.get(id);
		}
	}
}
