package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.ProcedureParameter;
import com.obvivio.cloud.error.AdapterException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * A parameter of a report, as its parameter page shows it (see {@link ParameterInfoHandler}): the
 * form field's name, a label, a default value and, for a choice, the options as value and label.
 * A value given for a choice is the label of an option; the option's value is what the report
 * request sends.
 */
class ReportParameterInfo implements ProcedureParameter
{
	/**
	 * Writes a parameter value into the report URL, URL-encoded as UTF-8.
	 */
	final XmlValueType valueType = UrlValueType.instance;

	private final String name;

	private final String label;

	private String defaultValue;

	private final ArrayList<String> optionValues = new ArrayList<String>();

	private final ArrayList<String> optionLabels = new ArrayList<String>();

	ReportParameterInfo(String name, String label, String defaultValue)
	{
		this.name = name;
		this.label = label;
		this.defaultValue = defaultValue;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * A value is given as text: an option's label or the field's value.
	 */
	public int getType()
	{
		return java.sql.Types.VARCHAR;
	}

	final String getLabel()
	{
		return label;
	}

	/**
	 * The value the page gives the field; for a choice without one, the first option's value. It
	 * is the empty string when there is none.
	 */
	final String getDefaultValue()
	{
		if (defaultValue == null)
			return optionValues.isEmpty() ? "" : optionValues.get(0);
		return defaultValue;
	}

	final void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	final void addOption(String value, String optionLabel)
	{
		optionValues.add(value);
		optionLabels.add(optionLabel);
	}

	final int getOptionCount()
	{
		return optionValues.size();
	}

	/**
	 * The value of the option with this label; null when no option has it.
	 */
	final String resolveOption(String optionLabel)
	{
		int index = optionLabels.indexOf(optionLabel);
		return (index < 0) ? null : optionValues.get(index);
	}

	/**
	 * Values of report parameters go into a URL query.
	 */
	private static final class UrlValueType extends XmlValueType
	{
		static final XmlValueType instance = new UrlValueType();

		@Override
		void appendSimple(SforceAdapter connection, StringBuilder sb, Object value)
				throws AdapterException
		{
			try
			{
				sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				throw connection.faultTranslator.wrapError(e);
			}
		}

		@Override
		Object readValue(XMLStreamReader reader, char[] buffer, ColumnDescriptor cd)
				throws XMLStreamException
		{
			int length = readTextLength(reader, buffer);
			return (length < 0) ? null : new String(buffer, 0, length);
		}
	}
}
