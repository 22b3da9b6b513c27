package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.Field;
import com.obvivio.cloud.adapter.metadata.ObjectMetadata;
import com.obvivio.cloud.adapter.metadata.ParentRelationship;

/**
 * A relationship from a reference field to its parent object, named as SOQL paths name it
 * (Contact.Account.Name).
 */
class RelationshipDescriptor extends ParentRelationship
{
	RelationshipDescriptor(ObjectMetadata object, Field field)
	{
		super(object, field);
	}

	final String getRelationshipName()
	{
		return getName();
	}

	final ObjectMetadata getReferencedType()
	{
		return getParentObject();
	}
}
