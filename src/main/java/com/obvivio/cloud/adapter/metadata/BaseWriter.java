package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.adapter.ErrorFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import java.io.OutputStream;

/**
 * Writes an XML document in UTF-8 through a stream writer, one element at a time.
 */
public abstract class BaseWriter
{
	protected BaseWriter(ErrorFactory errorFactory)
	{
	}
	
	protected void startDocument(OutputStream output) throws XMLStreamException
	{
		m_writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output, "UTF-8");
		
		m_writer.writeStartDocument("UTF-8", "1.0");
	}
	
	/**
	 * Flushes and closes the writer; the output stream itself stays open.
	 */
	protected void endDocument() throws XMLStreamException
	{
		m_writer.writeEndDocument();
		m_writer.flush();
		m_writer.close();
	}
	
	protected void startElement(String name) throws XMLStreamException
	{
		m_writer.writeStartElement(name);
	}
	
	protected void writeEmptyElement(String name) throws XMLStreamException
	{
		m_writer.writeEmptyElement(name);
	}
	
	protected void endElement() throws XMLStreamException
	{
		m_writer.writeEndElement();
	}
	
	/**
	 * A null prefix writes the default namespace.
	 */
	protected void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException
	{
		if (prefix == null)
			m_writer.writeDefaultNamespace(namespaceURI);
		else
			m_writer.writeNamespace(prefix, namespaceURI);
	}
	
	protected void writeAttribute(String name, String value) throws XMLStreamException
	{
		// a null value (a relationship direction without a name) is left out
		if (value != null)
			m_writer.writeAttribute(name, value);
	}
	
	protected void writeAttribute(String name, int value) throws XMLStreamException
	{
		m_writer.writeAttribute(name, Integer.toString(value));
	}
	
	protected void writeAttribute(String name, boolean value) throws XMLStreamException
	{
		m_writer.writeAttribute(name, Boolean.toString(value));
	}
	
	private XMLStreamWriter m_writer;
}
