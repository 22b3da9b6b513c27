package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.ResultRow;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.error.AdapterException;
import com.sforce.soap.partner.sobject.SObject;

import java.util.List;

/**
 * A row of a Salesforce result: the field values of the current record, in the order of the
 * selected columns (the order of the record's elements in the response).
 */
abstract class AbstractSforceRow implements ResultRow
{
	static String revision = "$Revision: #1 $";

	final SforceAdapter connection;

	final ObjectTypeDescriptor metadata;

	final ColumnDescriptor[] columns;

	/**
	 * The definition the row was queried for; null for rows of a plain field list.
	 */
	final QueryDefinition query;

	private SObject record;

	private List<Object> values;

	AbstractSforceRow(SforceAdapter connection, ObjectTypeDescriptor metadata,
			ColumnDescriptor[] columns)
	{
		this.connection = connection;
		this.metadata = metadata;
		this.columns = columns;
		this.query = null;
	}

	AbstractSforceRow(SforceAdapter connection, QueryDefinition query)
	{
		this.connection = connection;
		this.metadata = (ObjectTypeDescriptor) query.getMetadata().getDescriptor();
		this.columns = new ColumnDescriptor[query.getColumnCount()];
		for (int n = 0; n < columns.length; n++)
			columns[n] = (ColumnDescriptor) query.getColumn(n).getTypeDescriptor();
		this.query = query;
	}

	/**
	 * Makes the record the current row; null clears it.
	 */
	final void loadResult(SObject record)
	{
		this.record = record;
		values = (record == null) ? null : record.getAny();
	}

	public Object getValue(int index) throws AdapterException
	{
		return values.get(index);
	}

	/**
	 * The current record.
	 */
	public Object getSource() throws AdapterException
	{
		return record;
	}

	/**
	 * Every row read is a row of the result.
	 */
	public boolean isDone() throws AdapterException
	{
		return false;
	}

	public ResultRow getChildRow(int index) throws AdapterException
	{
		throw new AdapterException("Joined rows come with issue 6", "HYC00", 0);
	}

	/**
	 * The query's column at that position.
	 */
	Column getColumn(int index)
	{
		return query.getColumn(index);
	}

	final void appendDescriptor(StringBuilder buffer)
	{
		for (int n = 0; n < columns.length; n++)
		{
			if (n > 0)
				buffer.append(',');
			buffer.append(columns[n].getName());
		}
	}

	final void appendValues(StringBuilder buffer)
	{
		for (int n = 0; n < columns.length && values != null && n < values.size(); n++)
		{
			buffer.append(n == 0 ? ":" : ",");
			columns[n].valueType.appendValue(buffer, values.get(n));
		}
	}
}
