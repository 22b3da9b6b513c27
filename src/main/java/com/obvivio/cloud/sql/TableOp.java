package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;

/**
 * A pending operation on a table, executed for a client. Operations of the same kind on the same
 * table can be merged into one, so that they run as one batch.
 */
abstract class TableOp {

	/** The kind of operation: 1 for keyed columns (ColumnKeyOp), 3 for a value list (ColumnListOp). */
	final int kind;

	/** The table operated on. */
	final SqlTable table;

	TableOp(int kind, SqlTable table) {
		this.kind = kind;
		this.table = table;
	}

	/**
	 * Runs the operation; returns the errors of the rows that failed.
	 */
	abstract AdapterException[] execute(SqlClient client) throws AdapterException;

	/**
	 * Returns whether the given operation is of the same kind on the same table, so that it can
	 * be merged into this one.
	 */
	boolean sameAs(TableOp o) {
		return o.kind == kind && o.table == table;
	}

	/**
	 * Adds the work of the given operation (one for which sameAs holds) to this one and returns
	 * the merged operation.
	 */
	abstract TableOp merge(TableOp o);
}
