/*
 * Holds what parent and child relationships share: the object that declares the relationship, the
 * field whose element contained it, its name, and whether it can be navigated.
 */
package com.obvivio.cloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class BaseRelationship extends BaseMetadata
{
	protected BaseRelationship(ObjectMetadata object, Field field)
	{
		m_object = object;
		m_field = field;
	}

	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		m_name = reader.getAttributeValue(null, "name");
		
		// An absent canNavigate attribute counts as navigable.
		m_canNavigate = readBooleanAttribute(reader, null, "canNavigate", true);
	}
	
	public ObjectMetadata getObject()
	{
		return m_object;
	}
	
	public Field getField()
	{
		return m_field;
	}
	
	public boolean isNavigable()
	{
		return m_canNavigate;
	}
	
	protected ObjectMetadata m_object;

	protected Field m_field;
	
	private boolean m_canNavigate;
	
	static String revision = "$Revision: #1 $";
}
