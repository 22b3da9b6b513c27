package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.BulkLoader;
import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.error.AdapterException;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A Bulk API job: it is created by a jobInfo document, its batches are added to it, and it is closed
 * by a second jobInfo document. The server's jobInfo answers update it, and its error documents
 * become the exceptions of its requests.
 */
class JobInfo implements BulkLoader
{
	static String revision = "$Revision: #1 $";

	/**
	 * The namespace of the Bulk API documents.
	 */
	static final String NAMESPACE = "http://www.force.com/2009/06/asyncapi/dataload";

	private final SforceAdapter adapter;

	private final BulkLoader.Request request;

	/**
	 * Null until the server has created the job.
	 */
	private String id;

	/**
	 * The Bulk API operation: insert, update, upsert or delete.
	 */
	private String operation = "insert";

	private String object;

	/**
	 * The job state as the server gives it: Open, Closed, Aborted or Failed.
	 */
	private String state;

	private ConcurrencyMode concurrencyMode = ConcurrencyMode.defaultMode();

	private ContentType contentType = ContentType.defaultFormat();

	JobInfo(SforceAdapter adapter, BulkLoader.Request request)
	{
		this.adapter = adapter;
		this.request = request;
	}

	final String getId()
	{
		return id;
	}

	/**
	 * The jobInfo document to post: for a job not yet created, the one that creates it on the
	 * table's object; once the job has an id, the one that closes it.
	 */
	final String buildJobXml(String tableName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<jobInfo xmlns=\"").append(NAMESPACE).append("\">\n");
		if (id == null)
		{
			appendElement(sb, "operation", operation);
			appendElement(sb, "object", tableName);
			appendElement(sb, "concurrencyMode", concurrencyMode.toString());
			appendElement(sb, "contentType", contentType.toString());
		}
		else
			appendElement(sb, "state", "Closed");
		sb.append("</jobInfo>\n");
		return sb.toString();
	}

	private static void appendElement(StringBuilder sb, String name, String value)
	{
		sb.append("  <").append(name).append('>');
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else
				sb.append(c);
		}
		sb.append("</").append(name).append(">\n");
	}

	/**
	 * Reads a jobInfo document as UTF-8. Elements that are absent leave their fields unchanged.
	 */
	final void parse(InputStream image) throws AdapterException
	{
		try
		{
			XMLStreamReader rdr = AbstractAdapter.getXMLInputFactory().createXMLStreamReader(
					image, "UTF-8");
			rdr.nextTag();
			rdr.require(XMLStreamConstants.START_ELEMENT, null, "jobInfo");
			while (rdr.nextTag() == XMLStreamConstants.START_ELEMENT)
			{
				String name = rdr.getLocalName();
				String text = rdr.getElementText();
				if (name.equals("id"))
					id = text;
				else if (name.equals("operation"))
					operation = text;
				else if (name.equals("object"))
					object = text;
				else if (name.equals("state"))
					state = text;
				else if (name.equals("concurrencyMode"))
					concurrencyMode = ConcurrencyMode.fromLabel(text);
				else if (name.equals("contentType"))
					contentType = ContentType.fromLabel(text);
			}
			rdr.close();
		}
		catch (XMLStreamException e)
		{
			throw ErrorFactory.createException(e);
		}
	}

	/**
	 * The exception for a failed request of this job: from the error document the server sent
	 * (exceptionCode and exceptionMessage; an invalid session gives SQLSTATE 08S01, so that the
	 * caller logs in again), or from the HTTP status when there is none.
	 */
	final AdapterException buildError(int responseCode, InputStream icon)
	{
		String code = null;
		String message = null;
		if (icon != null)
		{
			try
			{
				XMLStreamReader rdr = AbstractAdapter.getXMLInputFactory()
						.createXMLStreamReader(icon, "UTF-8");
				rdr.nextTag();
				rdr.require(XMLStreamConstants.START_ELEMENT, null, "error");
				while (rdr.nextTag() == XMLStreamConstants.START_ELEMENT)
				{
					String name = rdr.getLocalName();
					String text = rdr.getElementText();
					if (name.equals("exceptionCode"))
						code = text;
					else if (name.equals("exceptionMessage"))
						message = text;
				}
				rdr.close();
			}
			catch (XMLStreamException e)
			{
				// Not an error document: the status tells the error.
			}
			try
			{
				icon.close();
			}
			catch (IOException e)
			{
				// ignored
			}
		}
		if (code == null)
			return adapter.faultTranslator.errorForStatus(responseCode);
		String sqlState = code.equals("InvalidSessionId") ? "08S01" : "HY000";
		return new AdapterException(code + ": " + message, sqlState, 0);
	}
}
