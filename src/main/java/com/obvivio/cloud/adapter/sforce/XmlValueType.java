package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This class is a delegate that provides for converting between Sforce and the
 * internal representation.
 * 
 */
abstract class XmlValueType {
    static String revision = "$Revision: #1 $";

    /**
     * Appends the string representation of the value, or {@code <NULL>} for a
     * null value.
     * 
     * @param sb
     *            receives the string representation.
     * @param value
     *            contains the value to be converted.
     */
    void appendValue(StringBuilder sb, Object value)
    {
        // Unlike the other append methods, this one accepts null and renders it as the marker
        // text.
        if (value == null) {
            sb.append("<NULL>");
        }
        else {
            sb.append(value.toString());
        }
    }

    /**
     * Converts a value to a string.
     * 
     * @param sb
     *            contains the string representation of the value.
     * @param value
     *            contains the value to be converted.
     */
    void appendString(StringBuilder sb, Object value)
      throws AdapterException {
        // The value must not be null. By default appendNested and appendTyped fall back to this
        // method.
        sb.append(value.toString());
    }

    /**
     * Converts a nested value to a string. The default implementation simply
     * converts the value.
     * 
     * @param sb
     *            contains the string representation of the value.
     * @param value
     *            contains the value to be converted.
     */
    void appendNested(StringBuilder sb, Object value)
      throws AdapterException
    {
        appendString(sb, value);
    }

    /**
     * Converts a value to a string with the column information.
     * 
     * @param connection
     *            used to perform the conversion by a sub-class.
     * @param cd
     *            contains the column descriptor that holds information about
     *            conversion.
     * @param sb
     *            contains the string representation of the value.
     * @param value
     *            contains the value to be converted.
     * 
     */
    void appendTyped(SforceAdapter connection, ColumnDescriptor cd, StringBuilder sb, Object value)
      throws AdapterException
    {
        appendString(sb, value);
    }

    /**
     * Converts a value to a simple string.
     * 
     * @param connection
     *            available to sub-classes for the conversion.
     * @param sb
     *            contains the string representation of the value.
     * @param value
     *            contains the value to be converted.
     */
    void appendSimple(SforceAdapter connection, StringBuilder sb, Object value)
      throws AdapterException
    {
        sb.append(value.toString());
    }

    /**
     * Creates an element from the column descriptor and the value.
     * 
     * @param connection
     *            used to convert into an element.
     * @param cd
     *            contains details of the column to be converted.
     * @param value
     *            contains the value of the column.
     * @param document
     *            the DOM document that owns the element.
     */
    Element toElement(SforceAdapter connection, ColumnDescriptor cd, Object value, Document document)
      throws AdapterException
    {
        // The value must not be null; its toString text becomes the element body.
        return createTextElement(cd, value.toString(), document);
    }

    /**
     * Creates a document DOM element
     * 
     * @param cd
     *            contains details of the column to be converted.
     * @param textValue
     *            contains a text string to be converted to an element.
     * @param document
     *            the DOM document that owns the element.
     */
    final Element createTextElement(ColumnDescriptor cd, String textValue, Document document)
      throws AdapterException
    {
        // The element is named after the column and created without a namespace.
        Element e = document.createElement(cd.getName());
        Text text = document.createTextNode(textValue);
        e.appendChild(text);
        return e;
    }

    /**
     * Reads text into an buffer
     * 
     * @param reader
     *            contains the XML stream to be parsed.
     * @param buffer
     *            contains the buffer for the XML data.
     * @return read length or -1 if the data should be nil
     */
    final int readTextLength(XMLStreamReader reader, char[] buffer)
      throws XMLStreamException
    {
        // The nil attribute must be read while the reader is still on the start element, before
        // next() moves past it. Nil wins: -1 is returned even if text was present.
        boolean isNil = false;

        // check null marker
        String nilAttr = reader.getAttributeValue(QueryResultInterceptor.XSI_NAMESPACE, "nil");
        if (nilAttr != null && nilAttr.equals("true")) {
            isNil = true;
        }

        int length = 0;
        int event = reader.next();
        // Consumes events up to this element's END_ELEMENT and appends each text chunk after the
        // previous one in the caller's buffer. On return the reader sits on that END_ELEMENT.
        while (event != XMLStreamReader.END_ELEMENT) {
            if (event == XMLStreamReader.CHARACTERS) {
                // Each copy is limited to the space left in the buffer, and the returned count is
                // added to length.
                int nRead = reader.getTextCharacters(0, buffer, length, buffer.length - length);
                length += nRead;
            }
            event = reader.next();
        }
        if (isNil) {
            length = -1; // Signal result is nil
        }

        return length;
    }

    /**
     * Reads an object from a stream
     * 
     * @param reader
     *            contains the XML stream to be parsed.
     * @param buffer
     *            contains the buffer for the XML data.
     * @param cd
     *            contains details of the column that was parsed from the stream.
     */
    abstract Object readValue(XMLStreamReader reader, char[] buffer, ColumnDescriptor cd)
        throws XMLStreamException;

}
