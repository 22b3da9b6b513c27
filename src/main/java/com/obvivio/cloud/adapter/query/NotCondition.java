/*
 * Wraps the negated condition as a condition-tree node whose kind is always 20, read back through
 * getOperand.
 */
package com.obvivio.cloud.adapter.query;

/**
 * NOT of a condition.
 */
public class NotCondition extends QueryCondition {
    private final QueryCondition operand;

    public NotCondition(QueryCondition operand)
    {
        super(20);
        this.operand = operand;
    }

    public QueryCondition getOperand()
    {
        return operand;
    }
}
