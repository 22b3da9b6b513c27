package com.obvivio.cloud.adapter;

/**
 * Options that decide how native names become table and column names in the map. By default
 * names keep their native case (Account, Name), and a reserved SQL word gets the suffix "_".
 */
public class MapOptions
{
	public MapOptions()
	{
	}
	
	public boolean isUpperCase()
	{
		return upperCase;
	}
	
	/**
	 * Appended to a name that is a reserved SQL word.
	 */
	public String getReservedWordSuffix()
	{
		return reservedWordSuffix;
	}
	
	protected boolean upperCase = false;
	
	protected String reservedWordSuffix = "_";
}
