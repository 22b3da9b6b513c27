package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.ResultRow;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.query.QueryBlock;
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
	final SforceAdapter connection;

	final ObjectTypeDescriptor metadata;

	final ColumnDescriptor[] columns;

	/**
	 * The definition the row was queried for; null for rows of a plain field list.
	 */
	final QueryDefinition query;

	private SObject record;

	private List<Object> values;

	/**
	 * Position of the first parent record (then the subqueries' results) among the values: after
	 * the selected columns and any forced ones.
	 */
	int nestedOffset;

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
		nestedOffset = columns.length;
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

	/**
	 * The row of the query's parent group at that position: its nested record.
	 */
	public ResultRow getChildRow(int index) throws AdapterException
	{
		return new GroupRow(values == null ? null : values.get(nestedOffset + index), query.getChild(index));
	}

	/**
	 * The row of a parent group: the fields of a nested record (none when the record has no
	 * parent), then the nested records of the group's own groups.
	 */
	static final class GroupRow implements ResultRow
	{
		private final List<Object> values;

		private final QueryBlock group;

		GroupRow(Object record, QueryBlock group)
		{
			this.values = (record instanceof SObject) ? ((SObject) record).getAny() : null;
			this.group = group;
		}

		public Object getValue(int index)
		{
			return values == null ? null : values.get(index);
		}

		public ResultRow getChildRow(int index)
		{
			return new GroupRow(values == null ? null : values.get(group.getColumnCount() + index), group.getChild(index));
		}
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
