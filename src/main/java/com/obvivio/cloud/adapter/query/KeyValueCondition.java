package com.obvivio.cloud.adapter.query;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.error.AdapterException;

/**
 * IN (kind 30): a column whose value is one of a list of key values.
 */
public class KeyValueCondition extends QueryCondition {
    private final QueryCondition expression;

    private final RowValueSource values;

    public KeyValueCondition(QueryCondition expression, RowValueSource values)
    {
        super(30);
        this.expression = expression;
        this.values = values;
    }

    /**
     * The tested operand, a ColumnExpression.
     */
    public QueryCondition getExpression()
    {
        return expression;
    }

    /**
     * The key values, read at the given key position.
     */
    public Object[] getKeyValues(AbstractAdapter adapter, int key)
      throws AdapterException
    {
        return values.getValues(adapter, key);
    }
}
