package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A value as a DEFAULT clause writes it (see {@link SqlValueParser}): a literal, TRUE or FALSE, or
 * a function without arguments.
 */
public class SqlValue
{
	/** Kind of a literal, NULL included. */
	public static final int VALUE = 1;

	public static final int TRUE = 4;

	public static final int FALSE = -4;

	/** Kind of a function; the function is told by its id. */
	public static final int FUNCTION = 7;

	/** Function id of TODAY() and CURRENT_DATE. */
	public static final int TODAY = 9;

	/** Function id of NOW() and CURRENT_TIMESTAMP. */
	public static final int NOW = 42;

	private final int kind;

	/**
	 * The literal: a String, a BigDecimal, a Boolean or null; for a function its id.
	 */
	private final Object value;

	private final int length;

	private final int scale;

	SqlValue(int kind, Object value, int length, int scale)
	{
		this.kind = kind;
		this.value = value;
		this.length = length;
		this.scale = scale;
	}

	/**
	 * The kind of the value: VALUE, TRUE, FALSE or FUNCTION.
	 */
	public int getKind()
	{
		return kind;
	}

	public boolean matchesFunction(int functionId)
	{
		return kind == FUNCTION && ((Integer) value).intValue() == functionId;
	}

	/**
	 * The value of a literal, TRUE or FALSE as the given java.sql.Types type: a String (of at most
	 * the column's length, when it has one), an Integer, a Long, a Double, a BigDecimal (at the
	 * column's scale), a Boolean, or a Date, Time or Timestamp read from its JDBC escape form.
	 * NULL gives null. A value that does not convert fails with error 1200.
	 */
	public Object evaluate(AbstractAdapter adapter, int sqlType) throws AdapterException
	{
		if (kind == FUNCTION)
			throw ErrorCodes.error(46);

		if (value == null)
			return null;

		String text = value.toString();

		try
		{
			switch (sqlType)
			{
			case Types.BOOLEAN:
			case Types.BIT:
				if (value instanceof Boolean)
					return value;
				if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false"))
					return Boolean.valueOf(text);
				break;
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.TINYINT:
				return Integer.valueOf(new BigDecimal(text).intValueExact());
			case Types.BIGINT:
				return Long.valueOf(new BigDecimal(text).longValueExact());
			case Types.DOUBLE:
			case Types.FLOAT:
			case Types.REAL:
				return Double.valueOf(text);
			case Types.DECIMAL:
			case Types.NUMERIC:
				return new BigDecimal(text).setScale(scale, RoundingMode.HALF_UP);
			case Types.DATE:
				return Date.valueOf(text);
			case Types.TIME:
				return Time.valueOf(text);
			case Types.TIMESTAMP:
				return Timestamp.valueOf(text);
			default:
				if (value instanceof String && (length <= 0 || text.length() <= length))
					return text;
				break;
			}
		}
		catch (IllegalArgumentException e)
		{
			// NumberFormatException is one too.
		}
		catch (ArithmeticException e)
		{
		}

		throw ErrorCodes.error(1200, text);
	}
}
