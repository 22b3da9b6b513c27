package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

/**
 * The tokens of a column definition, read one at a time by the adapter that defines the column.
 * Unquoted words come in upper case, a quoted identifier as its text, a string literal with its
 * quotes ('it''s' as written), a number as written, and any other character by itself. The end of
 * the text reads as the empty token.
 */
public class SqlTokens
{
	private final String text;

	private int position;

	/**
	 * Where the last token read began, so that finish can give it back.
	 */
	private int lastStart;

	private String lastToken = "";

	private boolean lastQuoted;

	private boolean lastWord;

	public SqlTokens(String text)
	{
		this.text = text;
	}

	public String nextToken() throws AdapterException
	{
		while (position < text.length() && Character.isWhitespace(text.charAt(position)))
			position++;

		lastStart = position;
		lastQuoted = false;
		lastWord = false;

		if (position >= text.length())
		{
			lastToken = "";
			return lastToken;
		}

		char c = text.charAt(position);

		if (Character.isLetter(c) || c == '_')
		{
			int end = position + 1;

			while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end))
					|| text.charAt(end) == '_' || text.charAt(end) == '$'))
				end++;

			lastToken = text.substring(position, end).toUpperCase();
			lastWord = true;
			position = end;
		}
		else if (Character.isDigit(c))
		{
			int end = position + 1;

			while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'))
				end++;

			lastToken = text.substring(position, end);
			position = end;
		}
		else if (c == '"' || c == '\'')
		{
			// A doubled quote stands for the quote itself.
			StringBuilder sb = new StringBuilder();
			int end = position + 1;

			while (true)
			{
				if (end >= text.length())
					throw ErrorCodes.error(11, text.substring(position));

				char d = text.charAt(end++);

				if (d == c)
				{
					if (end < text.length() && text.charAt(end) == c)
						end++;
					else
						break;
				}

				sb.append(d);
			}

			if (c == '"')
			{
				lastToken = sb.toString();
				lastQuoted = true;
			}
			else
				lastToken = text.substring(position, end);

			position = end;
		}
		else
		{
			lastToken = String.valueOf(c);
			position++;
		}

		return lastToken;
	}

	/**
	 * Reads the next token when it is the given one.
	 */
	public boolean acceptToken(String token) throws AdapterException
	{
		int start = position;

		if (nextToken().equals(token) && !lastQuoted)
			return true;

		position = start;
		return false;
	}

	/**
	 * Reads the next token, which must be the given one.
	 */
	public void expectToken(String token) throws AdapterException
	{
		String next = nextToken();

		if (!next.equals(token) || lastQuoted)
			throw ErrorCodes.error(11, next);
	}

	/**
	 * Reads a whole number, with an optional minus sign.
	 */
	public int nextInt() throws AdapterException
	{
		String token = nextToken();
		boolean negative = false;

		if (token.equals("-"))
		{
			negative = true;
			token = nextToken();
		}

		try
		{
			int value = Integer.parseInt(token);
			return negative ? -value : value;
		}
		catch (NumberFormatException e)
		{
			throw ErrorCodes.error(11, token);
		}
	}

	/**
	 * Reads a name: an unquoted word (in upper case) or a quoted identifier.
	 */
	public String nextName() throws AdapterException
	{
		String token = nextToken();

		if (!lastWord && !lastQuoted)
			throw ErrorCodes.error(11, token);

		return token;
	}

	/**
	 * Ends a column definition: the ',' or ')' that ended it is given back, so that the statement's
	 * own parser reads it next and sees whether more columns follow.
	 */
	public void finish()
	{
		if (!lastQuoted && (lastToken.equals(",") || lastToken.equals(")")))
			position = lastStart;
	}

	/**
	 * The last token as written: an unquoted word keeps its case.
	 */
	final String asWritten()
	{
		return lastQuoted ? lastToken : text.substring(lastStart, position);
	}

	/**
	 * Whether the last token read was a quoted identifier.
	 */
	final boolean isQuoted()
	{
		return lastQuoted;
	}

	/**
	 * Whether the last token read was an unquoted word.
	 */
	final boolean isWord()
	{
		return lastWord;
	}
}
