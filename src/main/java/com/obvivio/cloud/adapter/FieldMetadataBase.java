package com.obvivio.cloud.adapter;

import com.obvivio.cloud.adapter.metadata.MetadataObject;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.SqlTokens;

/**
 * A field as a CREATE TABLE or ALTER TABLE statement defines it, before it is sent to the server.
 */
public abstract class FieldMetadataBase
{
	/**
	 * Reads the field's type and options from the tokens that follow its name.
	 */
	public abstract void parseDefinition(AbstractAdapter adapter, MetadataObject table, String fieldName,
		SqlTokens tokens) throws AdapterException;
	
	public abstract boolean isCustomField();
	
	/**
	 * Throws when the field may not be defined because it is not a custom field.
	 */
	public abstract void validateCustom() throws AdapterException;
	
	/**
	 * Makes the field refer to the given table.
	 */
	public abstract void linkReference(MetadataObject object) throws AdapterException;
	
	public abstract void applyUnique() throws AdapterException;
	
	/**
	 * The table the field refers to; null when it refers to none.
	 */
	public abstract MetadataObject getParent();
	
	/**
	 * Settles a reference field whose table was never linked.
	 */
	public abstract void prepareLookup(AbstractAdapter adapter) throws AdapterException;
	
	protected void initLabel(String label)
	{
		this.label = label;
	}
	
	protected String getLabel()
	{
		return label;
	}
	
	private String label;
}
