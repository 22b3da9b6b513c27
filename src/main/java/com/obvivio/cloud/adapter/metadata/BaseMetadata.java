package com.obvivio.cloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base of every element read from a Native or Map document: it holds the element's name and reads
 * typed attributes.
 */
public abstract class BaseMetadata
{
	protected BaseMetadata()
	{
	}
	
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * An absent attribute gives defaultValue; any other text is true only when it reads "true",
	 * ignoring case.
	 */
	protected static boolean readBooleanAttribute(XMLStreamReader reader, String namespace, String name, boolean defaultValue)
	{
		String value = reader.getAttributeValue(namespace, name);
		
		if (value == null)
			return defaultValue;
		
		return Boolean.parseBoolean(value.trim());
	}
	
	/**
	 * An absent attribute gives defaultValue. Text that is not a number throws.
	 */
	protected static int readIntAttribute(XMLStreamReader reader, String namespace, String name, int defaultValue) throws XMLStreamException
	{
		String value = reader.getAttributeValue(namespace, name);
		
		if (value == null)
			return defaultValue;
		
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException nfe)
		{
			throw new XMLStreamException("Attribute " + name + " is not a number: " + value, reader.getLocation());
		}
	}
	
	/**
	 * The reader must stand on a start tag with this local name.
	 */
	protected static void expectElement(XMLStreamReader reader, String name) throws XMLStreamException
	{
		if (reader.getEventType() != XMLStreamReader.START_ELEMENT || !name.equals(reader.getLocalName()))
			throw new XMLStreamException("Expected element " + name, reader.getLocation());
	}
	
	/**
	 * The element's name attribute, set while its attributes are read.
	 */
	protected String m_name;
}
