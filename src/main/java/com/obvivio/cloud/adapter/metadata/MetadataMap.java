/*
 * Reads a Map document into tables and relationships. read checks the Map root and its version.
 * readTablesAndRelationships builds one MetadataSet per Table element and one Relationship per
 * Relationship element, keys them by name, and then copies them into arrays for index access. The
 * find methods compare tables and columns by reference.
 */
package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

public class MetadataMap extends BaseMetadata
{
	MetadataMap(MetadataContext source, NativeSchema schema)
	{
		m_source = source;
		m_schema = schema;
	}

	public MetadataContext getSource() { return m_source; }
	public NativeSchema getSchema() { return m_schema; }

	/**
	 * Valid only after read, because the arrays stay null until then.
	 */
	public int getTableCount()
	{
		return m_tables.length;
	}
	
	public MetadataSet getTable(int index)
	{
		return m_tables[index];
	}
	
	public MetadataSet getTableByName(String name)
	{
		return m_tablesByName.get(name);
	}

	public Relationship getRelationship(int index)
	{
		return m_relationships[index];
	}

	public int getRelationshipCount()
	{
		return m_relationships.length;
	}
	
	public Relationship getRelationshipByName(String name)
	{
		return m_relationshipsByName.get(name);
	}

	/**
	 * Matches in either direction, so swapping pkTable and fkTable finds the same relationship.
	 * Tables are compared by reference, and the first match in array order wins.
	 */
	public Relationship findRelationship(MetadataSet pkTable, MetadataSet fkTable)
	{
		for (int index = 0; index < m_relationships.length; ++index)
		{
			Relationship relationship = m_relationships[index];
			
			MetadataSet tableA = relationship.getPkTable();
			MetadataSet tableB = relationship.getFkTable();
			
			if ((tableA == pkTable && tableB == fkTable) || (tableB == pkTable && tableA == fkTable))
				return relationship;
		}
		
		return null;
	}

	/**
	 * Returns the relationship whose foreign key side is this column within its own table, or
	 * null. A column on the primary key side never matches.
	 */
	public Relationship findRelationshipForColumn(Column column)
	{
		MetadataSet table = column.getTable();
		
		for (int index = 0; index < m_relationships.length; ++index)
		{
			Relationship relationship = m_relationships[index];
			
			if (relationship.getFkColumn() == column && relationship.getFkTable() == table)
				return relationship;
		}
		
		return null;
	}
	
    public void read(String filename, InputStream input) throws AdapterException
    {
        XMLInputFactory factory = AbstractAdapter.getXMLInputFactory();
    	
    	try
    	{
    		XMLStreamReader reader = factory.createXMLStreamReader(input, "UTF-8");

            for (int event = reader.next(); event != XMLStreamReader.END_DOCUMENT; event = reader.next())
            {
                if (event != XMLStreamReader.START_ELEMENT)
                    continue;

    	    	expectElement(reader, "Map");

    	    	// A missing version attribute reads as 0, which fails the check against VERSION.
    	    	int version = readIntAttribute(reader, null, "version", 0);

    	        if (VERSION != version)
    	            throw ErrorFactory.createVersionError(filename, version, VERSION);
    	        
    	        readTablesAndRelationships(reader);
            }   		
    		
    		reader.close();
    	}
    	catch (XMLStreamException xse)
    	{
    		throw ErrorFactory.createStreamError(xse);
    	}
    }
    
    final void readTablesAndRelationships(XMLStreamReader reader) throws XMLStreamException
    {
    	// The map's name comes from the source context, not from the document.
    	m_name = m_source.getName();
    	
    	m_tablesByName = new HashMap<String, MetadataSet>();
    	m_relationshipsByName = new HashMap<String, Relationship>();
    	
    	for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
    	{
    		if (event != XMLStreamReader.START_ELEMENT) continue;
    		
    		// Try for tables.
    		if (reader.getLocalName().compareTo("Table") == 0)
    		{
    			MetadataSet table = new MetadataSet(this);
    			
    			table.readAttributes(reader);
    			
    			// A repeated name replaces the earlier entry, so only the last table or
    			// relationship with that name survives.
    			m_tablesByName.put(table.getName(), table);
    		}
    		else
    		{
    	    	// Every child element that is not Table must be Relationship.
    	    	expectElement(reader, "Relationship");
    	    	
    			Relationship relationship = new Relationship(this);
    			
    			relationship.readAttributes(reader);
    			
    			m_relationshipsByName.put(relationship.getName(), relationship);    	    	
    		}
    	}
    	
    	// The arrays follow HashMap iteration order, not document order, so an index does not
    	// match an element's position in the document.
    	Collection<MetadataSet> tables = m_tablesByName.values();
    	m_tables = new MetadataSet[tables.size()];
    	tables.toArray(m_tables);

    	Collection<Relationship> relationships = m_relationshipsByName.values();
    	m_relationships = new Relationship[relationships.size()];
    	relationships.toArray(m_relationships);
    }

    static String revision = "$Revision: #2 $";
    
    static final int VERSION = 1;
    
    private final NativeSchema m_schema;

    private final MetadataContext m_source;
    
    private MetadataSet[] m_tables;

    private HashMap<String, MetadataSet> m_tablesByName;

    private Relationship[] m_relationships;

    private HashMap<String, Relationship> m_relationshipsByName;    
}
