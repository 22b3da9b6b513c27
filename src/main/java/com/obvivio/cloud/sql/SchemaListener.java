package com.obvivio.cloud.sql;

/**
 * Hears that an owner was released, to drop the references to it.
 */
interface SchemaListener
{
	void removeSchemaRefs(OwnerRegistry.Entry entry);
}
