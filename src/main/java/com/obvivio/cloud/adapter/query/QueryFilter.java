package com.obvivio.cloud.adapter.query;

/**
 * A filter added to one run of a query, on top of its condition.
 */
public abstract class QueryFilter {
}
