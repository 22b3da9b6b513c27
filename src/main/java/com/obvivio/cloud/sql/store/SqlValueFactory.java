package com.obvivio.cloud.sql.store;

/**
 * Creates the objects that hold SQL values as the engine keeps them: Integer, Long, Double and
 * java.sql.Date.
 */
public final class SqlValueFactory
{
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

	/**
	 * The value as the engine keeps values of the java.sql.Types type: a number, boolean, date,
	 * time or timestamp is made from another kind of number, from a date or from its text; any
	 * other type keeps the value (text when it is not a string). Null stays null.
	 */
	public static Object convert(Object value, int sqlType)
	{
		if (value == null) {
			return null;
		}
		String text = value instanceof java.util.Date ? null : value.toString().trim();
		switch (sqlType) {
		case java.sql.Types.INTEGER:
		case java.sql.Types.SMALLINT:
		case java.sql.Types.TINYINT:
			return value instanceof Integer ? value : Integer.valueOf(new java.math.BigDecimal(text).intValue());
		case java.sql.Types.BIGINT:
			return value instanceof Long ? value : Long.valueOf(new java.math.BigDecimal(text).longValue());
		case java.sql.Types.DOUBLE:
		case java.sql.Types.FLOAT:
		case java.sql.Types.REAL:
			return value instanceof Double ? value : Double.valueOf(text);
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			return value instanceof java.math.BigDecimal ? value : new java.math.BigDecimal(text);
		case java.sql.Types.BOOLEAN:
		case java.sql.Types.BIT:
			return value instanceof Boolean ? value : Boolean.valueOf(text);
		case java.sql.Types.DATE:
			return value instanceof java.sql.Date ? value : text == null
					? new java.sql.Date(((java.util.Date) value).getTime()) : java.sql.Date.valueOf(text.substring(0, 10));
		case java.sql.Types.TIME:
			return value instanceof java.sql.Time ? value : text == null
					? new java.sql.Time(((java.util.Date) value).getTime()) : java.sql.Time.valueOf(text);
		case java.sql.Types.TIMESTAMP:
			return value instanceof java.sql.Timestamp ? value : text == null
					? new java.sql.Timestamp(((java.util.Date) value).getTime()) : java.sql.Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
		default:
			return value instanceof String ? value : value.toString();
		}
	}
}
