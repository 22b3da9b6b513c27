package com.obvivio.cloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.sql.Types;

/**
 * The value types of text and boolean fields, and the choice of a field's value type by its SQL
 * type. Text is the default for every type without a handler of its own.
 */
final class DefaultConverters
{
	static final XmlValueType defaultType = new TextType();

	static final XmlValueType booleanType = new BooleanType();

	static XmlValueType forSqlType(int sqlType)
	{
		switch (sqlType)
		{
		case Types.INTEGER:
		case Types.SMALLINT:
			return IntegerValueHandler.instance;
		case Types.BIGINT:
			return LongValueHandler.instance;
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return DoubleValueHandler.instance;
		case Types.DATE:
			return DateValueHandler.instance;
		case Types.TIME:
			return TimeValueHandler.instance;
		case Types.TIMESTAMP:
			return TimestampValueHandler.instance;
		case Types.BOOLEAN:
		case Types.BIT:
			return booleanType;
		default:
			return defaultType;
		}
	}

	/**
	 * Text values; in SOQL they are quoted, with quote and backslash escaped.
	 */
	private static final class TextType extends XmlValueType
	{
		@Override
		Object readValue(XMLStreamReader reader, char[] buffer, ColumnDescriptor cd)
				throws XMLStreamException
		{
			int length = readTextLength(reader, buffer);
			return (length < 0) ? null : new String(buffer, 0, length);
		}

		@Override
		void appendString(StringBuilder sb, Object value)
		{
			String s = value.toString();
			sb.append('\'');
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == '\'' || c == '\\')
					sb.append('\\');
				sb.append(c);
			}
			sb.append('\'');
		}
	}

	private static final class BooleanType extends XmlValueType
	{
		@Override
		Object readValue(XMLStreamReader reader, char[] buffer, ColumnDescriptor cd)
				throws XMLStreamException
		{
			int length = readTextLength(reader, buffer);
			return (length < 0) ? null : Boolean.valueOf(new String(buffer, 0, length));
		}
	}
}
