package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

/**
 * Splits SQL text into tokens: names and keywords, numbers, 'string' literals, "quoted" names,
 * ? markers and operators. Blanks and comments (-- to the end of the line, and /* ... *&#47;)
 * separate tokens and are skipped. At the end of the text the token is the empty string.
 */
final class Tokenizer
{
	private final String sql;
	private int position;
	private int start;
	private boolean quoted;

	Tokenizer(String sql)
	{
		this.sql = sql;
	}

	/**
	 * The offset in the text where the next token is read from.
	 */
	final int getPosition()
	{
		return position;
	}

	/**
	 * Whether the last token read was a 'string' literal or a "quoted" name.
	 */
	final boolean isQuotedToken()
	{
		return quoted;
	}

	/**
	 * The offset in the text where the last token read begins.
	 */
	final int getTokenStart()
	{
		return start;
	}

	/**
	 * Whether the last token read was a 'string' literal (not a "quoted" name).
	 */
	final boolean isLiteral()
	{
		return quoted && sql.charAt(start) == '\'';
	}

	/**
	 * Reads the next token and returns its text: a literal or quoted name without its quotes
	 * (doubled quotes read as one), anything else as written; the empty string at the end.
	 */
	final String getString() throws AdapterException
	{
		quoted = false;
		skipBlanks();
		int length = sql.length();
		start = position;
		if (position >= length) {
			return "";
		}
		char c = sql.charAt(position);

		if (c == '\'' || c == '"') {
			quoted = true;
			StringBuilder sb = new StringBuilder();
			position++;
			while (true) {
				// An unterminated literal or name is an unexpected token.
				ErrorCodes.check(position < length, 11, sql.substring(start));
				char d = sql.charAt(position++);
				if (d == c) {
					if (position < length && sql.charAt(position) == c) {
						sb.append(c);
						position++;
						continue;
					}
					return sb.toString();
				}
				sb.append(d);
			}
		}

		if (Character.isLetter(c) || c == '_') {
			while (position < length) {
				char d = sql.charAt(position);
				if (!Character.isLetterOrDigit(d) && d != '_' && d != '$') {
					break;
				}
				position++;
			}
			return sql.substring(start, position);
		}

		if (Character.isDigit(c) || (c == '.' && position + 1 < length
				&& Character.isDigit(sql.charAt(position + 1)))) {
			while (position < length && Character.isDigit(sql.charAt(position))) {
				position++;
			}
			if (position < length && sql.charAt(position) == '.') {
				position++;
				while (position < length && Character.isDigit(sql.charAt(position))) {
					position++;
				}
			}
			if (position < length && (sql.charAt(position) == 'E' || sql.charAt(position) == 'e')) {
				int mark = position++;
				if (position < length && (sql.charAt(position) == '+' || sql.charAt(position) == '-')) {
					position++;
				}
				if (position < length && Character.isDigit(sql.charAt(position))) {
					while (position < length && Character.isDigit(sql.charAt(position))) {
						position++;
					}
				} else {
					position = mark;
				}
			}
			return sql.substring(start, position);
		}

		position++;
		if (position < length) {
			String pair = sql.substring(start, position + 1);
			if (pair.equals("<=") || pair.equals(">=") || pair.equals("<>")
					|| pair.equals("!=") || pair.equals("||")) {
				position++;
				return pair;
			}
		}
		return sql.substring(start, position);
	}

	private void skipBlanks()
	{
		int length = sql.length();
		while (position < length) {
			char c = sql.charAt(position);
			if (Character.isWhitespace(c)) {
				position++;
			} else if (sql.startsWith("--", position)) {
				int end = sql.indexOf('\n', position);
				position = end < 0 ? length : end + 1;
			} else if (sql.startsWith("/*", position)) {
				int end = sql.indexOf("*/", position + 2);
				position = end < 0 ? length : end + 2;
			} else {
				break;
			}
		}
	}
}
