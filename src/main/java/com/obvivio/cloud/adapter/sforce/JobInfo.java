package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.BulkLoader;
import com.obvivio.cloud.adapter.DmlBatch;
import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.adapter.metadata.Column;
import com.obvivio.cloud.error.AdapterException;
import com.sforce.soap.partner.StatusCode;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * A Bulk API job: it is created by a jobInfo document, its batches are added to it, and it is closed
 * by a second jobInfo document. The server's jobInfo answers update it, and its error documents
 * become the exceptions of its requests.
 */
class JobInfo implements BulkLoader
{
	/**
	 * The namespace of the Bulk API documents.
	 */
	static final String NAMESPACE = "http://www.force.com/2009/06/asyncapi/dataload";

	private final SforceAdapter adapter;

	/**
	 * Null until the server has created the job.
	 */
	private String id;

	/**
	 * The Bulk API operation: insert, update, upsert or delete.
	 */
	private String operation = "insert";

	/**
	 * The field an upsert matches rows on; null for the other operations.
	 */
	private String externalIdField;

	/**
	 * The Bulk API batches of the job, and the batch row that each one starts at.
	 */
	private final ArrayList<BatchInfo> batches = new ArrayList<BatchInfo>();

	private final ArrayList<Integer> firstRows = new ArrayList<Integer>();

	/**
	 * The most rows the Bulk API takes in one batch.
	 */
	static final int MAX_BATCH_ROWS = 10000;

	private static final String[] OPERATIONS = { null, "insert", "delete", "update", "upsert" };

	private ConcurrencyMode concurrencyMode = ConcurrencyMode.defaultMode();

	private ContentType contentType = ContentType.defaultFormat();

	JobInfo(SforceAdapter adapter, BulkLoader.Request request)
	{
		this.adapter = adapter;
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
			if (externalIdField != null)
				appendElement(sb, "externalIdFieldName", externalIdField);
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

	public int load(DmlBatch batch) throws AdapterException
	{
		send(batch, 0, batch.rows.length);
		return collect(batch);
	}

	/**
	 * Creates the job on the batch's table, adds the rows base through base + size - 1 to it as
	 * CSV batches, and closes it.
	 */
	final void send(DmlBatch batch, int base, int size) throws AdapterException
	{
		String tableName = batch.table.getDescriptor().getName();
		operation = OPERATIONS[batch.operation];
		if (batch.operation == 4)
			externalIdField = batch.externalIdColumn.getTypeDescriptor().getName();
		adapter.createJob(this, tableName);
		for (int first = base; first < base + size; first += MAX_BATCH_ROWS)
		{
			int count = Math.min(MAX_BATCH_ROWS, base + size - first);
			batches.add(adapter.addBatch(this, new BatchContent(buildCsv(batch, first, count))));
			firstRows.add(first);
		}
		adapter.createJob(this, tableName);
	}

	/**
	 * The CSV text of the rows first through first + count - 1: a header of field names, then one
	 * line per row. A delete sends only the ids; an update sends the id column as Id; null values
	 * are sent as #N/A.
	 */
	private String buildCsv(DmlBatch batch, int first, int count) throws AdapterException
	{
		Document document = adapter.getDocumentBuilder().newDocument();
		int ncolumns = batch.operation == 2 ? 1 : batch.columns.length;
		StringBuilder sb = new StringBuilder();
		for (int n = -1; n < count; n++)
		{
			boolean comma = false;
			for (int c = 0; c < ncolumns; c++)
			{
				if (c == batch.idIndex && (batch.operation == 1 || batch.operation == 4))
					continue;
				Column column = batch.columns[c];
				SforceXmlType type = (SforceXmlType) column.getTypeDescriptor();
				String text;
				if (n == -1)
					text = batch.operation == 2 || c == batch.idIndex ? "Id" : type.getName();
				else
				{
					Object value = batch.rows[first + n][c];
					if (value == null)
						text = "#N/A";
					else
					{
						text = type.toElement(adapter, value, document).getTextContent();
					}
				}
				sb.append(comma ? ",\"" : "\"").append(text.replace("\"", "\"\"")).append('"');
				comma = true;
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Waits for each batch of the job to finish and reads its results: returns the number of rows
	 * that succeeded, writes new ids back to the id column, and adds each failed row to the batch
	 * as an error. A delete of a row that is already deleted counts as done.
	 */
	final int collect(DmlBatch batch) throws AdapterException
	{
		int successCount = 0;
		for (int b = 0; b < batches.size(); b++)
		{
			BatchInfo info = batches.get(b);
			for (int polls = 0; info.getState() == JobState.QUEUED || info.getState() == JobState.INPROGRESS; polls++)
			{
				try
				{
					Thread.sleep(Math.min(polls * 500L, 10000L));
				}
				catch (InterruptedException e)
				{
					throw ErrorFactory.createException(e);
				}
				adapter.requestBatchStatus(info);
			}
			if (info.getState() != JobState.COMPLETED)
				throw new AdapterException("Bulk batch " + info.getId() + " " + info.getState() + ": "
					+ info.getStateMessage(), "HY000", 0);
			CsvResultTable results = adapter.fetchBatchResults(info);
			int idColumn = -1, successColumn = -1, errorColumn = -1;
			for (int c = 0; c < results.getColumnCount(); c++)
				if (results.getColumnName(c).equals("Id"))
					idColumn = c;
				else if (results.getColumnName(c).equals("Success"))
					successColumn = c;
				else if (results.getColumnName(c).equals("Error"))
					errorColumn = c;
			for (int row = firstRows.get(b); results.nextRow(); row++)
			{
				String error = String.valueOf(results.getValue(errorColumn));
				if ("true".equals(results.getValue(successColumn)))
				{
					successCount++;
					if (batch.idIndex != -1 && (batch.operation == 1 || batch.operation == 4))
						batch.rows[row][batch.idIndex] = results.getValue(idColumn);
				}
				else if (batch.operation == 2 && error.startsWith("ENTITY_IS_DELETED:"))
					successCount++;
				else
				{
					// The Bulk API writes an error as STATUS_CODE:message; another code is unknown.
					com.sforce.soap.partner.Error fault = new com.sforce.soap.partner.Error();
					int colon = error.indexOf(':');
					try
					{
						fault.setStatusCode(StatusCode.fromValue(error.substring(0, colon)));
					}
					catch (RuntimeException e)
					{
						fault.setStatusCode(StatusCode.UNKNOWN_EXCEPTION);
					}
					fault.setMessage(error.substring(colon + 1));
					batch.addError(adapter.faultTranslator.translateError(batch.getStatementIndex(), row, fault));
				}
			}
		}
		return successCount;
	}

	/**
	 * Reads a jobInfo document as UTF-8. Elements that are absent leave their fields unchanged.
	 */
	final void parse(InputStream stream) throws AdapterException
	{
		try
		{
			XMLStreamReader rdr = AbstractAdapter.getXMLInputFactory().createXMLStreamReader(
					stream, "UTF-8");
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
	final AdapterException buildError(int responseCode, InputStream stream)
	{
		String code = null;
		String message = null;
		if (stream != null)
		{
			try
			{
				XMLStreamReader rdr = AbstractAdapter.getXMLInputFactory()
						.createXMLStreamReader(stream, "UTF-8");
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
				stream.close();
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
