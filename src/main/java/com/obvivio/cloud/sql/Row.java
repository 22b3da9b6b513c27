package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.lib.RowFilter;
import com.obvivio.cloud.sql.rowio.RowInput;
import com.obvivio.cloud.sql.rowio.RowOutput;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A row of a table.
 */
public class Row  extends StoredObject {

    static String revision = "$Revision: #1 $";

    /**
     * A constant value indicating that a row has no ID.
     */
    final static int NO_ID = -1;

    /**
     * Underlying table for this row.
     */
    protected DataTable table;

    /**
     * Row Type.
     */
    int rowType;

    /** Flag indicating pending write for this row. */
    protected boolean pendingWrite;

    /** Flag indicating whether this row object is valid. */
    boolean valid;

    // Constructors

    /**
     * Constructs an empty row.
     */
    Row() {
    }

    /**
     * Factory method that creates a cached row if the table caches its rows,
     * else an uncached row.
     */
    public static Row create(DataTable table, Object[] values) throws AdapterException {
        // Chooses the row class from the table's cached flag.
        return table.cached
                ? new CachedRow(table, values)
                : new Row(table, values);
    }

    /**
     * Constructor used to load a row from the given input.
     */
    public Row(DataTable table, RowInput is) throws IOException, AdapterException {
        // The fields must be read in the same order the writer emits them: id, type, one cell per
        // column, then values.
        this.table = table;
        id = is.readId();
        rowType = is.readRowType();
        int l = table.getColumnCount();
        cells = Cell.read(this, is, 0, table);
        Cell p = cells;
        for (int i = 1; i < l; i++) {
            p.next = Cell.read(this, is, i, table);
            p = p.next;
        }
        values = is.readValues(this.table.getValueTypes());
    }

    /**
     * Constructs a row.
     *
     * @param	table	underlying table of the row
     * @param	values	column values of the row
     */
    Row(DataTable table, Object[] values) throws AdapterException {
        this.table = table;
        // One cell per column is linked into a list; cell 0 is created unconditionally.
        int l = table.getColumnCount();
        cells = Cell.create(this, 0, table);
        Cell p = cells;
        for (int i = 1; i < l; i++) {
            p.next = Cell.create(this, i, table);
            p = p.next;
        }
        this.values = values;
        valid = true;
        pendingWrite = true;
    }

    private final void readHeader(RowInput is)
            throws IOException, AdapterException {
    }

    /**
     * Releases the row and resets several fields.
     */
    @Override
    public void release()
            throws AdapterException {
        super.release();
        pendingWrite = false;
        valid = false;
        // With the table cleared, reload returns null and getSerialKey cannot be used.
        table = null;
    }

    /**
     * Gets the row type.
     *
     * @return	the row type
     */
    @Override
    public int getRowType() {
        return rowType;
    }

    /**
     * Sets the row ID.
     */
    @Override
    public void setId(int id) {
        super.id = id;
    }

    /**
     * Marks the row as valid.
     */
    final void markValid() {
        // Set valid flag.
        valid = true;
    }

    /**
     * Returns whether the row is valid.
     */
    @Override
    public boolean isValid() {
        return valid;
    }

    /**
     * Returns the underlying table.
     */
    public DataTable getTable() {
        return table;
    }

    /**
     * Returns the serial key of this row.
     *
     * @param os output stream to write to
     */
    @Override
    public int getSerialKey(RowOutput os) {
        // The column count is shifted left 4 bits and added to the stream key. For example, 5
        // columns and key 3 give 83.
        return (table.getColumnCount() << 4) + os.keyOf(this);
    }

    /**
     * Sets the row type.
     *
     * @param rtype row type
     */
    @Override
    public void setRowType(int rtype) {
        rowType = rtype;
    }

    /**
     * Returns whether it has a dirty cell.
     *
     * @return whether {@code this} has a dirty cell
     */
    @Override
    public synchronized boolean hasDirtyCell() {
        for (Cell p = cells; p != null; p = p.next) {
            if (p.isDirty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads and returns new copy for this row.
     */
    @Override
    synchronized StoredObject reload()
            throws AdapterException {
        // A released row has no table and reloads as null.
        return table == null
                ? null
                : table.rowStore.getRow(id);
    }

    void initCells() {
    }

    /**
     * Buffers {@code this} back to the store.
     *
     * @param os local swap file stream
     */
    @Override
    public void save(RowOutput os) {
        try {
            // Cells are always written; values are written only while a write is pending.
            writeCells(os);
            if (pendingWrite) {
                os.writeValues(values, table);
                os.flush();
                pendingWrite = false;
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private final void writeHeader(RowOutput out) {
    }

    /**
     * Writes all cell values to the specified stream, regardless of whether the
     * value is "dirty".
     *
     * @param out output stream
     * @param filter the row filter
     */
    @Override
    public void writeAll(RowOutput out, RowFilter filter) {
        // Output row type.
        out.writeInt(rowType);

        // Write all fields.
        for (Cell c = cells; c != null; c = c.next) {
            ((DataCell) c).writeFiltered(out, filter);
        }
        // The values are written whether or not a write is pending, and the pending flag is left
        // unchanged.
        out.writeValues(getValues(), getTable());

        // Flush buffer.
        out.flush();
    }

    private final void writeCells(RowOutput os)
 throws IOException {
        // Output row type.
        os.writeInt(rowType);

        // Write all fields.
        for (Cell p = cells; p != null; p = p.next) {
            p.write(os);
        }

        // Set state.
        valid = false;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Row) {
            // Equality depends only on the id, matching hashCode, so rows from different tables
            // with the same id are equal.
            return ((Row) o).id == super.id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.id;
    }
}
