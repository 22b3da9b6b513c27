package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.Field;
import com.obvivio.cloud.adapter.metadata.MetadataObject;
import com.obvivio.cloud.adapter.metadata.ParentRelationship;

/**
 * A Salesforce object of the native schema, with its fields as SforceXmlTypes and its parent
 * relationships as RelationshipDescriptors.
 */
public class ObjectTypeDescriptor extends SforceTable implements MetadataObject
{
	ObjectTypeDescriptor(SforceSchema schema)
	{
		super(schema);
	}

	public Object getDefinition()
	{
		return new SforceObjectMetadata(getName());
	}

	@Override
	protected Field createField(int index)
	{
		return new SforceXmlType(this, index);
	}

	@Override
	protected ParentRelationship createParentRelationship(Field field)
	{
		return new RelationshipDescriptor(this, field);
	}

	/**
	 * Objects are not read through a key-value index, so key conditions go to the object filter.
	 */
	final boolean isKeyValueModel()
	{
		return false;
	}

	final Field getFieldTypeAt(int index)
	{
		return getField(index);
	}

	final Field getFieldTypeByName(String name)
	{
		return getFieldByName(name);
	}

	final Field getColumnDescriptor(String name)
	{
		return getFieldByName(name);
	}

	/**
	 * Only custom objects are created, altered and dropped through the metadata API.
	 */
	final boolean isDdlSupported()
	{
		return getName().endsWith("__c");
	}

	/**
	 * A cache is refreshed by modification time, so it needs LastModifiedDate.
	 */
	public boolean isCacheable()
	{
		return getFieldByName("LastModifiedDate") != null;
	}
}
