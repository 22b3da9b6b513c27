package com.obvivio.cloud.adapter;

/**
 * The error the server reported for one row of a DML batch.
 */
public class RowError
{
	public RowError(int statementIndex, int row, String message, String sqlState, int vendorCode)
	{
		this.statementIndex = statementIndex;
		this.row = row;
		this.message = message;
		this.sqlState = sqlState;
		this.vendorCode = vendorCode;
	}
	
	/**
	 * The row's position in its batch.
	 */
	public int getRow()
	{
		return row;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public String getSqlState()
	{
		return sqlState;
	}
	
	public int getVendorCode()
	{
		return vendorCode;
	}
	
	private final int statementIndex;
	
	private final int row;
	
	private final String message;
	
	private final String sqlState;
	
	private final int vendorCode;
}
