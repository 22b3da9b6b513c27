/*
 * Links a field of the owning object to a field of a parent object. The link is read from XML as
 * names and turned into the actual object and field by resolve, once the whole schema has been
 * read.
 */
package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ParentRelationship extends BaseRelationship
{
	protected ParentRelationship(ObjectMetadata object, Field field)
	{
		super(object, field);
	}

	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		super.readAttributes(reader);
		
		m_parentObjectName = reader.getAttributeValue(null, "parentObject");
		
		m_parentFieldName = reader.getAttributeValue(null, "parentField");
		
		// Skips to the first end tag, which must be this element's own, and leaves the reader
		// there so the field's loop continues.
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
		{
		}
	}
	
	public ObjectMetadata getParentObject()
	{
		return m_parentObject;
	}
	
	public Field getParentField()
	{
		return m_parentField;
	}

	public String getParentObjectName()
	{
		return m_parentObjectName;
	}

	final void resolve() throws AdapterException
	{
		// Looks up the parent object and field by name through the schema. A missing object or
		// field throws an error that names the owner, this relationship and the missing name.
		m_parentObject = m_object.getSchema().getObjectByName(m_parentObjectName);
		
		if (m_parentObject == null)
			throw ErrorFactory.createObjectNotFoundError(m_object.getName(), m_name, m_parentObjectName);
		
		m_parentField = m_parentObject.getFieldByName(m_parentFieldName);
		
		if (m_parentField == null)
			throw ErrorFactory.createFieldNotFoundError(m_object.getName(), m_name, m_parentFieldName);
	}
	
	static String revision = "$Revision: #1 $";
	
	private ObjectMetadata m_parentObject;
	
	private Field m_parentField;
	
	private String m_parentObjectName;
	
	private String m_parentFieldName;
}
