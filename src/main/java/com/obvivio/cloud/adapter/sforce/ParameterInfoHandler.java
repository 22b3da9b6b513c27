package com.obvivio.cloud.adapter.sforce;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Reads a report's parameter page, an HTML page that TagSoup turns into SAX events:
 * <ul>
 * <li>the report name is the text of the page's {@code title};</li>
 * <li>each {@code select} is a parameter: its {@code name} is the parameter name, its
 * {@code title} the label (the name when absent), its {@code option}s the choices (the
 * {@code value} attribute, else the text, is the value; the text is the label), and the
 * {@code selected} option gives the default;</li>
 * <li>each {@code input} that is not {@code type="hidden"} (or a submit or button) is a parameter
 * without choices, its {@code value} the default;</li>
 * <li>each hidden {@code input} is an output parameter: a name and value that a report request
 * sends back.</li>
 * </ul>
 */
class ParameterInfoHandler extends DefaultHandler
{
	private final ArrayList<ReportParameterInfo> parameters = new ArrayList<ReportParameterInfo>();

	private final ArrayList<ReportParameterInfo> outputParameters = new ArrayList<ReportParameterInfo>();

	private String reportName;

	/**
	 * The select being read, or null.
	 */
	private ReportParameterInfo select;

	private String optionValue;

	private boolean optionSelected;

	/**
	 * Collects the text of the title or of an option; null when neither is open.
	 */
	private StringBuilder text;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		String element = localName.toLowerCase();
		if (element.equals("title"))
			text = new StringBuilder();
		else if (element.equals("select"))
		{
			String name = atts.getValue("name");
			select = new ReportParameterInfo(name, labelOf(name, atts), null);
			parameters.add(select);
		}
		else if (element.equals("option") && select != null)
		{
			optionValue = atts.getValue("value");
			optionSelected = atts.getValue("selected") != null;
			text = new StringBuilder();
		}
		else if (element.equals("input"))
		{
			String name = atts.getValue("name");
			String type = atts.getValue("type");
			type = (type == null) ? "text" : type.toLowerCase();
			if (name == null || type.equals("submit") || type.equals("button")
					|| type.equals("reset") || type.equals("image"))
				return;
			String value = atts.getValue("value");
			if (type.equals("hidden"))
				outputParameters.add(new ReportParameterInfo(name, name,
						(value == null) ? "" : value));
			else
				parameters.add(new ReportParameterInfo(name, labelOf(name, atts), value));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		String element = localName.toLowerCase();
		if (element.equals("title") && text != null)
		{
			reportName = text.toString().trim();
			text = null;
		}
		else if (element.equals("option") && select != null && text != null)
		{
			String label = text.toString().trim();
			String value = (optionValue == null) ? label : optionValue;
			select.addOption(value, label);
			if (optionSelected)
				select.setDefaultValue(value);
			text = null;
		}
		else if (element.equals("select"))
			select = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (text != null)
			text.append(ch, start, length);
	}

	private static String labelOf(String name, Attributes atts)
	{
		String label = atts.getValue("title");
		return (label == null) ? name : label;
	}

	final ReportParameterInfo[] getParameters()
	{
		return parameters.toArray(new ReportParameterInfo[parameters.size()]);
	}

	final ReportParameterInfo[] getOutputParameters()
	{
		return outputParameters.toArray(new ReportParameterInfo[outputParameters.size()]);
	}

	/**
	 * The page title; null when the page has none.
	 */
	final String getReportName()
	{
		return reportName;
	}
}
