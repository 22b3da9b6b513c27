package com.obvivio.cloud.sql;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.util.ArrayList;

/**
 * Reads a SELECT statement into its select steps.
 */
final class Parser
{
	static String revision = "$Revision: #1 $";

	private final Session session;
	private final DatabaseContext context;
	private final Tokenizer tokenizer;
	private final ArrayList<SelectStep> steps = new ArrayList<SelectStep>();

	Parser(Session session, DatabaseContext context, Tokenizer tokenizer)
	{
		this.session = session;
		this.context = context;
		this.tokenizer = tokenizer;
	}

	/**
	 * Starts a statement: no steps read yet.
	 */
	final void begin()
	{
		steps.clear();
	}

	/**
	 * Reads the opening parentheses before the SELECT keyword and returns how many there were.
	 */
	final int parseStart() throws AdapterException
	{
		int brackets = 0;
		String token = tokenizer.getString();
		while (token.equals("(") && !tokenizer.isQuotedToken()) {
			brackets++;
			token = tokenizer.getString();
		}
		if (!token.equalsIgnoreCase("SELECT") || tokenizer.isQuotedToken()) {
			throw ErrorCodes.error(11, token);
		}
		return brackets;
	}

	/**
	 * Reads the rest of a SELECT whose opening parentheses were read.
	 *
	 * @param brackets the number of opening parentheses to close
	 * @param columns the names of the result columns, or null
	 * @param resolve whether the names are resolved at once
	 * @param type the kind of node the query is read for
	 */
	final SelectStep parseQuery(int brackets, Names.Ref[] columns, boolean resolve, int type)
			throws AdapterException
	{
		throw new AdapterException("Views come with issue 7", "HYC00", 0);
	}

	/**
	 * Marks the steps read so far as those of the given view.
	 */
	final void setSubquery(PreparedQuery query)
	{
		for (int i = 0; i < steps.size(); i++) {
			steps.get(i).subquery = query;
		}
	}

	final SelectStep[] getSteps()
	{
		return steps.toArray(new SelectStep[steps.size()]);
	}
}
