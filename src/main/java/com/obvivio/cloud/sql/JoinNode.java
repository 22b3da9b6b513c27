package com.obvivio.cloud.sql;

/**
 * A node of the join tree that a query is run through: a cursor over one table, a nested join
 * of several tables, or a join evaluated apart from them.
 */
abstract class JoinNode
{
	/**
	 * Forget the values that the node's expressions took from nodes other than the given one.
	 */
	void release(JoinNode ignore)
	{
	}
}
