package com.obvivio.cloud.sql;

/**
 * A reference to a column that a cursor reads.
 */
final class ColumnRef
{
	static String revision = "$Revision: #1 $";
}
