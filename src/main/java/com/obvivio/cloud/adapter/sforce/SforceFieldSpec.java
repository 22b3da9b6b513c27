package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.MetadataObject;

/**
 * The Salesforce definition of a table's column, as a column's getDefinition gives it: what
 * {@link SforceFieldMetadata} needs to write the column back as a column definition.
 */
interface SforceFieldSpec
{
	/**
	 * The column's type code (see {@link SforceTypes}).
	 */
	int getTypeCode();

	String getColumnName();

	/**
	 * The table that holds the column.
	 */
	MetadataObject getTable();

	boolean isNullable();

	boolean isUnique();

	boolean isExternalId();

	/**
	 * Whether the column is a lookup to another table.
	 */
	boolean isLookup();

	int getLength();

	int getPrecision();

	int getScale();

	/**
	 * The default value as written in a column definition; null when there is none.
	 */
	String getDefaultValue();
}
