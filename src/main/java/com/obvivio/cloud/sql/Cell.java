package com.obvivio.cloud.sql;

import com.obvivio.cloud.sql.rowio.RowInput;
import com.obvivio.cloud.sql.rowio.RowOutput;

import java.io.IOException;

/**
 * A cell of a row: the row's node in one index of its table. A row has one cell per indexed
 * column, linked through next in column order; cell i is the row's node in the index on column i.
 */
abstract class Cell {

	/** The next cell of the same row. */
	Cell next;

	/** The row this cell belongs to. */
	Row row;

	/**
	 * Creates cell number index of a row: a CachedCell if the table caches its rows, else a
	 * DataCell.
	 */
	static Cell create(Row row, int index, DataTable table) {
		return table.cached
				? new CachedCell(row)
				: new DataCell(row);
	}

	/**
	 * Creates cell number index of a row that is read from a stream. Cells are not stored (the
	 * indexes are built again when rows are loaded), so nothing is read.
	 */
	static Cell read(Row row, RowInput is, int index, DataTable table) throws IOException {
		return create(row, index, table);
	}

	/**
	 * Returns whether the cell has changes that are not written yet; index links are not
	 * stored, so never.
	 */
	boolean isDirty() {
		return false;
	}

	/**
	 * Writes the stored part of the cell.
	 */
	abstract void write(RowOutput out) throws IOException;
}
