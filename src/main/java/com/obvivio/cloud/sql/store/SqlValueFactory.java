package com.obvivio.cloud.sql.store;

/**
 * Creates the objects that hold SQL values as the engine keeps them: Integer, Long, Double and
 * java.sql.Date.
 */
public final class SqlValueFactory
{
	static String revision = "$Revision: #1 $";

	private SqlValueFactory()
	{
	}

	public static Object fromInt(int value)
	{
		return Integer.valueOf(value);
	}

	public static Object fromLong(long value)
	{
		return Long.valueOf(value);
	}

	/**
	 * A double given by its bit pattern, so that every double, negative zero included, is kept.
	 */
	public static Object fromDoubleBits(long bits)
	{
		return Double.valueOf(Double.longBitsToDouble(bits));
	}

	public static Object fromDateMillis(long millis)
	{
		return new java.sql.Date(millis);
	}
}
