/*
 * Models one field of an object. Its XML attributes become a native and SQL type, boolean flags,
 * sizes and a filter bitmask. While reading its own element, it hands any nested Parent or Child
 * element back to the owning object, which keeps the relationship lists. Subclasses supply the
 * data type, and hasFilterFlag tests an operator code against the bitmask.
 */
package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.SqlTypes;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@SuppressWarnings("rawtypes")
public abstract class Field extends BaseMetadata
{
	protected Field(ObjectMetadata object, int index)
	{
		m_object = object;
		m_index = index;
	}
	
	/**
	 * Compares every attribute that is read, but not the index or the owning object. Name and
	 * native type are compared with equals, so a field read without a name or nativeType attribute
	 * throws here.
	 */
	public boolean isEquivalentTo(Field field)
	{
		if (!m_name.equals(field.m_name)) return false;
		if (!m_nativeType.equals(field.m_nativeType)) return false;
		if (m_sqlType != field.m_sqlType) return false;
		if (m_nullable != field.m_nullable) return false;
		if (m_unique != field.m_unique) return false;
		if (m_updateable != field.m_updateable) return false;
		if (m_generated != field.m_generated) return false;
		if (m_refId != field.m_refId) return false;
		if (m_rowId != field.m_rowId) return false;
		if (m_caseSensitive != field.m_caseSensitive) return false;
		if (m_externalId != field.m_externalId) return false;
		if (m_length != field.m_length) return false;
		if (m_precision != field.m_precision) return false;
		if (m_scale != field.m_scale) return false;		
		if (m_filterable != field.m_filterable) return false;		

		return true;
	}
		
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		m_name = reader.getAttributeValue(null, "name");
		m_nativeType = reader.getAttributeValue(null, "nativeType");
		
		String sqlTypeString = reader.getAttributeValue(null, "sqlType");
		
		try
		{
			// When the conversion fails, m_sqlType keeps its current value, which is 0 for a newly
			// built field.
			m_sqlType = SqlTypes.toSqlType(sqlTypeString);
		}
		catch (AdapterException ae)
		{
			// Leave the SQL type unset.
		}
		
		// Absent attributes fall back to these defaults: nullable, updateable and caseSensitive
		// are true, the other flags are false, the sizes are 0, and filterable allows every
		// operator.
		m_nullable = readBooleanAttribute(reader, null, "nullable", true);
		m_unique = readBooleanAttribute(reader, null, "unique", false);
		m_generated = readBooleanAttribute(reader, null, "generated", false);
		m_updateable = readBooleanAttribute(reader, null, "updateable", true);
		m_refId = readBooleanAttribute(reader, null, "refid", false);
		m_rowId = readBooleanAttribute(reader, null, "rowid", false);
		m_caseSensitive = readBooleanAttribute(reader, null, "caseSensitive", true);
		m_externalId = readBooleanAttribute(reader, null, "externalId", false);
		m_length = readIntAttribute(reader, null, "length", 0);
		m_precision = readIntAttribute(reader, null, "precision", 0);
		m_scale = readIntAttribute(reader, null, "scale", 0);
		m_filterable = readIntAttribute(reader, null, "filterable", Field.FILTER_FLAG_ALL);
		
