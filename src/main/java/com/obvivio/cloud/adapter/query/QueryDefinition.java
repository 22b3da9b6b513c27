package com.obvivio.cloud.adapter.query;

import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.adapter.metadata.Relationship;
import com.obvivio.cloud.sql.SqlRowSource;
import com.obvivio.cloud.sql.TableCursor;

import java.util.ArrayList;

/**
 * A query of one table for the adapter: its columns, its parent groups (QueryBlock), its
 * subqueries over child relationships, its condition and options. A subquery has the relationship
 * it reads through as its link.
 */
public class QueryDefinition extends QueryBlock {
    /** Also read deleted rows, with their IsDeleted flag. */
    public boolean includeDeleted;

    /** Also read the last modified time of each row. */
    public boolean includeLastModified;

    /** Each row's native record is attached to the table. */
    public boolean grouped;

    /** Rows the cursor marks as done are skipped. */
    public boolean sorted;

    public boolean resetBeforeLoad;

    public boolean resetAfterLoad;

    private final Relationship link;

    private QueryCondition condition;

    private ArrayList<QueryDefinition> subqueries = new ArrayList<QueryDefinition>();

    private ArrayList<QueryFilter> filters = new ArrayList<QueryFilter>();

    private RowFilter rowFilter;

    private OrderBy orderBy;

    /**
     * @param link the child relationship a subquery reads through; null for a top query.
     */
    public QueryDefinition(TableCursor context, Relationship link)
    {
        super(context);
        this.link = link;
    }

    /**
     * Copy constructor: groups and subqueries are cloned, the filter list is copied, and columns,
     * conditions and filters themselves are shared.
     */
    protected QueryDefinition(QueryDefinition definition)
    {
        super(definition);
        link = definition.link;
        includeDeleted = definition.includeDeleted;
        includeLastModified = definition.includeLastModified;
        grouped = definition.grouped;
        sorted = definition.sorted;
        resetBeforeLoad = definition.resetBeforeLoad;
        resetAfterLoad = definition.resetAfterLoad;
        condition = definition.condition;
        for (int i = 0; i < definition.subqueries.size(); i++) {
            subqueries.add(definition.subqueries.get(i).clone());
        }
        filters = new ArrayList<QueryFilter>(definition.filters);
        rowFilter = definition.rowFilter;
        orderBy = definition.orderBy;
    }

    @Override
    public QueryDefinition clone()
    {
        return new QueryDefinition(this);
    }

    public QueryCondition getCondition()
    {
        return condition;
    }

    /**
     * ANDs the condition to the conditions already added.
     */
    public void addCondition(QueryCondition next)
    {
        condition = QueryCondition.and(condition, next);
    }

    public void addFilter(QueryFilter filter)
    {
        filters.add(filter);
    }

    /**
     * Replaces the row filter; null removes it.
     */
    public void setFilter(RowFilter filter)
    {
        rowFilter = filter;
    }

    public int getSubqueryCount()
    {
        return subqueries.size();
    }

    public QueryDefinition getSubquery(int index)
    {
        return subqueries.get(index);
    }

    public boolean hasLink()
    {
        return link != null;
    }

    /**
     * The relationship a subquery reads through; its native child relationship names the FROM.
     */
    public Relationship getLink()
    {
        return link;
    }

    /**
     * Null when the rows come in no particular order.
     */
    public OrderBy getOrderBy()
    {
        return orderBy;
    }

    /**
     * Sorts the rows on the column, descending or ascending.
     */
    public void setOrderBy(Column item, boolean descending)
    {
        orderBy = new OrderBy(item, descending);
    }

    /**
     * The values of a row: this block's total, then each subquery's values.
     */
    public int getAllColumnCount()
    {
        int total = getTotalCount();
        for (int i = 0; i < subqueries.size(); i++) {
            total += subqueries.get(i).getAllColumnCount();
        }
        return total;
    }

    /**
     * Adds a subquery for each child table that the list joins to this table, removing the join
     * entries it uses, and loads the subquery's own parent groups from the same list.
     */
    public void collectRefs(ArrayList<SqlRowSource> contexts)
    {
        for (SqlRowSource childCursor = SqlRowSource.nextChild(contexts, getContext(), true); childCursor != null;) {
            QueryDefinition subquery = new QueryDefinition(childCursor.cursor, childCursor.link);
            subqueries.add(subquery);
            childCursor = SqlRowSource.nextChild(contexts, getContext(), true);
            subquery.load(contexts);
        }
    }

    /**
     * Completes the query once its groups and subqueries are known: a block without columns reads
     * the columns its table's cursor uses, a query without a condition takes the one pushed to
     * its cursor, and each group learns where its referring column stands.
     */
    public void finish()
    {
        finish(this);
        if (condition == null) {
            condition = getContext().getQuery();
        }
        for (int i = 0; i < subqueries.size(); i++) {
            subqueries.get(i).finish();
        }
    }

    private static void finish(QueryBlock block)
    {
        if (block.getColumnCount() == 0) {
            MetadataSet metadata = block.getMetadata();
            for (int i = 0; i < metadata.getColumnCount(); i++) {
                if (block.getContext().usesColumn(i)) {
                    block.addColumn(metadata.getColumn(i));
                }
            }
        }
        for (int i = 0; i < block.getChildCount(); i++) {
            QueryGroup group = block.getChild(i);
            group.relationIndex = block.indexOfColumn(group.getRelationship().getFkColumn());
            finish(group);
        }
    }

    /**
     * No size statistics are kept, so the estimate is always 0.
     */
    public int getEstimate()
    {
        return 0;
    }

    /**
     * As in a block, then in each subquery, whose values follow the block's total.
     */
    @Override
    public int findColumnIndex(String parentColumn, String childTable, String childColumnName)
    {
        int index = super.findColumnIndex(parentColumn, childTable, childColumnName);
        int offset = getTotalCount();
        for (int i = 0; index == -1 && i < subqueries.size(); i++) {
            index = subqueries.get(i).findColumnIndex(parentColumn, childTable, childColumnName);
            if (index != -1) {
                index += offset;
            }
            offset += subqueries.get(i).getAllColumnCount();
        }
        return index;
    }

    /**
     * Contexts of this block and its groups, then of each subquery.
     */
    @Override
    public void collectContexts(ArrayList<TableCursor> contexts)
    {
        super.collectContexts(contexts);
        for (int i = 0; i < subqueries.size(); i++) {
            subqueries.get(i).collectContexts(contexts);
        }
    }

    /**
     * The column the rows are sorted on, and the direction.
     */
    public static class OrderBy {

        private final Column item;

        private final boolean descending;

        OrderBy(Column item, boolean descending)
        {
            this.item = item;
            this.descending = descending;
        }

        public Column getItem()
        {
            return item;
        }

        public boolean isDescending()
        {
            return descending;
        }
    }
}
