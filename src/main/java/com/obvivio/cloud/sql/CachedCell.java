package com.obvivio.cloud.sql;

/**
 * The cell of a row of a table that caches its rows; it keeps a copy of the row id.
 */
class CachedCell extends DataCell {

	/** The id of the row. */
	int rowId;

	CachedCell(Row row) {
		super(row);
		rowId = row.id;
	}
}
