package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.AdapterContext;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.math.BigDecimal;

/**
 * Reads the value of a DEFAULT clause: a string literal, a number (with an optional sign), NULL,
 * TRUE, FALSE, or one of the functions TODAY(), NOW(), CURRENT_DATE and CURRENT_TIMESTAMP.
 */
public final class SqlValueParser
{
	/**
	 * Reads one value from the tokens. The column's length and scale are kept for
	 * {@link SqlValue#evaluate}, which converts the value to the column's SQL type.
	 */
	public static SqlValue parse(AdapterContext context, SqlTokens tokens, int sqlType,
			int length, int scale) throws AdapterException
	{
		String token = tokens.nextToken();

		if (token.startsWith("'"))
		{
			String text = token.substring(1, token.length() - 1).replace("''", "'");
			return new SqlValue(SqlValue.VALUE, text, length, scale);
		}

		if (tokens.isWord())
		{
			if (token.equals("NULL"))
				return new SqlValue(SqlValue.VALUE, null, length, scale);
			if (token.equals("TRUE"))
				return new SqlValue(SqlValue.TRUE, Boolean.TRUE, length, scale);
			if (token.equals("FALSE"))
				return new SqlValue(SqlValue.FALSE, Boolean.FALSE, length, scale);

			int functionId = 0;

			if (token.equals("TODAY") || token.equals("CURRENT_DATE"))
				functionId = SqlValue.TODAY;
			else if (token.equals("NOW") || token.equals("CURRENT_TIMESTAMP"))
				functionId = SqlValue.NOW;

			// TODAY and NOW take empty parentheses; the CURRENT_ names may have them.
			if (tokens.acceptToken("("))
				tokens.expectToken(")");
			else if (!token.startsWith("CURRENT_"))
				throw ErrorCodes.error(11, token);

			return new SqlValue(SqlValue.FUNCTION, Integer.valueOf(functionId), length, scale);
		}

		String sign = "";

		if (token.equals("-") || token.equals("+"))
		{
			sign = token.equals("-") ? "-" : "";
			token = tokens.nextToken();
		}

		try
		{
			return new SqlValue(SqlValue.VALUE, new BigDecimal(sign + token), length, scale);
		}
		catch (NumberFormatException e)
		{
			throw ErrorCodes.error(11, token);
		}
	}
}
