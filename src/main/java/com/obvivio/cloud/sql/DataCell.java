package com.obvivio.cloud.sql;

import com.obvivio.cloud.sql.lib.RowFilter;
import com.obvivio.cloud.sql.rowio.RowOutput;

/**
 * The cell of a row of a local table: the row's node in an in-memory tree index.
 */
class DataCell extends TreeNode {

	DataCell(Row row) {
		this.row = row;
	}

	/**
	 * Writes the cell whatever the filter holds. Tree links are not stored, so nothing is
	 * written.
	 */
	final void writeFiltered(RowOutput out, RowFilter filter) {
	}
}
