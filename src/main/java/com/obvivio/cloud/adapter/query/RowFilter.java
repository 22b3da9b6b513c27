package com.obvivio.cloud.adapter.query;

import com.obvivio.cloud.adapter.metadata.Column;

/**
 * Filters the rows a cache load reads by the key column; when incremental, the load continues
 * from rows already loaded.
 */
public class RowFilter extends QueryFilter {
    private final Column column;

    private final boolean incremental;

    public RowFilter(Column column, boolean incremental)
    {
        this.column = column;
        this.incremental = incremental;
    }
}
