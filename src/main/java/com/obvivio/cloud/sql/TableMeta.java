package com.obvivio.cloud.sql;

/**
 * The table a cursor reads, as a cursor reports it.
 */
public interface TableMeta
{
}