		// Reads nested elements until this field's end tag, skipping text and other events. The
		// relationship readers must leave the reader on their own end tag, or this loop would stop
		// early.
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
		{
			if (event != XMLStreamReader.START_ELEMENT)
				continue;
			
			if (reader.getLocalName().compareTo("Parent") == 0)
	        {
				m_object.readParentRelationship(reader, this);
	        }
			else
			{
		    	// Any nested element that is not Parent must be Child, and expectElement checks
		    	// that.
		    	expectElement(reader, "Child");
		    	
				m_object.readChildRelationship(reader, this);				
			}
		}
	}
	
	public int getIndex()
	{
		return m_index;
	}
	
	public ObjectMetadata getObject()
	{
		return m_object;
	}
	
	public String getNativeType()
	{
		return m_nativeType;
	}
	
	public abstract int getDataType();
	
	public int getSqlType()
	{
		return m_sqlType;
	}
	
	public boolean isNullable() { return m_nullable; }
	public boolean isUnique() { return m_unique; }
	public boolean isGenerated() { return m_generated; }
	public boolean isUpdateable() { return m_updateable; }
	public boolean isReference() { return m_refId; }
	public boolean isRowId() { return m_rowId; }
	public boolean isCaseSensitive() { return m_caseSensitive; }
	public boolean isExternalId() { return m_externalId; }
	
	public int getLength() { return m_length; }
	public int getPrecision() { return m_precision; }
	public int getScale() { return m_scale; }
	public int getFilterFlags() { return m_filterable; }
	
	public String getDescription()
	{
		return null;
	}
	
	/**
	 * Maps an operator code to one flag bit, then reports whether that bit is set. Example: with
	 * filterable 0x0005, code 22 maps to FILTER_BIGGER_EQUAL 0x0004, and 0x0005 & 0x0004 is
	 * 0x0004, so the result is true. Code 24 maps to 0x0020, which gives 0, so the result is
	 * false. An unlisted code maps to NONE, and any value ANDed with 0 equals 0, so it returns
	 * true.
	 */
	public boolean hasFilterFlag(int code)
	{
		int flag;
		
		// Map the operator code to its filter flag.
		switch (code)
		{
		case 21:
			flag = FILTER_EQUAL;
			break;
		
		case 22:
			flag = FILTER_BIGGER_EQUAL;
			break;
		
		case 23:
			flag = FILTER_BIGGER;
			break;
			
		case 24:
			flag = FILTER_SMALLER;
			break;
			
		case 25:
			flag = FILTER_SMALLER_EQUAL;
			break;

		case 26:
			flag = FILTER_NOT_EQUAL;
			break;
			
		case 27:
			flag = FILTER_LIKE;
			break;

		case 30:
			flag = FILTER_IN;
			break;
			
		case 31:
			flag = FILTER_FLAG_256;
			break;
			
		case 32:
			flag = FILTER_FLAG_512;
			break;
			
		default:
			flag = NONE;
		}
		
		return ((m_filterable & flag) == flag);
	}
	
	private final ObjectMetadata m_object;
	
	private String m_nativeType;
	
	private int m_sqlType;
	
	private boolean m_nullable;
	private boolean m_unique;
	private boolean m_updateable;
	private boolean m_generated;
	private boolean m_refId;
	private boolean m_rowId;
	private boolean m_caseSensitive;
	private boolean m_externalId;
	
	private int m_length;
	private int m_precision;
	private int m_scale;
	
	/**
	 * Bitmask built from the FILTER_ constants below.
	 */
	private int m_filterable;
	
	/**
	 * Zero-based position of this field in its object's field list, assigned as the fields are
	 * read.
	 */
	private final int m_index;
	
	static String revision = "$Revision: #1 $";
	
	// Filter flags for the filterable attribute.
	
	public static final int NONE = 0x0000;
	
	public static final int FILTER_EQUAL = 0x0001;

	public static final int FILTER_NOT_EQUAL = 0x0002;

	public static final int FILTER_BIGGER_EQUAL = 0x0004;

	public static final int FILTER_BIGGER = 0x0008;
	
	public static final int FILTER_SMALLER_EQUAL = 0x0010;

	public static final int FILTER_SMALLER = 0x0020;

	public static final int FILTER_LIKE = 0x0040;

	public static final int FILTER_IN = 0x0080;

	public static final int FILTER_FLAG_256 = 0x0100;

	public static final int FILTER_FLAG_512 = 0x0200;

	/**
	 * The OR of all ten single-bit flags above, 0x0001 through 0x0200.
	 */
	public static final int FILTER_FLAG_ALL = 0x03FF;
}
