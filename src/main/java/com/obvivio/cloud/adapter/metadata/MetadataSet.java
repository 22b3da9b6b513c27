package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;

/**
 * A table of a MetadataMap, read from a Table element with its Column elements. It maps to the
 * native object named by objectName.
 */
public class MetadataSet extends BaseMetadata implements MetadataObject
{
	MetadataSet(MetadataMap map)
	{
		m_map = map;
	}
	
	public Object getDefinition() throws AdapterException
	{
		return ((MetadataObject) getDescriptor()).getDefinition();
	}
	
	/**
	 * Reads the Table start tag and its columns, leaving the stream on the Table end tag.
	 */
	void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		m_name = reader.getAttributeValue(null, "name");
		m_objectName = reader.getAttributeValue(null, "objectName");
		
		ArrayList<Column> columns = new ArrayList<Column>();
		
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
		{
			if (event != XMLStreamReader.START_ELEMENT)
				continue;
			
			expectElement(reader, "Column");
			
			// The index is the column's position, so getColumn(column.getFieldIndex()) returns it.
			Column column = new Column(this, columns.size());
			
			column.readAttributes(reader);
			
			columns.add(column);
		}
		
		m_columns = new Column[columns.size()];
		
		columns.toArray(m_columns);
	}
	
	public String getObjectName()
	{
		return m_objectName;
	}
	
	public int getColumnCount()
	{
		return m_columns.length;
	}
	
	public Column getColumn(int index)
	{
		return m_columns[index];
	}
	
	/**
	 * The native object this table maps to, looked up by object name in the map's schema; null
	 * when the schema has no such object.
	 */
	public ObjectMetadata getDescriptor()
	{
		if (m_object == null)
			m_object = m_map.getSchema().getObjectByName(m_objectName);
		
		return m_object;
	}
	
	/**
	 * The map that holds this table and its relationships.
	 */
	public MetadataMap getMap()
	{
		return m_map;
	}
	
	private final MetadataMap m_map;
	
	private String m_objectName;
	
	private Column[] m_columns;
	
	private ObjectMetadata m_object;
}
