package com.obvivio.cloud.adapter;

import com.obvivio.cloud.error.AdapterException;

/**
 * Rows of a query, read forward. Nested cursors hold the rows of the query's subqueries for the
 * current row.
 */
public interface ResultCursor extends ResultRow
{
	boolean next() throws AdapterException;
	
	void close() throws AdapterException;
	
	/**
	 * The native record of the current row.
	 */
	Object getSource() throws AdapterException;
	
	/**
	 * Whether the current row was already returned, so a sorted read skips it.
	 */
	boolean isDone() throws AdapterException;
	
	ResultCursor getNestedCursor(int index) throws AdapterException;
}
