package com.obvivio.cloud.adapter.query;

/**
 * A condition of a QueryDefinition, as a tree. The kind is the SQL operator code: 2 a boolean
 * column, 20 NOT, 21 to 27 comparisons and LIKE, 28 AND, 29 OR, 30 IN, 34 IS NULL.
 */
public abstract class QueryCondition {
    private final int kind;

    protected QueryCondition(int kind)
    {
        this.kind = kind;
    }

    public int getKind()
    {
        return kind;
    }

    /**
     * A null operand is left out, so and(null, c) is c.
     */
    public static QueryCondition and(QueryCondition left, QueryCondition right)
    {
        return join(28, left, right);
    }

    public static QueryCondition or(QueryCondition left, QueryCondition right)
    {
        return join(29, left, right);
    }

    private static QueryCondition join(int kind, QueryCondition left, QueryCondition right)
    {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return new Junction(kind, left, right);
    }

    /**
     * AND (28) or OR (29) of two conditions.
     */
    public static class Junction extends QueryCondition {

        private final QueryCondition left;

        private final QueryCondition right;

        Junction(int kind, QueryCondition left, QueryCondition right)
        {
            super(kind);
            this.left = left;
            this.right = right;
        }

        public QueryCondition getLeft()
        {
            return left;
        }

        public QueryCondition getRight()
        {
            return right;
        }
    }
}
