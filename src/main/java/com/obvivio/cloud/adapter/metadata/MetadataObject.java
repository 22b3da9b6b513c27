package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.error.AdapterException;

/**
 * A table as a CREATE TABLE or ALTER TABLE statement names it: a table of the map, or one being
 * defined. Field definitions read the table's name and the adapter's definition of it.
 */
public interface MetadataObject
{
	String getName();

	/**
	 * The adapter's definition of the table (for Salesforce an SforceObjectMetadata).
	 */
	Object getDefinition() throws AdapterException;
}
