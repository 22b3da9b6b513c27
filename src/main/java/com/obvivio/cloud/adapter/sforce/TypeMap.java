package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.ObjectMetadata;

/**
 * Finds the object type of a record by its sObject type name, or null for an unknown one.
 */
interface TypeMap
{
	ObjectMetadata lookup(String typeName);
}
