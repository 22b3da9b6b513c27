package com.obvivio.cloud.adapter;

import com.obvivio.cloud.error.AdapterException;

/**
 * The current row of a result: its own values, and one row for each joined parent group.
 */
public interface ResultRow
{
	Object getValue(int index) throws AdapterException;
	
	ResultRow getChildRow(int index) throws AdapterException;
}
