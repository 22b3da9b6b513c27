/*
 * Links a field of the owning object to a field of a child object. The link is first read from XML
 * as names only, and resolve turns those names into the actual child object and field once the
 * whole schema has been parsed.
 */
package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ChildRelationship extends BaseRelationship
{
	protected ChildRelationship(ObjectMetadata object, Field field)
	{
		super(object, field);
	}
	
	@Override
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		super.readAttributes(reader);
		
		m_childObjectName = reader.getAttributeValue(null, "childObject");
		
		m_childFieldName = reader.getAttributeValue(null, "childField");
		
		m_cascadeDelete = readBooleanAttribute(reader, null, "cascadeDelete", false);
		
		// Skips to the first end tag and leaves the reader there, so the enclosing field loop
		// carries on with the next sibling. A nested element would end this skip early at its own
		// end tag.
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
		{
		}
	}
	
	public ObjectMetadata getChildObject()
	{
		return m_childObject;
	}
	
	public Field getChildField()
	{
		return m_childField;
	}
	
	public boolean isCascadeDelete()
	{
		return m_cascadeDelete;
	}
	
	final void resolve() throws AdapterException
	{
		// Must run only after every object is parsed, because the lookup goes through the schema's
		// name table. A missing object or field fails with an error that names the owner, this
		// relationship and the missing name.
		m_childObject = m_object.getSchema().getObjectByName(m_childObjectName);
		
		if (m_childObject == null)
			throw ErrorFactory.createObjectNotFoundError(m_object.getName(), m_name, m_childObjectName);
		
		m_childField = m_childObject.getFieldByName(m_childFieldName);
		
		if (m_childField == null)
			throw ErrorFactory.createFieldNotFoundError(m_object.getName(), m_name, m_childFieldName);
	}
	
	static String revision = "$Revision: #1 $";
	
	private ObjectMetadata m_childObject;
	
	private String m_childObjectName;
	
	private Field m_childField;
	
	private String m_childFieldName;
	
	private boolean m_cascadeDelete;
}
