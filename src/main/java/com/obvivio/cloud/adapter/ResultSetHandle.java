package com.obvivio.cloud.adapter;

import com.obvivio.cloud.error.AdapterException;

/**
 * The result of a procedure call: described columns and their values in the current row.
 */
public interface ResultSetHandle
{
	int getColumnCount();
	
	/**
	 * Moves to the next row; false after the last.
	 */
	boolean nextRow() throws AdapterException;
	
	String getColumnName(int column);
	
	int getColumnType(int column);
	
	Object getValue(int column) throws AdapterException;
}
