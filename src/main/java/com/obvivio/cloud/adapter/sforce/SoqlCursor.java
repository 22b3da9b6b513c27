package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.ResultCursor;
import com.obvivio.cloud.adapter.query.QueryDefinition;
import com.obvivio.cloud.error.AdapterException;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.util.List;

/**
 * The rows of a SOQL query, read batch by batch with queryMore.
 */
class SoqlCursor extends AbstractSforceRow implements ResultCursor
{
	private QueryResult result;

	private List<SObject> records = PartnerClient.NO_RECORDS;

	private int currentIndex = -1;

	/** For the rows of a subquery: the cursor of the parent rows, and the position of the nested result there */
	private SoqlCursor parent;

	private int parentIndex;

	/** The parent record whose nested rows are read */
	private Object parentRecord;

	SoqlCursor(SforceAdapter connection, QueryDefinition query, SoqlQuery soql)
	{
		super(connection, query);
		// forced columns (IsDeleted, LastModifiedDate) come after the selected ones
		if (soql != null && soql.isDeletedIndex >= nestedOffset)
			nestedOffset++;
		if (soql != null && soql.lastModifiedIndex >= nestedOffset)
			nestedOffset++;
	}

	SoqlCursor(SforceAdapter connection, ObjectTypeDescriptor type, SforceXmlType[] columns)
	{
		super(connection, type, columns);
	}

	final void setQueryResult(QueryResult result)
	{
		this.result = result;
		records = result.getRecords();
		currentIndex = -1;
		loadResult(null);
	}

	public boolean next() throws AdapterException
	{
		if (parent != null && parent.getSource() != parentRecord)
		{
			// the parent moved: read the rows nested in its new record
			parentRecord = parent.getSource();
			Object nested = (parentRecord == null) ? null : parent.getValue(parentIndex);
			if (nested instanceof QueryResult)
				setQueryResult((QueryResult) nested);
			else
				close();
		}
		currentIndex++;
		while (currentIndex >= records.size())
		{
			if (result == null || result.isDone() || result.getQueryLocator() == null
					|| connection.isCanceled())
			{
				loadResult(null);
				return false;
			}
			setQueryResult(connection.queryMore(result.getQueryLocator()));
			currentIndex = 0;
		}
		loadResult(records.get(currentIndex));
		return true;
	}

	public void close() throws AdapterException
	{
		result = null;
		records = PartnerClient.NO_RECORDS;
		loadResult(null);
	}

	/**
	 * The rows of the query's subquery at that position, nested in the current record; the cursor
	 * follows this one's moves.
	 */
	public ResultCursor getNestedCursor(int index) throws AdapterException
	{
		SoqlCursor nested = new SoqlCursor(connection, query.getSubquery(index), null);
		nested.parent = this;
		nested.parentIndex = nestedOffset + query.getChildCount() + index;
		return nested;
	}
}
