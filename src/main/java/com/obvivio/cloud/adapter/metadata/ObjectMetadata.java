/*
 * Represents one object of a native schema. readAttributes reads its capability flags and its
 * Field elements, and each field hands nested Parent and Child elements back through
 * readParentRelationship and readChildRelationship. Relationships hold only names until
 * resolveRelationships looks them up through the schema; after that the find methods match them by
 * reference. Subclasses create the fields and may create their own relationship types.
 */
package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class ObjectMetadata extends BaseMetadata
{
	public ObjectMetadata(NativeSchema schema)
	{
		m_schema = schema;
		
		m_parentRelationships = new ArrayList<ParentRelationship>();
		m_childRelationships = new ArrayList<ChildRelationship>();
		m_fieldsByName = new Hashtable<String, Field>();
	}
	
	public NativeSchema getSchema()
	{
		return m_schema;
	}
	
	/**
	 * Receives the zero-based position the field will take in the field list.
	 */
	protected abstract Field createField(int index);
	
	protected ParentRelationship createParentRelationship(Field field)
	{
		return new ParentRelationship(this, field);
	}

	protected ChildRelationship createChildRelationship(Field field)
	{
		return new ChildRelationship(this, field);
	}
	
	protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
	{
		m_name = reader.getAttributeValue(null, "name");
		
		reader.getAttributeValue("http//connector.example/cloud/native/sforce/1.0", "pluralName");
		
		// Each capability flag defaults to true when its attribute is absent.
		m_canQuery = readBooleanAttribute(reader, null, "canQuery", true);
		m_canInsert = readBooleanAttribute(reader, null, "canInsert", true);
		m_canUpdate = readBooleanAttribute(reader, null, "canUpdate", true);
		m_canDelete = readBooleanAttribute(reader, null, "canDelete", true);
		m_canQueryDeleted = readBooleanAttribute(reader, null, "canQueryDeleted", true);
		
		ArrayList fieldList = new ArrayList();
		
		for (int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
		{
			if (event != XMLStreamReader.START_ELEMENT) continue;
	    	
			expectElement(reader, "Field");
			
			// The index equals the current list size, so getField(i).getIndex() returns i.
			Field field = createField(fieldList.size());
			
			field.readAttributes(reader);
			
			fieldList.add(field);
		}
		
		m_fields = new Field[fieldList.size()];
		
		fieldList.toArray(m_fields);
		
		for (int inx = 0; inx < m_fields.length; ++inx)
		{
			Field field = m_fields[inx];
			
			// Hashtable rejects null keys, so every field needs a name. A repeated name leaves the
			// later field in the lookup while both stay in the array.
			m_fieldsByName.put(field.getName(), field);
		}
	}
	
	/**
	 * Called from Field.readAttributes while that field is still being read, so relationships
	 * accumulate in document order.
	 */
	protected void readChildRelationship(XMLStreamReader reader, Field field) throws XMLStreamException
	{
		ChildRelationship cr = createChildRelationship(field);
		cr.readAttributes(reader);
		
		m_childRelationships.add(cr);
	}
	
	protected void readParentRelationship(XMLStreamReader reader, Field field) throws XMLStreamException
	{
		ParentRelationship pr = createParentRelationship(field);
		pr.readAttributes(reader);
		
		m_parentRelationships.add(pr);
	}
	
	public boolean canQuery()
	{
		return m_canQuery;
	}
	
	public boolean canInsert()
	{
		return m_canInsert;
	}
	
	public boolean canDelete()
	{
		return m_canDelete;
	}
	
	public boolean canUpdate()
	{
		return m_canUpdate;
	}
	
	public boolean canQueryDeleted()
	{
		return m_canQueryDeleted;
	}
	
	/**
	 * Every object may be cached unless a subclass says otherwise.
	 */
	public boolean isCacheable()
	{
		return true;
	}
	
	public int getFieldCount()
	{
		return m_fields.length;
	}
	
	public Field getField(int index)
	{
		return m_fields[index];
	}
	
	public Field getFieldByName(String name)
	{
		return m_fieldsByName.get(name);
	}
	
	public int getChildRelationshipCount()
	{
		return m_childRelationships.size();
	}
	
	public ChildRelationship getChildRelationship(int index)
	{
		return m_childRelationships.get(index);
	}
	
	/**
	 * Linear scan that returns the first relationship whose name matches exactly, case included,
	 * or null.
	 */
	public ChildRelationship getChildRelationshipByName(String name)
	{
		for (int index = 0, count = m_childRelationships.size(); index < count; ++index)
		{
			ChildRelationship cr = m_childRelationships.get(index);
			
			if (name.compareTo(cr.getName()) == 0)
				return cr;
		}
		
		return null;
	}

	public int getParentRelationshipCount()
	{
		return m_parentRelationships.size();
	}

	public ParentRelationship getParentRelationship(int index)
	{
		return m_parentRelationships.get(index);
	}

	public ParentRelationship getParentRelationshipByName(String name)
	{
		for (int index = 0, count = m_parentRelationships.size(); index < count; ++index)
		{
			ParentRelationship pr = m_parentRelationships.get(index);
			
			if (name.compareTo(pr.getName()) == 0)
				return pr;
		}
		
		return null;
	}
	
	/**
	 * Matches the declaring field by reference and returns the first match.
	 */
	public ParentRelationship getParentRelationshipByField(Field field)
	{
		for (int index = 0, count = m_parentRelationships.size(); index < count; ++index)
		{
			ParentRelationship pr = m_parentRelationships.get(index);
			
			if (pr.getField() == field)
				return pr;
		}
		
		return null;
	}

	/**
	 * Used by NativeSchema.read to drop child relationships that have no matching parent
	 * relationship.
	 */
	final void removeChildRelationships(ArrayList<ChildRelationship> children)
	{
		m_childRelationships.removeAll(children);
	}
	
	/**
	 * All three arguments are compared by reference. Child object and child field stay null until
	 * resolved, so results are meaningful only after resolveRelationships.
	 */
	public ChildRelationship findChildRelationship(Field field, ObjectMetadata childObject, Field childField)
	{
		for (int inx = 0, count = m_childRelationships.size(); inx < count; ++inx)
		{
			ChildRelationship cr = m_childRelationships.get(inx);
			
			if (cr.getField() == field && cr.getChildObject() == childObject && cr.getChildField() == childField)
				return cr;
		}
		
		return null;
	}
	
	/**
	 * Example from NativeSchema.read: for a child relationship on P through field f to C's field
	 * g, C.findParentRelationship(g, P, f) returns the parent relationship declared under g that
	 * names P and f.
	 */
	public ParentRelationship findParentRelationship(Field field, ObjectMetadata parentObject, Field parentField)
	{
		for (int inx = 0, count = m_parentRelationships.size(); inx < count; ++inx)
		{
			ParentRelationship pr = m_parentRelationships.get(inx);
			
			if (pr.getField() == field && pr.getParentObject() == parentObject && pr.getParentField() == parentField)
				return pr;
		}
		
		return null;
	}
		
	/**
	 * Parent relationships resolve first, then child ones. The first missing object or field
	 * throws and leaves the remaining relationships unresolved.
	 */
	final void resolveRelationships() throws AdapterException
	{
		for (int inx = 0, count = m_parentRelationships.size(); inx < count; ++inx)
		{
			ParentRelationship pr = m_parentRelationships.get(inx);
			
			pr.resolve();
		}

		// Resolve the child relationships.
		
		for (int inx = 0, count = m_childRelationships.size(); inx < count; ++inx)
		{
			ChildRelationship cr = m_childRelationships.get(inx);
			
			cr.resolve();
		}
	}
	
	private NativeSchema m_schema;
	
	private boolean m_canQuery;
	private boolean m_canInsert;
	private boolean m_canUpdate;
	private boolean m_canDelete;
	private boolean m_canQueryDeleted;
	
	private Field[] m_fields;
	
	private Hashtable<String, Field> m_fieldsByName;
	
	private ArrayList<ChildRelationship> m_childRelationships;

	private ArrayList<ParentRelationship> m_parentRelationships;
	
	static String revision = "$Revision: #1 $";
}
