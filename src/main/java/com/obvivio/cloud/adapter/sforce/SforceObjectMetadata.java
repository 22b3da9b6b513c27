package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.MetadataObject;

import java.util.HashMap;

/**
 * The Salesforce definition of a table that CREATE TABLE or ALTER TABLE defines fields for. The
 * system fields every object has keep the types Salesforce gives them (they are type-checked), and
 * Name is the object's name field. Every other field of the object is custom; on a custom object
 * (its name ends with "__c") every field is.
 */
class SforceObjectMetadata implements MetadataObject
{
	/**
	 * The system fields by upper-case name, with their type codes.
	 */
	private static final HashMap<String, Integer> systemFields = new HashMap<String, Integer>();

	static
	{
		systemFields.put("ID", Integer.valueOf(SforceTypes.ID));
		systemFields.put("NAME", Integer.valueOf(SforceTypes.TEXT));
		systemFields.put("OWNERID", Integer.valueOf(SforceTypes.REFERENCE));
		systemFields.put("ISDELETED", Integer.valueOf(SforceTypes.CHECKBOX));
		systemFields.put("CREATEDDATE", Integer.valueOf(SforceTypes.DATETIME));
		systemFields.put("CREATEDBYID", Integer.valueOf(SforceTypes.REFERENCE));
		systemFields.put("LASTMODIFIEDDATE", Integer.valueOf(SforceTypes.DATETIME));
		systemFields.put("LASTMODIFIEDBYID", Integer.valueOf(SforceTypes.REFERENCE));
		systemFields.put("SYSTEMMODSTAMP", Integer.valueOf(SforceTypes.DATETIME));
	}

	private final String objectName;

	private final boolean customObject;

	SforceObjectMetadata(String objectName)
	{
		this.objectName = objectName;
		this.customObject = objectName.toLowerCase().endsWith("__c");
	}

	final String getObjectName()
	{
		return objectName;
	}

	public String getName()
	{
		return objectName;
	}

	public Object getDefinition()
	{
		return this;
	}

	/**
	 * @param fieldName
	 *            the field name in upper case.
	 */
	final boolean isNameField(String fieldName)
	{
		return fieldName.equals("NAME");
	}

	/**
	 * Whether the field must keep the type that getTypeCode gives.
	 */
	final boolean isTypeChecked(String fieldName)
	{
		return systemFields.containsKey(fieldName.toUpperCase());
	}

	final boolean isCustom(String fieldName)
	{
		return customObject || !isTypeChecked(fieldName);
	}

	/**
	 * The type code of a type-checked field.
	 */
	final int getTypeCode(String fieldName)
	{
		return systemFields.get(fieldName.toUpperCase()).intValue();
	}
}
