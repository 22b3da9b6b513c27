package com.obvivio.cloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A relationship of a MetadataMap, read from a Relationship element: the pk table and column, the
 * fk table and column, and the names of the native relationships in both directions.
 */
public class Relationship extends BaseMetadata
{
	Relationship(MetadataMap map)
	{
		m_map = map;
	}
	
	/**
	 * Tables are written before relationships, so both tables are found by name here. Relationship
	 * is an empty element: the stream is left on its end tag.
	 */
	void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		m_name = reader.getAttributeValue(null, "name");
		
		m_pkTable = m_map.getTableByName(reader.getAttributeValue(null, "pkTable"));
		m_pkColumnName = reader.getAttributeValue(null, "pkColumn");
		m_fkTable = m_map.getTableByName(reader.getAttributeValue(null, "fkTable"));
		m_fkColumnName = reader.getAttributeValue(null, "fkColumn");
		m_parentToChild = reader.getAttributeValue(null, "parentToChild");
		m_childToParent = reader.getAttributeValue(null, "childToParent");
		
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
		{
		}
	}
	
	public MetadataSet getPkTable()
	{
		return m_pkTable;
	}
	
	public MetadataSet getFkTable()
	{
		return m_fkTable;
	}
	
	public Column getPkColumn()
	{
		return findColumn(m_pkTable, m_pkColumnName);
	}
	
	public Column getFkColumn()
	{
		return findColumn(m_fkTable, m_fkColumnName);
	}
	
	/**
	 * The native relationship from the fk object to its parent, such as Contact.Account.
	 */
	public ParentRelationship getParentRelationship()
	{
		return m_fkTable.getDescriptor().getParentRelationshipByName(m_childToParent);
	}
	
	/**
	 * The native relationship from the pk object to its children, such as Account.Contacts, or
	 * null where that direction has no name.
	 */
	public ChildRelationship getChildRelationship()
	{
		return m_parentToChild == null ? null : m_pkTable.getDescriptor().getChildRelationshipByName(m_parentToChild);
	}
	
	private static Column findColumn(MetadataSet table, String name)
	{
		for (int inx = 0, count = table.getColumnCount(); inx < count; ++inx)
		{
			Column column = table.getColumn(inx);
			
			if (column.getName().equals(name))
				return column;
		}
		
		return null;
	}
	
	private final MetadataMap m_map;
	
	private MetadataSet m_pkTable;
	
	private String m_pkColumnName;
	
	private MetadataSet m_fkTable;
	
	private String m_fkColumnName;
	
	private String m_parentToChild;
	
	private String m_childToParent;
}
