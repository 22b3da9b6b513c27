package com.obvivio.cloud.sql;

/**
 * The set of columns a node takes its rows from.
 */
interface ColumnSet
{
}
