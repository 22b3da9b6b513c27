package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A column of a MetadataSet, read from a Column element. It maps to the native field named by
 * fieldName in the table's object.
 */
public class Column extends BaseMetadata
{
	Column(MetadataSet table, int index)
	{
		m_table = table;
		m_index = index;
	}
	
	/**
	 * Column is an empty element: the stream is left on its end tag. primaryKey and foreignKey
	 * default to false.
	 */
	void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		m_name = reader.getAttributeValue(null, "name");
		m_fieldName = reader.getAttributeValue(null, "fieldName");
		m_primaryKey = readBooleanAttribute(reader, null, "primaryKey", false);
		m_foreignKey = readBooleanAttribute(reader, null, "foreignKey", false);
		
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
		{
		}
	}
	
	public MetadataSet getTable()
	{
		return m_table;
	}
	
	/**
	 * This is the column's position in its table's column list.
	 */
	public int getFieldIndex()
	{
		return m_index;
	}
	
	/**
	 * The native field this column maps to, looked up by field name in the table's object.
	 */
	public Field getTypeDescriptor()
	{
		if (m_field == null)
			m_field = m_table.getDescriptor().getFieldByName(m_fieldName);
		
		return m_field;
	}
	
	/**
	 * The primary key column is always read, whether the query uses it or not.
	 */
	public boolean isRequired()
	{
		return m_primaryKey;
	}
	
	public boolean isNullable()
	{
		return getTypeDescriptor().isNullable();
	}
	
	public boolean isObjectReference()
	{
		return m_foreignKey;
	}
	
	/**
	 * The position at which key values for this reference column are read.
	 */
	public int getReferenceKey()
	{
		return m_index;
	}
	
	/**
	 * Whether the native field accepts the operator code in a filter (see Field.hasFilterFlag).
	 */
	public boolean supports(int operator)
	{
		return getTypeDescriptor().hasFilterFlag(operator);
	}
	
	public int getType()
	{
		return getTypeDescriptor().getSqlType();
	}
	
	public int getPrecision()
	{
		return getTypeDescriptor().getPrecision();
	}
	
	public int getScale()
	{
		return getTypeDescriptor().getScale();
	}
	
	public int getDisplaySize()
	{
		return getTypeDescriptor().getLength();
	}
	
	public Object getDefinition() throws AdapterException
	{
		return getTypeDescriptor();
	}
	
	private final MetadataSet m_table;
	
	private final int m_index;
	
	private String m_fieldName;
	
	private boolean m_primaryKey;
	
	private boolean m_foreignKey;
	
	private Field m_field;
}
