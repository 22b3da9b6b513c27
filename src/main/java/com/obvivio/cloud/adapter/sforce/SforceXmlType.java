package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.MetadataObject;
import com.obvivio.cloud.error.AdapterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A field of the native schema, read from its Field element; its SQL type chooses its value type.
 * It is also the definition of the columns mapped to it.
 */
class SforceXmlType extends ColumnDescriptor implements SforceFieldSpec
{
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
	 * The type code of the native type: most native types are named as their codes; text areas
	 * longer than a text field are long text areas. 0 for a native type without a code.
	 */
	public int getTypeCode()
	{
		String type = getNativeType();
		if (type.equals("textarea"))
			return getLength() > SforceFieldMetadata.textMaxLength ? SforceTypes.LONGTEXTAREA : SforceTypes.TEXTAREA;
		if (type.equals("string"))
			return SforceTypes.TEXT;
		if (type.equals("boolean"))
			return SforceTypes.CHECKBOX;
		if (type.equals("encryptedstring"))
			return SforceTypes.ENCRYPTEDTEXT;
		Integer code = SforceTypes.typeCodes.get(type.toUpperCase());
		return code == null ? 0 : code.intValue();
	}

	public String getColumnName()
	{
		return getName();
	}

	public MetadataObject getTable()
	{
		return (ObjectTypeDescriptor) getObject();
	}

	public boolean isLookup()
	{
		return isReference();
	}

	/**
	 * The native schema keeps no default values.
	 */
	public String getDefaultValue()
	{
		return null;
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
