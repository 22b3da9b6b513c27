/*
 * Models one node of a tree of query blocks: each block holds a table cursor, the table and
 * metadata taken from it, its own columns and an ordered list of child groups. Columns are
 * addressed by one flat position across the tree. A block's own columns come first, then each
 * child's full range in child order. So getTotalCount, isEditable, getField and findColumnIndex
 * walk the children, adding or subtracting the sizes of the ranges they pass.
 */
package com.obvivio.cloud.adapter.query;

import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.sql.SqlField;
import com.obvivio.cloud.sql.SqlOptions;
import com.obvivio.cloud.sql.SqlRowSource;
import com.obvivio.cloud.sql.SqlTable;
import com.obvivio.cloud.sql.TableCursor;

import java.util.ArrayList;

public abstract class QueryBlock {
    static String revision = "$Revision: #1 $";

    final private SqlTable table;

    final private ArrayList<Column> columns;

    private final ArrayList<QueryGroup> children = new ArrayList<QueryGroup>();

    final MetadataSet metadata;

    final TableCursor context;

    /**
     * Starts an empty block whose table and metadata come from the cursor; the cursor's table must
     * be a SqlTable or the cast fails.
     */
    protected QueryBlock(TableCursor context)
    {
        columns = new ArrayList<Column>();
        table = (SqlTable) context.getTable();
        metadata = table.metadata;
        this.context = context;
    }

    /**
     * Copies a block: a new list holds the same Column objects, each child group is cloned through
     * its own clone, and table, metadata and cursor are shared with the source.
     */
    protected QueryBlock(QueryBlock block)
    {
        columns = (ArrayList<Column>) block.columns.clone();
        for (int i = 0; i < block.children.size(); i++) {
            children.add(block.children.get(i).clone());
        }
        table = block.table;
        metadata = block.metadata;
        context = block.context;
    }

    public MetadataSet getMetadata()
    {
        return metadata;
    }

    public SqlTable getTable()
    {
        return table;
    }

    public TableCursor getContext()
    {
        return context;
    }

    /**
     * Adds one child group for each row source that SqlRowSource.nextChild yields for this cursor,
     * stopping at null. The next source is fetched before the new group loads its own children
     * from the same list, so the sibling is taken first.
     */
    public void load(ArrayList<SqlRowSource> contexts)
    {
        for (SqlRowSource parentCursor = SqlRowSource.nextChild(contexts, context, false); parentCursor != null;) {
            QueryGroup group = new QueryGroup(parentCursor.cursor, parentCursor.link);
            children.add(group);
            parentCursor = SqlRowSource.nextChild(contexts, context, false);
            group.load(contexts);
        }
    }

    public void addChild(QueryGroup group)
    {
        children.add(group);
    }

    public QueryGroup getChild(int index)
    {
        return children.get(index);
    }

    public int getChildCount()
    {
        return children.size();
    }

    public void addColumn(Column column)
    {
        columns.add(column);
    }

    public int getColumnCount()
    {
        return columns.size();
    }

    public Column getColumn(int index)
    {
        return columns.get(index);
    }

    /**
     * Compares by identity, not equals, so an equal but distinct Column gives -1.
     */
    public int indexOfColumn(Column col)
    {
        int size = columns.size();
        for (int i = 0; i < size; i++) {
            if (col == columns.get(i)) {
                return i;
            }
        }
        return -1;
    }

    public int getTotalCount()
    {
        int total = columns.size();
        for (int i = 0; i < children.size(); i++) {
            total += children.get(i).getTotalCount();
        }
        return total;
    }

    /**
     * Searches own columns by name only when this cursor knows the parent column, then each child,
     * shifting a child's answer by the positions before it. When a child's cursor knows the column
     * and the name matches its relationship key column, the group's relation index is returned as
     * given. Gives -1 when nothing matches.
     */
    public int findColumnIndex(String parentColumn, String childTable, String childColumnName)
    {
        int resultPos = columns.size();
        if (context.findColumn(parentColumn, childTable) != null) {
            for (int i = 0; i < resultPos; i++) {
                if (childColumnName.equals(columns.get(i).getName())) {
                    return i;
                }
            }
        }
        int index = resultPos;
        for (int i = 0; i < children.size(); i++) {
            QueryGroup group = children.get(i);
            int nestedIndex = group.findColumnIndex(parentColumn, childTable, childColumnName);
            if (nestedIndex != -1) {
                return nestedIndex + index;
            }
            else if (group.getContext().findColumn(parentColumn, childTable) != null) {
                String columnName = group.getRelationship().getPkColumn().getName();
                if (childColumnName.equals(columnName)) {
                    return group.getRelationIndex();
                }
            }
            index += group.getTotalCount();
        }
        return -1;
    }

    /**
     * Depth-first, pre-order: this cursor first, then each child subtree; the first cursor whose
     * findColumn is non-null wins, else null.
     */
    public TableCursor findContext(String colTable, String colName)
    {
        if (context.findColumn(colTable, colName) != null) {
            return context;
        }
        for (int i = 0; i < children.size(); i++) {
            QueryGroup group = children.get(i);
            TableCursor foundContext = group.findContext(colTable, colName);
            if (foundContext != null) {
                return foundContext;
            }
        }
        return null;
    }

    /**
     * An own position is editable only when the cursor's options are not read-only and the column
     * supports 30; a higher position goes to the child whose range holds it, and one past every
     * range gives false.
     */
    public boolean isEditable(int position)
    {
        if (position < columns.size()) {
            Column column = getColumn(position);
            return !((SqlOptions)context).readOnly && column.supports(30);
        }
        int offset = position - columns.size();
        for (int i = 0; i < children.size(); i++) {
            QueryGroup group = children.get(i);
            int max = group.getTotalCount();
            if (offset < max) {
                return group.isEditable(offset);
            }
            offset -= group.getTotalCount();
        }
        return false;
    }

    /**
     * With 3 own columns and children of totals 2 and 4, position 6 gives offset 3, then 1 after
     * the first child, so the second child's getField(1) answers; past every range, null.
     */
    public SqlField getField(int position)
    {
        if (position < columns.size()) {
            int index = columns.get(position).getFieldIndex();
            return table.getField(index);
        }
        int offset = position - columns.size();
        for (int i = 0; i < children.size(); i++) {
            QueryGroup group = children.get(i);
            int max = group.getTotalCount();
            if (offset < max) {
                return group.getField(offset);
            }
            offset -= max;
        }
        return null;
    }

    public void collectContexts(ArrayList<TableCursor> contexts)
    {

        contexts.add(this.context);
        for (int i = 0; i < children.size(); i++) {
            QueryGroup group = children.get(i);
            group.collectContexts(contexts);
        }
    }
}
