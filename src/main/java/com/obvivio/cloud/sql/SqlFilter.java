package com.obvivio.cloud.sql;

/**
 * Chooses the objects of a native schema that are loaded.
 */
public interface SqlFilter
{
}
