package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A field of the native schema, read from its Field element; its SQL type chooses its value type.
 */
class SforceXmlType extends ColumnDescriptor
{
	static String revision = "$Revision: #1 $";

	SforceXmlType(ObjectTypeDescriptor object, int index)
	{
		super(object, index);
	}

	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		super.readAttributes(reader);
		valueType = DefaultConverters.forSqlType(getSqlType());
	}

	@Override
	public int getDataType()
	{
		return getSqlType();
	}

	/**
	 * The value as an element of an sObject sent to the server.
	 */
	final Element toElement(SforceAdapter adapter, Object value, Document document)
			throws AdapterException
	{
		return valueType.toElement(adapter, this, value, document);
	}
}
