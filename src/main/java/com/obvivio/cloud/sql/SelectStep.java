package com.obvivio.cloud.sql;

/**
 * One SELECT of a parsed statement, and the view it was read from when it is a view's.
 */
final class SelectStep
{
	Select select;

	/** The view whose query this step is, or null */
	PreparedQuery subquery;

	SelectStep(Select select)
	{
		this.select = select;
	}
}
