package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.Field;
import com.obvivio.cloud.adapter.metadata.ObjectMetadata;

/**
 * A field of a Salesforce object together with the value type that reads and writes its values.
 */
abstract class ColumnDescriptor extends Field
{
	/**
	 * Text until the field's SQL type is known.
	 */
	XmlValueType valueType = DefaultConverters.defaultType;

	ColumnDescriptor(ObjectMetadata object, int index)
	{
		super(object, index);
	}
}
