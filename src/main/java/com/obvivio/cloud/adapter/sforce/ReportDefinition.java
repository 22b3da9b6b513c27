package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.Procedure;
import com.obvivio.cloud.adapter.metadata.ProcedureParameter;
import com.obvivio.cloud.error.AdapterException;
import org.ccil.cowan.tagsoup.jaxp.SAXFactoryImpl;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A Salesforce report, run as a procedure. It is listed by the report list page and described by
 * its parameter page (see {@link ParameterInfoHandler}).
 */
class ReportDefinition implements Procedure
{
	private final String name;

	/**
	 * The report's address relative to the server, without a query; null when the list gives it
	 * with a query, which is then params.
	 */
	private final String url;

	private final String params;

	/**
	 * The address a POST goes to: the report's address without its query.
	 */
	private final String path;

	/**
	 * Whether the list marks the report as taking parameters; the description replaces it.
	 */
	private boolean parameterized;

	private boolean described;

	private ReportParameterInfo[] parameters;

	private ReportParameterInfo[] outputParameters;

	private String reportName;

	ReportDefinition(String name, String href, boolean parameterized)
	{
		this.name = name;
		this.parameterized = parameterized;
		if (href.startsWith("/"))
			href = href.substring(1);
		int query = href.indexOf('?');
		if (query < 0)
		{
			url = href;
			params = null;
			path = href;
		}
		else
		{
			url = null;
			params = href;
			path = href.substring(0, query);
		}
	}

	/**
	 * Reads the report list page (servlet/servlet.ReportList), HTML read through TagSoup. Each
	 * report is a link whose class attribute holds the word "report": its text is the report's
	 * name and its href the report's address, relative to the server (a leading "/" is dropped).
	 * A report that takes parameters also has the word "parameters" in its class. For example
	 * {@code <a class="report parameters" href="/00O000000000001">Accounts by Industry</a>}.
	 */
	static ArrayList<ReportDefinition> parseList(InputStream stream, FaultTranslator connector)
			throws AdapterException
	{
		final ArrayList<ReportDefinition> reports = new ArrayList<ReportDefinition>();
		DefaultHandler handler = new DefaultHandler()
		{
			private String href;
			private boolean parameterized;
			private StringBuilder text;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts)
			{
				if (localName.equalsIgnoreCase("a"))
				{
					String classes = " " + String.valueOf(atts.getValue("class")) + " ";
					href = atts.getValue("href");
					if (href != null && classes.indexOf(" report ") >= 0)
					{
						parameterized = classes.indexOf(" parameters ") >= 0;
						text = new StringBuilder();
					}
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName)
			{
				if (localName.equalsIgnoreCase("a") && text != null)
				{
					reports.add(new ReportDefinition(text.toString().trim(), href, parameterized));
					text = null;
				}
			}

			@Override
			public void characters(char[] ch, int start, int length)
			{
				if (text != null)
					text.append(ch, start, length);
			}
		};

		try
		{
			new SAXFactoryImpl().newSAXParser().parse(stream, handler);
		}
		catch (SAXException error)
		{
			throw connector.wrapError(error);
		}
		catch (ParserConfigurationException error)
		{
			throw connector.wrapError(error);
		}
		catch (IOException error)
		{
			throw connector.wrapError(error);
		}
		return reports;
	}

	public String getName()
	{
		return name;
	}

	final String getUrl()
	{
		return url;
	}

	final String getParams()
	{
		return params;
	}

	final String getPath()
	{
		return path;
	}

	/**
	 * Once the report is described, whether its page shows parameters; before, what the list
	 * says.
	 */
	final boolean hasParameters()
	{
		if (parameters != null)
			return parameters.length > 0;
		return parameterized;
	}

	final boolean isDescribed()
	{
		return described;
	}

	public ProcedureParameter[] getParameters()
	{
		return parameters;
	}

	/**
	 * The parameters of the report's page, or with output true the output parameters (the
	 * hidden fields that a report request sends back); null before the report is described.
	 */
	final ReportParameterInfo[] getParameters(boolean output)
	{
		return output ? outputParameters : parameters;
	}

	final void setParameters(ReportParameterInfo[] parameters)
	{
		this.parameters = parameters;
		described = true;
	}

	final void setOutputParameters(ReportParameterInfo[] outputParameters)
	{
		this.outputParameters = outputParameters;
	}

	final void setReportName(String reportName)
	{
		this.reportName = reportName;
	}
}
