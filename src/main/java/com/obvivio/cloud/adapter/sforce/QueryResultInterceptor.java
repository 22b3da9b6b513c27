/*
 * Replaces the normal data binding for Salesforce partner query and retrieve responses with a
 * hand-written StAX parser. handleMessage picks the operation from the first message part's name.
 * It parses the body into a QueryResult or a list of SObjects and stores that as the message's
 * List content under that part. parseQueryResult and parseSObject call each other for nested
 * results and related records. Both rely on readText and readTextInto, which share one char array
 * and one StringBuilder per instance. Field values are converted through column descriptors from
 * the type map, which must be set before parsing.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.ErrorCodes;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import org.apache.cxf.interceptor.AbstractInDatabindingInterceptor;
import org.apache.cxf.interceptor.DocLiteralInInterceptor;
import org.apache.cxf.interceptor.URIMappingInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageContentsList;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.MessageInfo;
import org.apache.cxf.staxutils.DepthXMLStreamReader;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class QueryResultInterceptor extends
    AbstractInDatabindingInterceptor {
  static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";
  static final String SOBJECT_NAMESPACE = "urn:sobject.partner.soap.sforce.com";
  static final String PARTNER_NAMESPACE = "urn:partner.soap.sforce.com";
  static final String RESULT_ELEMENT = "result";
  static final String DONE_ELEMENT = "done";
  static final String QUERY_LOCATOR_ELEMENT = "queryLocator";
  static final String RECORDS_ELEMENT = "records";
  static final String ID_ELEMENT = "Id";
  static final String TYPE_ELEMENT = "type";
  static final String SIZE_ELEMENT = "size";

  static final String TYPE_ATTRIBUTE = "type";
  static final String NIL_ATTRIBUTE = "nil";

  static final String QUERY_RESULT_TYPE = "QueryResult";
  /**
   * Compared as a whole string, prefix included, against the xsi:type attribute.
   */
  static final String SOBJECT_TYPE = "sf:sObject";
  static final String XSD_PREFIX = "xsd:";
  static final String DATE_TIME_TYPE = "dateTime";

  TypeMap typeMap;
  private StringBuilder textBuffer = new StringBuilder();
  /**
   * Scratch space for every text read; it is grown when one text chunk is larger than it, and its
   * contents hold only until the next read.
   */
  private char[] charBuffer = new char[32 * 1024];

  public QueryResultInterceptor()
  {
    super("unmarshal");
    addAfter(URIMappingInterceptor.class.getName());
    addBefore(DocLiteralInInterceptor.class.getName());
  }

  final void setTypeMap(TypeMap typeMap)
  {
    this.typeMap = typeMap;
  }

  public void handleMessage(Message message) {
    final BindingOperationInfo op = message.getExchange()
        .getBindingOperationInfo();
    MessageInfo minfo = getMessageInfo(message, op, true);

    // The operation is identified by the local name of the first message part, such as
    // queryResponse.
    String opName = minfo.getMessageParts().get(0)
        .getConcreteName().getLocalPart();

    // parse request to handle custom SObject deserialization
    if (opName.equals("queryResponse") || opName.equals("queryMoreResponse")
        || opName.equals("queryAllResponse")) {
      DepthXMLStreamReader reader = getXMLStreamReader(message);
      getDataReader(message);
      MessageContentsList objList = new MessageContentsList();
      QueryResult qr = parseQueryResponse(reader);
      objList.put(minfo.getMessageParts().get(0),
          qr);
      message.setContent(List.class, objList);
    } else if (opName.equals("retrieveResponse")) {
      DepthXMLStreamReader reader = getXMLStreamReader(message);
      getDataReader(message);
      MessageContentsList objList = new MessageContentsList();
      List<SObject> records = parseRecordList(reader);
      objList.put(minfo.getMessageParts().get(0),
          records);
      message.setContent(List.class, objList);
    }

  } // handleMessage

  /**
   * Each child of the response must be a partner result element; the last one parsed is returned,
   * or null if there was none.
   */
  private final QueryResult parseQueryResponse(DepthXMLStreamReader reader) {
    QueryResult result = null;

    try {
      int event = reader.next();
      while (event != XMLStreamReader.END_ELEMENT) {
        reader.require(XMLStreamReader.START_ELEMENT, PARTNER_NAMESPACE,
            RESULT_ELEMENT);
        result = parseQueryResult(reader);
        event = reader.next();
      }
    } catch (XMLStreamException ex) {
      throw new RuntimeException("Couldn't parse stream.", ex);
    }
    return result;
  }

  /**
   * A result marked xsi:nil true adds nothing, so the list can be shorter than the ids requested.
   */
  private final List<SObject> parseRecordList(DepthXMLStreamReader reader) {
    ArrayList<SObject> result = new ArrayList<SObject>();

    try {
      int event = reader.next();
      while (event != XMLStreamReader.END_ELEMENT) {
        reader.require(XMLStreamReader.START_ELEMENT, PARTNER_NAMESPACE,
            RESULT_ELEMENT);
        boolean isNil = false;

        // check null marker
        String nilAttr = reader.getAttributeValue(
            QueryResultInterceptor.XSI_NAMESPACE, "nil");
        if (nilAttr != null && nilAttr.equals("true")) {
          isNil = true;
        }

        if (!isNil) {
          result.add(parseSObject(reader));
        } else {
          // Steps onto the nil element's end tag so the following next lands past it.
          reader.next();
        }
        event = reader.next();
      }
    } catch (XMLStreamException ex) {
      throw new RuntimeException("Couldn't parse stream.", ex);
    }
    return result;
  }

  /**
   * Expects the reader on a result's start tag; done and queryLocator must come first in that
   * order, then records and size in any order until the end tag.
   */
  private final QueryResult parseQueryResult(DepthXMLStreamReader reader)
      throws XMLStreamException {
    final QueryResult result = new com.sforce.soap.partner.QueryResult();

    reader.next();
    reader.require(XMLStreamReader.START_ELEMENT, PARTNER_NAMESPACE,
        DONE_ELEMENT);

    int len = readTextInto(reader);

    // Only text starting with 'f' gives false: "false" gives false, while "true", empty or nil
    // text gives true.
    result.setDone(!(len > 0 && charBuffer[0] == 'f'));

    reader.next();
    reader.require(XMLStreamReader.START_ELEMENT, PARTNER_NAMESPACE,
        QUERY_LOCATOR_ELEMENT);
    result.setQueryLocator(readText(reader));

    List<SObject> records = result.getRecords();
    int event = reader.next();
    String elName;
    while (event != XMLStreamReader.END_ELEMENT) {
      elName = reader.getLocalName();

      if (elName.equals(RECORDS_ELEMENT)) {
        records.add(parseSObject(reader));
      } else if (elName.equals(SIZE_ELEMENT)) {
        result.setSize(Integer.parseInt(readText(reader)));
      }
      event = reader.next();
    }

    return result;
  }

  /**
   * The first two children must be type and Id, then each remaining child becomes one value
   * appended to the any list in document order. Any event between fields other than a start
   * element, such as whitespace text, raises XMLStreamException.
   */
  private final SObject parseSObject(DepthXMLStreamReader reader)
      throws XMLStreamException {
    final SObject result = new SObject();
    String elName;

    reader.next();
    reader.require(XMLStreamReader.START_ELEMENT, SOBJECT_NAMESPACE,
        TYPE_ELEMENT);

    final String sobjectType = readText(reader);
    result.setType(sobjectType);

    // Null for a type the map does not know; fields are then read with the default converter.
    final ObjectTypeDescriptor type = (ObjectTypeDescriptor) typeMap
        .lookup(sobjectType);

    reader.next();
    reader.require(XMLStreamReader.START_ELEMENT, SOBJECT_NAMESPACE,
        ID_ELEMENT);

    final String id = readText(reader);
    if (id != null) {
      result.setId(id);
    }

    int event = reader.next();

    List<Object> content = result.getAny();

    while (event != XMLStreamReader.END_ELEMENT) {
      if (event != XMLStreamReader.START_ELEMENT) {
        throw new XMLStreamException(
            "Unexpected parser state processing SObject: " + sobjectType
                + ":" + id);
      }
      String xsiType = reader.getAttributeValue(XSI_NAMESPACE,
          TYPE_ATTRIBUTE);

      // Extract type from xsi type attribute
      if (xsiType == null || xsiType.startsWith(XSD_PREFIX)) {
        // Attempt to find column metadata
        ColumnDescriptor col = null;
        if (type != null) {
          col = (ColumnDescriptor) type.getColumnDescriptor(reader
              .getLocalName());
        }

        // dateTime values are read as timestamps
        if (xsiType != null && xsiType.endsWith(DATE_TIME_TYPE)) {
          Timestamp ts = (Timestamp) TimestampValueHandler.instance.readValue(
              reader, charBuffer, col);
          content.add(ts.toString()); // DateTime format is handled
                          // properly by toString
        } else {
          // This is a simple value, read it with the column's
          // value type or the default one
          XmlValueType vh;
          if (col != null) {
            vh = col.valueType;
          } else {
            vh = DefaultConverters.defaultType;
          }
          Object value = vh.readValue(reader, charBuffer, col);
          content.add(value);
        }
      } else if (xsiType.equals(QUERY_RESULT_TYPE)) {
        // Nested QueryResult
        content.add(parseQueryResult(reader));
      } else if (xsiType.equals(SOBJECT_TYPE)) {
        // Nested SObject
        content.add(parseSObject(reader));
      } else {
        throw new XMLStreamException("Unexpected XSI type:" + xsiType
            + " processing SObject: " + sobjectType + ":" + id);
      }
      event = reader.next();
    }

    return result;
  }

  /**
   * -1 gives null; -2 takes textBuffer's text, then empties it and trims its capacity so a large
   * value is not kept; any other length copies that many chars from charBuffer.
   */
  final String readText(DepthXMLStreamReader reader)
      throws XMLStreamException {
    final int len = readTextInto(reader);
    if (len < 0) {
      if (len == -2) { // Text in buffer
        String text = textBuffer.toString();
        textBuffer.setLength(0);
        textBuffer.trimToSize();
        return text;
      } else {
        return null;
      }
    } else {
      return new String(charBuffer, 0, len);
    }
  }

  /**
   * Joins all text events up to the end tag, packing them into charBuffer while they fit. When a
   * chunk doesn't fit, the packed text moves once into textBuffer, and this and every later chunk
   * is read at charBuffer's start (growing it if needed) and appended. Returns -1 for xsi:nil true
   * even with text, -2 when the text is in textBuffer, else the length. With 32768 chars, chunks
   * of 30000 and 5000 leave 35000 in textBuffer and return -2.
   */
  final int readTextInto(final DepthXMLStreamReader reader)
      throws XMLStreamException {
    boolean isNil = false;
    boolean useBuffer = false;

    // check null marker
    String nilAttr = reader
        .getAttributeValue(XSI_NAMESPACE, NIL_ATTRIBUTE);
    if (nilAttr != null && nilAttr.equals("true")) {
      isNil = true;
    }

    int len = 0;
    int event = reader.next();
    while (event != XMLStreamReader.END_ELEMENT) {
      if (event == XMLStreamReader.CHARACTERS) {
        final int textLen = reader.getTextLength();
        final int available = charBuffer.length - len; // Packing as much
                              // as possible
        if (textLen > available) {
          if (textLen > charBuffer.length) { // Grow buffer
            char[] newBuffer = new char[textLen];
            System.arraycopy(charBuffer, 0, newBuffer, 0,
                charBuffer.length);
            charBuffer = newBuffer;
          }

          if (!useBuffer) {
            useBuffer = true;
            textBuffer.setLength(0);
            textBuffer.append(charBuffer, 0, len);
          }

          final int nRead = reader.getTextCharacters(0, charBuffer, 0,
              charBuffer.length);
          // The parser must hand over the whole chunk in one call; a partial read fails here.
          ErrorCodes.check(nRead == textLen,
              "Expecting STAX parser to return entire chunk");
          textBuffer.append(charBuffer, 0, nRead);
          len += nRead;
        } else {
          final int nRead = reader.getTextCharacters(0, charBuffer, len,
              available);
          len += nRead;
        }
      }
      event = reader.next();
    }

    if (isNil) {
      len = -1; // Signal result is nil
    } else if (useBuffer) {
      len = -2; // Signal result is in text buffer
    }
    // else leave len at current value indicating length of text in
    // charBuffer

    return len;
  }

}
