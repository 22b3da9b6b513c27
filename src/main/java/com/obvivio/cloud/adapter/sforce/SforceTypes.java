package com.obvivio.cloud.adapter.sforce;

import com.sforce.soap._2006._04.metadata.FieldType;

import java.sql.Types;
import java.util.HashMap;

/**
 * The type codes of Salesforce field definitions, as CREATE TABLE and ALTER TABLE name them: each
 * code has a type name, the metadata field type it is created as (none for ID and REFERENCE, which
 * {@link SforceFieldMetadata} handles itself) and the SQL type of its values. INT and DOUBLE
 * columns are written out as NUMBER.
 */
final class SforceTypes
{
	static final int AUTONUMBER = 1;
	static final int CURRENCY = 2;
	static final int DATE = 3;
	static final int DATETIME = 4;
	static final int EMAIL = 5;
	static final int ENCRYPTEDTEXT = 6;
	static final int HTML = 7;
	static final int LONGTEXTAREA = 8;
	static final int MULTIPICKLIST = 9;
	static final int PERCENT = 10;
	static final int PHONE = 11;
	static final int ID = 12;
	static final int CHECKBOX = 13;
	static final int PICKLIST = 14;
	static final int INT = 15;
	static final int TEXTAREA = 16;
	static final int URL = 17;
	static final int DOUBLE = 19;
	static final int REFERENCE = 20;
	static final int TEXT = 21;
	static final int NUMBER = 22;

	/**
	 * Type names by code, the metadata field types and the SQL types of the values, indexed by
	 * code. Code 18 is unused.
	 */
	private static final String[] names = new String[NUMBER + 1];
	private static final FieldType[] fieldTypes = new FieldType[NUMBER + 1];
	private static final int[] sqlTypes = new int[NUMBER + 1];

	/**
	 * Type codes by type name.
	 */
	static final HashMap<String, Integer> typeCodes = new HashMap<String, Integer>();

	static
	{
		define(AUTONUMBER, "AUTONUMBER", FieldType.AUTO_NUMBER, Types.VARCHAR);
		define(CURRENCY, "CURRENCY", FieldType.CURRENCY, Types.DOUBLE);
		define(DATE, "DATE", FieldType.DATE, Types.DATE);
		define(DATETIME, "DATETIME", FieldType.DATE_TIME, Types.TIMESTAMP);
		define(EMAIL, "EMAIL", FieldType.EMAIL, Types.VARCHAR);
		define(ENCRYPTEDTEXT, "ENCRYPTEDTEXT", FieldType.ENCRYPTED_TEXT, Types.VARCHAR);
		define(HTML, "HTML", FieldType.HTML, Types.VARCHAR);
		define(LONGTEXTAREA, "LONGTEXTAREA", FieldType.LONG_TEXT_AREA, Types.VARCHAR);
		define(MULTIPICKLIST, "MULTIPICKLIST", FieldType.MULTISELECT_PICKLIST, Types.VARCHAR);
		define(PERCENT, "PERCENT", FieldType.PERCENT, Types.DOUBLE);
		define(PHONE, "PHONE", FieldType.PHONE, Types.VARCHAR);
		define(ID, "ID", null, Types.VARCHAR);
		define(CHECKBOX, "CHECKBOX", FieldType.CHECKBOX, Types.BOOLEAN);
		define(PICKLIST, "PICKLIST", FieldType.PICKLIST, Types.VARCHAR);
		define(INT, "INT", FieldType.NUMBER, Types.INTEGER);
		define(TEXTAREA, "TEXTAREA", FieldType.TEXT_AREA, Types.VARCHAR);
		define(URL, "URL", FieldType.URL, Types.VARCHAR);
		define(DOUBLE, "DOUBLE", FieldType.NUMBER, Types.DOUBLE);
		define(REFERENCE, "REFERENCE", null, Types.VARCHAR);
		define(TEXT, "TEXT", FieldType.TEXT, Types.VARCHAR);
		define(NUMBER, "NUMBER", FieldType.NUMBER, Types.DOUBLE);
	}

	private static void define(int code, String name, FieldType fieldType, int sqlType)
	{
		names[code] = name;
		fieldTypes[code] = fieldType;
		sqlTypes[code] = sqlType;
		typeCodes.put(name, Integer.valueOf(code));
	}

	/**
	 * The metadata field type of the code; null for ID, REFERENCE and unknown codes.
	 */
	static FieldType fieldType(int code)
	{
		return (code > 0 && code < fieldTypes.length) ? fieldTypes[code] : null;
	}

	/**
	 * The name of the code, as the type is written in a column definition; null for an unknown
	 * code.
	 */
	static String typeName(int code)
	{
		return (code > 0 && code < names.length) ? names[code] : null;
	}

	/**
	 * The java.sql.Types type of the code's values; VARCHAR for an unknown code.
	 */
	static int toSqlType(int code)
	{
		return (code > 0 && code < sqlTypes.length && names[code] != null) ? sqlTypes[code]
				: Types.VARCHAR;
	}

	/**
	 * The value type that writes values of the SQL type.
	 */
	static XmlValueType xmlType(int sqlType)
	{
		return DefaultConverters.forSqlType(sqlType);
	}
}
