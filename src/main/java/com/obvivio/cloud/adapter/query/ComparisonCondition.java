package com.obvivio.cloud.adapter.query;

/**
 * A column compared with a value; the kind is the operator, 21 to 26 or 27 for LIKE. The column is
 * always the operand, whichever side of the SQL text it stood on.
 */
public class ComparisonCondition extends QueryCondition {
    private final QueryCondition operand;

    private final RowValueSource value;

    public ComparisonCondition(int operator, QueryCondition operand, RowValueSource value)
    {
        super(operator);
        this.operand = operand;
        this.value = value;
    }

    public QueryCondition getOperand()
    {
        return operand;
    }

    /**
     * Supplies the compared value.
     */
    public RowValueSource getValue()
    {
        return value;
    }
}
