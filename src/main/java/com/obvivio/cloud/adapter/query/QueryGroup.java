package com.obvivio.cloud.adapter.query;

import com.obvivio.cloud.adapter.metadata.Relationship;
import com.obvivio.cloud.sql.TableCursor;

/**
 * A parent table joined into its block's rows through a relationship, read in the same query as
 * the block (a parent path such as Contact.Account).
 */
public class QueryGroup extends QueryBlock {
    private final Relationship relationship;

    /**
     * Position, among the parent block's columns, of the column that refers to this group's row.
     */
    int relationIndex = -1;

    public QueryGroup(TableCursor context, Relationship relationship)
    {
        super(context);
        this.relationship = relationship;
    }

    protected QueryGroup(QueryGroup group)
    {
        super(group);
        relationship = group.relationship;
        relationIndex = group.relationIndex;
    }

    @Override
    public QueryGroup clone()
    {
        return new QueryGroup(this);
    }

    public Relationship getRelationship()
    {
        return relationship;
    }

    public int getRelationIndex()
    {
        return relationIndex;
    }
}
