package com.obvivio.cloud.adapter;

import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.ColumnOverride;
import com.obvivio.cloud.adapter.metadata.MetadataSet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of one INSERT, UPDATE, DELETE or UPSERT statement for one table, sent to the adapter
 * together. Each row holds one value per column, in column order.
 */
public class DmlBatch
{
	/**
	 * 1 create, 2 delete by id (the id is column 0 of each row), 3 update, 4 upsert.
	 */
	public int operation;
	
	public MetadataSet table;
	
	public Column[] columns;
	
	/**
	 * The position of the id column in columns, or -1 when there is none.
	 */
	public int idIndex = -1;
	
	/**
	 * The column an upsert matches rows on.
	 */
	public Column externalIdColumn;
	
	public Object[][] rows;
	
	/**
	 * Columns whose values are written through a relationship; null when there are none.
	 */
	public Overrides overrides;
	
	/**
	 * The position of the statement in its request, reported with each row error.
	 */
	public int statementIndex;
	
	private final ArrayList<RowError> errors = new ArrayList<RowError>();
	
	public int getStatementIndex()
	{
		return statementIndex;
	}
	
	public void addError(RowError error)
	{
		errors.add(error);
	}
	
	/**
	 * The errors of the rows that failed, in the order they were reported.
	 */
	public ArrayList<RowError> getErrors()
	{
		return errors;
	}
	
	/**
	 * The override of each overridden column.
	 */
	public static class Overrides extends HashMap<Column, ColumnOverride>
	{
		private static final long serialVersionUID = 1L;
		
		public ColumnOverride getOverride(Column column)
		{
			return get(column);
		}
	}
}
