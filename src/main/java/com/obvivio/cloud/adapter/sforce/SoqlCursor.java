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
	static String revision = "$Revision: #1 $";

	private final SoqlQuery soql;

	private QueryResult result;

	private List<SObject> records = ResultConstants.NO_RECORDS;

	private int currentIndex = -1;

	SoqlCursor(SforceAdapter connection, QueryDefinition query, SoqlQuery soql)
	{
		super(connection, query);
		this.soql = soql;
	}

	SoqlCursor(SforceAdapter connection, ObjectTypeDescriptor type, SforceXmlType[] columns)
	{
		super(connection, type, columns);
		this.soql = null;
	}

	final void setQueryResult(QueryResult result)
	{
		this.result = result;
		records = result.getRecords();
		currentIndex = -1;
		loadResult((SObject) null);
	}

	public boolean next() throws AdapterException
	{
		currentIndex++;
		while (currentIndex >= records.size())
		{
			if (result == null || result.isDone() || result.getQueryLocator() == null
					|| connection.isCanceled())
			{
				loadResult((SObject) null);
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
		records = ResultConstants.NO_RECORDS;
		loadResult((SObject) null);
	}

	public ResultCursor getNestedCursor(int index) throws AdapterException
	{
		throw new AdapterException("Child subqueries come with issue 6", "HYC00", 0);
	}
}
