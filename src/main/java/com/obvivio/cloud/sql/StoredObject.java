package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.lib.RowFilter;
import com.obvivio.cloud.sql.rowio.RowOutput;

/**
 * An object kept in the store of a local table: an id, a list of cells (its nodes in the
 * table's indexes) and its column values.
 */
public abstract class StoredObject {

	/** The id under which the object is stored. */
	int id;

	/** The first cell; the others follow through Cell.next. */
	Cell cells;

	/** The column values. */
	Object[] values;

	/**
	 * Releases the object: it drops its cells.
	 */
	public void release() throws AdapterException {
		cells = null;
	}

	/**
	 * Returns the column values.
	 */
	public Object[] getValues() {
		return values;
	}

	/**
	 * Returns the table the object is stored in.
	 */
	public abstract DataTable getTable();

	public abstract int getRowType();

	public abstract void setRowType(int rtype);

	public abstract void setId(int id);

	public abstract boolean isValid();

	/**
	 * Returns the key of the object for the given stream.
	 */
	public abstract int getSerialKey(RowOutput os);

	public abstract boolean hasDirtyCell();

	/**
	 * Returns a new copy of the object, loaded again from its table.
	 */
	abstract StoredObject reload() throws AdapterException;

	/**
	 * Writes the object to the store.
	 */
	public abstract void save(RowOutput os);

	/**
	 * Writes all cells and values.
	 */
	public abstract void writeAll(RowOutput out, RowFilter filter);
}
