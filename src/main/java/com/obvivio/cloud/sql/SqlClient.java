package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.DmlBatch;
import com.obvivio.cloud.adapter.RowError;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.error.AdapterException;

import java.util.ArrayList;

/**
 * The client for which table operations (TableOp) run: the statement they belong to (its
 * DmlBatch operation and the columns of its rows) and the count of rows done.
 */
class SqlClient {

	final Session session;

	/** The DmlBatch operation: 1 create, 2 delete by id, 3 update, 4 upsert. */
	int operation;

	/** The columns of each row, the position of the id among them (-1 for none) and the upsert's key. */
	Column[] columns;
	int idIndex = -1;
	Column externalIdColumn;

	int statementIndex;

	/** The number of rows done. */
	long count;

	SqlClient(Session session) {
		this.session = session;
	}

	/**
	 * Sends the rows to the table's adapter as one batch of the statement; adds the rows done
	 * to the count and returns one error per failed row.
	 */
	final AdapterException[] send(MetadataSet table, Object[][] rows) throws AdapterException {
		DmlBatch batch = new DmlBatch();
		batch.operation = operation;
		batch.table = table;
		batch.columns = columns;
		batch.idIndex = idIndex;
		batch.externalIdColumn = externalIdColumn;
		batch.statementIndex = statementIndex;
		batch.rows = rows;
		count += session.getAdapter(table).executeBatch(batch);
		ArrayList<RowError> errors = batch.getErrors();
		AdapterException[] result = new AdapterException[errors.size()];
		for (int i = 0; i < result.length; i++) {
			RowError e = errors.get(i);
			result[i] = new AdapterException("Row " + (e.getRow() + 1) + ": " + e.getMessage(), e.getSqlState(),
					e.getVendorCode());
		}
		return result;
	}
}
