package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;

import java.util.ArrayList;

/**
 * A SELECT nested in an expression (IN (SELECT ...)).
 */
final class Subquery
{
	/** The subquery does not depend on the row of the outer query, so it is run once */
	boolean resolved;

	/** The select, and the connection it runs on */
	Select select;
	Session session;

	/** The values of its first column, once run */
	private Object[] values;

	/**
	 * The values of the first column of the subquery's rows; the subquery runs on the first
	 * call.
	 */
	final Object[] getValues() throws AdapterException
	{
		if (values == null) {
			ArrayList<Object[]> rows = select.readRows(session);
			values = new Object[rows.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = rows.get(i)[0];
			}
		}
		return values;
	}
}
