/*
 * Writes a schema as a Map XML document: one Table element per object, with a Column per field,
 * followed by Relationship elements for linked pairs. Subclasses choose which tables and columns
 * to leave out through the skip hooks. The name helpers turn object and field names into table and
 * column names, using the configured case and reserved-word suffix. All tables are written before
 * any relationship.
 */
package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.adapter.MapOptions;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.SqlKeywords;
import javax.xml.stream.XMLStreamException;

import java.io.OutputStream;

public abstract class MapWriter extends BaseWriter
{
	protected MapWriter(MapOptions options, ErrorFactory errorFactory)
	{
		super(errorFactory);
		
		m_upperCase = options.isUpperCase();
		m_suffix = options.getReservedWordSuffix();
	}
	
	public void write(NativeSchema schema, OutputStream output) throws AdapterException
	{
		try
		{
			startDocument(output);
			
			startElement("Map");
			
			writeNamespace(null, "http//connector.example/cloud/map");
			writeAttribute("version", 1);
			
			int oCount = schema.getObjectCount();
			
			for (int inx = 0; inx < oCount; ++inx)
			{
				ObjectMetadata object = schema.getObject(inx);
				
				if (shouldSkipTable(object)) continue;
				
				writeTable(object);
			}

			// Relationships are written after all tables.
			
			for (int inx = 0; inx < oCount; ++inx)
			{
				ObjectMetadata object = schema.getObject(inx);
				
				if (shouldSkipTable(object)) continue;
				
				int cCount = object.getChildRelationshipCount();
				
				for (int jnx = 0; jnx < cCount; ++jnx)
				{
					ChildRelationship cr = object.getChildRelationship(jnx);
					
					ObjectMetadata childObject = cr.getChildObject();
					
					Field childField = cr.getChildField();
					Field parentField = cr.getField();
					
					// Skip relationships whose tables or columns are excluded.
					if (shouldSkipTable(childObject) || shouldSkipColumn(childField) || shouldSkipColumn(parentField)) continue;
					
					// Assumes the schema was loaded through NativeSchema.read, which drops every
					// child relationship that has no matching parent relationship, so pr is found
					// here. A pair is written when either side is navigable.
					ParentRelationship pr = childObject.findParentRelationship(childField, object, parentField);
					
					if (pr.isNavigable() || cr.isNavigable())
						writeRelationship(cr, pr);
				}
			}
			
			endElement();
			
			endDocument();
		}
		catch (XMLStreamException xse)
		{
			throw ErrorFactory.createStreamError(xse);
		}
	}
	
	private final void writeRelationship(ChildRelationship cr, ParentRelationship pr) throws XMLStreamException
	{
		writeEmptyElement("Relationship");
		
		// The child relationship's owner supplies the primary key side, and the parent
		// relationship's owner supplies the foreign key side.
		String pkTable = getTableName(cr.getObject());
		String pkColumn = getColumnName(cr.getField());
		String fkTable = getTableName(pr.getObject());
		String fkColumn = getColumnName(pr.getField());
		
		// The name is the four parts joined together. Example: ACCOUNT, ID, CONTACT and ACCOUNTID
		// give ACCOUNTIDCONTACTACCOUNTID.
		writeAttribute("name", pkTable + pkColumn + fkTable + fkColumn);
		writeAttribute("pkTable", pkTable);
		writeAttribute("pkColumn", pkColumn);
		writeAttribute("fkTable", fkTable);
		writeAttribute("fkColumn", fkColumn);
		writeAttribute("parentToChild", cr.getName());
		writeAttribute("childToParent", pr.getName());
		
		writeAttribute("cascadeDelete", cr.isCascadeDelete());
	}

	private final void writeTable(ObjectMetadata object) throws XMLStreamException
	{
		startElement("Table");
		
		String objectName = object.getName();
		
		writeAttribute("name", getTableName(object));
		writeAttribute("objectName", objectName);
				
		int fCount = object.getFieldCount();
		
		for (int inx = 0; inx < fCount; ++inx)
		{
			Field field = object.getField(inx);
			
			// Skipped columns are left out, but the Table element is still written even when every
			// column is skipped.
			if (shouldSkipColumn(field)) continue;
			
			writeColumn(object, field);
		}
		
		endElement();
	}
	
	private final void writeColumn(ObjectMetadata object, Field field) throws XMLStreamException
	{
		writeEmptyElement("Column");
		
		String fieldName = field.getName();
		
		writeAttribute("name", getColumnName(field));
		writeAttribute("fieldName", fieldName);
		
		// These attributes are written only when true; false values leave the attribute out.
		if (field.isRowId())
			writeAttribute("primaryKey", "true");
		
		if (field.isReference())
			writeAttribute("foreignKey", "true");
	}

	protected boolean shouldSkipTable(ObjectMetadata table)
	{
		return false;
	}

	protected boolean shouldSkipColumn(Field column)
	{
		return false;
	}

	/**
	 * Skips when the child table or the child column is skipped; the owner's own side is not
	 * checked here.
	 */
	protected boolean shouldSkipChildRelationship(ChildRelationship cr)
	{
		if (shouldSkipTable(cr.getChildObject()))
			return true;
		else if (shouldSkipColumn(cr.getChildField()))
			return true;
		
		return false;
	}

	protected boolean shouldSkipParentRelationship(ParentRelationship pr)
	{
		if (shouldSkipTable(pr.getParentObject()))
			return true;
		else if (shouldSkipColumn(pr.getParentField()))
			return true;		
		
		return false;
	}

	protected String getChildName(ChildRelationship cr)
	{
		return applyCase(cr.getName());
	}

	protected String getParentName(ParentRelationship pr)
	{
		return applyCase(pr.getName());
	}

	protected String getTableName(ObjectMetadata object)
	{
		return formatName(object.getName());
	}

	protected String getColumnName(Field column)
	{
		return formatName(column.getName());
	}

	protected String applyCase(String value)
	{
		return m_upperCase ? value.toUpperCase() : value;
	}

	protected String appendSuffixIfReserved(String value)
	{
		return (SqlKeywords.isReserved(value)) ? value.concat(m_suffix) : value;		
	}
	
	/**
	 * Case is applied before the reserved-word test, so the test sees the final spelling. Example:
	 * with upper case on and suffix "_", "group" becomes "GROUP", and then becomes "GROUP_" if
	 * SqlKeywords reports GROUP as reserved.
	 */
	protected String formatName(String value)
	{
		return appendSuffixIfReserved(applyCase(value));
	}
	
	protected boolean m_upperCase;
	
	protected String m_suffix;
		
    static String revision = "$Revision: #2 $";
}
