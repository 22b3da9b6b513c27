package com.obvivio.cloud.sql;

/**
 * A SELECT nested in an expression (IN (SELECT ...)).
 */
final class Subquery
{
	static String revision = "$Revision: #1 $";

	/** The subquery does not depend on the row of the outer query, so it is run once */
	boolean resolved;
}
