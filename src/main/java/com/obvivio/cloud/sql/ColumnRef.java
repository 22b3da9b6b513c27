package com.obvivio.cloud.sql;

/**
 * A reference to a column that a cursor reads.
 */
final class ColumnRef
{
}
