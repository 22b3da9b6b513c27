package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.query.ColumnExpression;
import com.obvivio.cloud.adapter.query.KeyValueCondition;
import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.error.AdapterException;

import java.util.LinkedHashSet;

/**
 * The rows of a query whose single condition is a list of key values (IN), read by the keys:
 * one SOQL query for each slice of keys that keeps the text within the SOQL length limit.
 */
class ObjectFilterCursor extends SoqlCursor
{
	private Object[] keys;

	/** The first key of the next slice */
	private int offset;

	ObjectFilterCursor(SforceAdapter connection, QueryDefinition query)
	{
		super(connection, query, null);
	}

	/**
	 * Sets the keys (nulls and repeated keys are left out) and queries the first slice.
	 */
	final void setKeys(Object[] keys) throws AdapterException
	{
		LinkedHashSet<Object> distinct = new LinkedHashSet<Object>();
		for (int n = 0; n < keys.length; n++) {
			if (keys[n] != null) {
				distinct.add(keys[n]);
			}
		}
		this.keys = distinct.toArray();
		offset = 0;
		nextSlice();
	}

	@Override
	public boolean next() throws AdapterException
	{
		while (!super.next()) {
			if (!nextSlice()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Queries the rows of the next slice of keys; false when no key is left.
	 */
	private boolean nextSlice() throws AdapterException
	{
		if (offset >= keys.length) {
			return false;
		}
		Column column = ((ColumnExpression) ((KeyValueCondition) query.getCondition())
				.getExpression()).getColumn();
		StringBuilder soql = new StringBuilder("SELECT ");
		appendDescriptor(soql);
		soql.append(" FROM ").append(metadata.getName()).append(" WHERE ")
				.append(column.getTypeDescriptor().getName()).append(" IN (");
		String tail = "";
		if (query.getOrderBy() != null) {
			tail = " ORDER BY " + query.getOrderBy().getItem().getTypeDescriptor().getName()
					+ (query.getOrderBy().isDescending() ? " DESC" : " ASC");
		}
		SoqlConditionBuilder where = new SoqlConditionBuilder(connection);
		for (int count = 0; offset < keys.length; count++, offset++) {
			String literal = where.literal(column, keys[offset]);
			if (count > 0 && soql.length() + literal.length() + tail.length() + 3
					> SforceAdapter.MAX_SOQL_LENGTH) {
				break;
			}
			soql.append(count == 0 ? "" : ", ").append(literal);
		}
		soql.append(')').append(tail);
		setQueryResult(connection.queryRecords(soql.toString(), query.includeDeleted
				|| connection.getOptions().getQueryMode() == 1));
		return true;
	}
}
