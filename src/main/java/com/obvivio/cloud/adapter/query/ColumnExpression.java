package com.obvivio.cloud.adapter.query;

import com.obvivio.cloud.adapter.metadata.Column;

/**
 * A column of the queried table, as the operand of a condition or as a boolean condition itself.
 */
public class ColumnExpression extends QueryCondition {
    private final Column column;

    public ColumnExpression(Column column)
    {
        super(2);
        this.column = column;
    }

    public Column getColumn()
    {
        return column;
    }
}
