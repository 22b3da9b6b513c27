/*
 * Wraps the tested operand as a condition-tree node whose kind is always 34, read back through
 * getOperand.
 */
package com.obvivio.cloud.adapter.query;

/**
 * IS NULL of a column.
 */
public class NullCondition extends QueryCondition {
    private final QueryCondition operand;

    public NullCondition(QueryCondition operand)
    {
        super(34);
        this.operand = operand;
    }

    public QueryCondition getOperand()
    {
        return operand;
    }
}
