/*
 * Loads a native schema document. read checks the Native root and its version, and parseObjects
 * builds one object per Object element through the subclass factory. Only after every object
 * exists are relationship names resolved to objects and fields. Child relationships with no
 * matching parent relationship are then dropped, so later code can always pair the two sides.
 * Subclasses supply the version, the object factory and per-field descriptors.
 */
package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.SqlFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

@SuppressWarnings("rawtypes")
public abstract class NativeSchema extends BaseMetadata
{
	public NativeSchema()
	{
	}
	
	/**
	 * Valid only after read has parsed the objects.
	 */
	public int getObjectCount()
	{
		return m_objects.length;
	}
	
	public ObjectMetadata getObject(int index)
	{
		return m_objects[index];
	}
	
	public ObjectMetadata getObjectByName(String name)
	{
		return m_objectsByName.get(name);
	}
	
	protected abstract ObjectMetadata createObject();
	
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

    	    	expectElement(reader, "Native");
    	    	
    	    	int expectedVersion = getVersion();
    	    	
    	    	int documentVersion = readIntAttribute(reader, null, "version", 0);

    	        // A missing version attribute reads as 0, which fails unless the subclass reports
    	        // version 0.
    	        if (expectedVersion != documentVersion)
    	            throw ErrorFactory.createVersionError(filename, documentVersion, expectedVersion);

    	        parseObjects(reader);
            }
    		
    		reader.close();
    	}
    	catch (XMLStreamException xse)
    	{
    		throw ErrorFactory.createStreamError(xse);
    	}
    	
    	// Resolve relationships.
    	
    	int oCount = m_objects.length;
    	
    	// Resolution waits until every object is parsed, because a relationship may name an object
    	// that appears later in the document. A missing name fails with an AdapterException.
    	for (int inx = 0; inx < oCount; ++inx)
    	{
    		ObjectMetadata object = m_objects[inx];
    		
    		object.resolveRelationships();
    	}
    	
    	// Remove child relationships that have no matching parent relationship.
    	
    	Logger logger = null;
    	
    	for (int inx = 0; inx < oCount; ++inx)
    	{
    		ObjectMetadata object = m_objects[inx];
    		
    		int cCount = object.getChildRelationshipCount();
    		ArrayList children = null;
    		
    		// Example: object P has a child relationship through its field f to field g of child
    		// C. It is kept only if C has a parent relationship through g that names P and f.
    		for (int jnx = 0; jnx < cCount; ++jnx)
    		{
    			ChildRelationship cr = object.getChildRelationship(jnx);
    			
    			ObjectMetadata childObject = cr.getChildObject();
    			Field childField = cr.getChildField();
    			
    			Field parentField = cr.getField();
    			
	    		ParentRelationship pr = childObject.findParentRelationship(childField, object, parentField);
	    		
	    		if (pr == null)
	        	{
	    			if (children == null)
	    				children = new ArrayList();

	        		// Removal waits until the inner loop ends, because removing entries while
	        		// indexing the list would shift later entries and invalidate cCount.
	        		children.add(cr);
	        		
	        		// Log the ignored relationship.
	        		
	        		if (logger == null)
	        			logger = Logger.getLogger("com.obvivio.cloud.adapter");

	    	        logger.finer("Ignoring relationship. " + 
	    	        	" ChildRelationshipName: " + cr.getName() + " Parent object name: " + object.getName());
	        	}
    		}
    		
    		if (children != null)
    			object.removeChildRelationships(children);
    	}
    }
	
	/**
	 * Each Object element is consumed up to its own end tag by ObjectMetadata.readAttributes, so
	 * the END_ELEMENT that ends this loop belongs to Native.
	 */
	private final void parseObjects(XMLStreamReader reader) throws XMLStreamException
	{
		ArrayList list = new ArrayList();
		
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
		{
			if (event != XMLStreamReader.START_ELEMENT)
				continue;
			
	    	expectElement(reader, "Object");
	    	
	    	ObjectMetadata object = createObject();
			object.readAttributes(reader);
			
			list.add(object);
		}
		
		m_objects = new ObjectMetadata[list.size()];
		
		list.toArray(m_objects);
		
		// Hashtable rejects null keys, so every object needs a name. With duplicate names, the
		// later object wins the lookup while both stay in the array.
		m_objectsByName = new Hashtable();
		
		for (int inx = 0; inx < m_objects.length; ++inx)
		{
			ObjectMetadata object = m_objects[inx];
			
			m_objectsByName.put(object.getName(), object);
		}
	}
	
	public abstract int getFieldCount();
	
	public abstract int getFieldSqlType(int index);
	
	public abstract String getFieldName(int index);
	
	public abstract int getFieldLength(int index);

	public abstract Integer getFieldPrecision(int index);

	public abstract Integer getFieldScale(int index);

	public abstract String getFieldNativeType(int index);

	public abstract Boolean isFieldNullable(int index);

	public abstract Boolean isFieldUnique(int index);

	public abstract Boolean isFieldUpdateable(int index);

	public abstract Boolean isFieldGenerated(int index);

	public abstract String getFieldReference(int index);

	public abstract Integer getFieldMaxLength(int index);

	public abstract Integer getFieldIndex(int index);

	public abstract Integer getFieldOrdinal(int index);

	public abstract Integer getFieldFlags(int index);

	public abstract Integer getFieldIndexOf(Field field);

	public abstract Integer getFieldParentIndex(Field field);
	
	public abstract int getVersion();
	
	public abstract String getNamespace();
	
	public abstract boolean loadObjects(
		AbstractAdapter adapter,
		String filePath,
		SqlFilter filter,
	    boolean noSave,
		HashMap<String, Integer> conflicts) throws AdapterException;

	public abstract String getServiceName();

	public abstract String getDescription();
	
	static String revision = "$Revision: #2 $";
	
	private ObjectMetadata[] m_objects;
	
	private Hashtable<String, ObjectMetadata> m_objectsByName;
}
