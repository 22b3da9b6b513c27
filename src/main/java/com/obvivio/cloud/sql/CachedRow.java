/*
 * Row variant for tables that cache their rows: it saves only the row type and column values, not
 * its cells. Cells are built separately by initCells or attached through setCellList. Reloading
 * asks the table to load this id into the existing cell list, instead of reading the row store as
 * Row does.
 */
package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.rowio.RowInput;
import com.obvivio.cloud.sql.rowio.RowOutput;
import java.io.IOException;

/**
 * A row of a table whose rows are cached.
 */
class CachedRow extends Row {

    static String revision = "$Revision: #1 $";

    /**
     * Creates a row from column values, pending write.
     */
    CachedRow(DataTable table, Object[] values) throws AdapterException {
	super(table, values);
	pendingWrite = true;
    }

    /**
     * Restores a row without creating any cells, unlike the Row loading constructor, so cells stay
     * null until initCells or setCellList supplies them; the row starts valid and not pending
     * write.
     */
    CachedRow(DataTable table, RowInput is) throws IOException, AdapterException {
        this.table = table;
	id = is.readId();
        rowType = is.readRowType();
        values = is.readValues(this.table.getValueTypes());
	pendingWrite = false;
	valid = true;
    }

    @Override
    final StoredObject reload() throws AdapterException {
	return table.loadRow(id, cells);
    }

    @Override
    final void initCells() {
        int l = table.getColumnCount();
        // Builds a linked list with one cell per column; the first cell is created before the loop
        // so the loop can chain from it, e.g. 3 columns give cells 0 -> 1 -> 2.
        cells = Cell.create(this, 0, table);
	Cell p = cells;
        for (int i = 1; i < l; i++) {
            p.next = Cell.create(this, i, table);
            p = p.next;
        }
    }

    /**
     * Sets the cell list of this row.
     */
    final void setCellList(Cell cells) {
	this.cells = cells;
    }

    // serialization
    @Override
    public int getSerialKey(RowOutput os) {
	return os.keyOf(this);
    }

    @Override
    public void save(RowOutput os) {
	// Only the row type and values are written, and pendingWrite is cleared afterwards so the row
	// no longer counts as unwritten.
	os.writeInt(rowType);
	os.writeValues(values, table);
	os.flush();
	pendingWrite = false;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void setId(int id) {
	this.id = id;
	// Copies the new id into each cell's rowId so the cells stay tied to this row; a cell that is
	// not a CachedCell makes the cast throw ClassCastException.
	for (Cell p = cells; p != null; p = p.next) {
	    ((CachedCell) p).rowId = this.id;
        }
    }

    /**
     * Returns whether {@code o} is the same row (by row
     * ID and table).
     */
    @Override
    public boolean equals(Object o) {
	if (o == this) {
	    return true;
        }
	if (o instanceof CachedRow) {
            // Rows with the same id in different tables are unequal, while Row.equals compares
            // only the id.
            return ((CachedRow) o).id == id
                    && ((CachedRow) o).table == table;
        }
	return false;
    }
}
