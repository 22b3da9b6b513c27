package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.MetadataSet;

/**
 * The source a table cursor is created on: a table and its metadata.
 */
public interface SqlDefinition
{
	MetadataSet getMetadata();
}
