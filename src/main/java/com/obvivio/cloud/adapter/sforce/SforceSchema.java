/*
 * Describes an org's objects through the adapter, writes the results as a Native XML document,
 * reads that document back into this schema and passes the schema to the adapter's registerFilter.
 * When saving is on and a document already exists at the path, loadObjects reads that file instead
 * of describing the org. After reading, a flat array of all fields, in object order and then field
 * order, is built on first use. That array backs the per-field accessors and fillTypeMap. Native
 * field types become SQL type names through sqlTypeName.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.metadata.Field;
import com.obvivio.cloud.adapter.metadata.NativeSchema;
import com.obvivio.cloud.adapter.metadata.ObjectMetadata;
import com.obvivio.cloud.adapter.metadata.ParentRelationship;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.SqlTypes;
import com.obvivio.cloud.sql.SqlFilter;
import com.sforce.soap.partner.ChildRelationship;
import com.sforce.soap.partner.DescribeSObjectResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The native schema of an org: its objects as the describe calls report them. loadObjects writes
 * them as the Native document and reads that document back.
 */
public class SforceSchema extends NativeSchema implements TypeMap
{
	/**
	 * Default namespace of the Native root element that writeNative writes; getNamespace reports
	 * the same value.
	 */
	static final String NAMESPACE = "http//connector.example/cloud/native/sforce/1.0";

	/**
	 * Written as the root's version attribute and returned by getVersion.
	 */
	static final int VERSION = 1;

	/**
	 * Every field of every object, in document order, for the per-field accessors.
	 */
	private Field[] allFields;

	/**
	 * Each object read from the document becomes an ObjectTypeDescriptor bound to this schema.
	 */
	@Override
	protected ObjectMetadata createObject()
	{
		return new ObjectTypeDescriptor(this);
	}

	public ObjectMetadata lookup(String typeName)
	{
		return getObjectByName(typeName);
	}

	/**
	 * Describes the org, writes the Native document to filePath (kept in memory only when noSave
	 * is set), reads it and makes query responses use its types. A document already at filePath is
	 * read instead, without describing the org: then false is returned.
	 */
	@Override
	public boolean loadObjects(AbstractAdapter adapter, String filePath, SqlFilter filter,
			boolean noSave, HashMap<String, Integer> conflicts) throws AdapterException
	{
		SforceAdapter sforce = (SforceAdapter) adapter;
		// With saving on, any file at the path is taken as the document, so the org is not
		// described again and later changes in the org are not seen while that file exists.
		if (!noSave && new File(filePath).exists())
		{
			byte[] document;
			try
			{
				// The whole file is loaded into memory, and read gets it as a byte stream; an
				// IOException is wrapped by the fault translator.
				document = Files.readAllBytes(new File(filePath).toPath());
			}
			catch (IOException e)
			{
				throw sforce.faultTranslator.wrapError(e);
			}
			read(filePath, new ByteArrayInputStream(document));
			// Called only after read has filled the schema, on this path and on the describe path.
			sforce.registerFilter(this);
			// False tells the caller that the org was not described this time.
			return false;
		}
		List<DescribeSObjectResult> objects = sforce.describeObjects(new HashSet<String>());
		// The document is built in memory so it can be saved and also read back without reopening
		// the file; with noSave set, nothing touches the disk.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try
		{
			writeNative(objects, buffer);
			if (!noSave)
			{
				OutputStream file = new FileOutputStream(filePath);
				try
				{
					buffer.writeTo(file);
				}
				finally
				{
					// Closed in finally so the file handle is released even when writeTo fails;
					// that IOException is wrapped below, while XML errors become configuration
					// errors.
					file.close();
				}
			}
		}
		catch (XMLStreamException e)
		{
			throw sforce.faultTranslator.configurationError(e);
		}
		catch (IOException e)
		{
			throw sforce.faultTranslator.wrapError(e);
		}
		// Reads from the buffer rather than the file, so the noSave path loads the same document;
		// filePath only names it.
		read(filePath, new ByteArrayInputStream(buffer.toByteArray()));
		sforce.registerFilter(this);
		return true;
	}

	/**
	 * Writes the describe results as a Native document. Relationships to objects that were not
	 * described are left out, so that every relationship resolves.
	 */
	static void writeNative(List<DescribeSObjectResult> objects, OutputStream output)
			throws XMLStreamException
	{
		// First pass: the field names of every described object, so Parent and Child elements can
		// be checked against described objects before anything is written.
		HashMap<String, HashSet<String>> fieldsByObject = new HashMap<String, HashSet<String>>();
		for (DescribeSObjectResult object : objects)
		{
			HashSet<String> names = new HashSet<String>();
			for (com.sforce.soap.partner.Field field : object.getFields())
				names.add(field.getName());
			fieldsByObject.put(object.getName(), names);
		}

		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeStartElement("Native");
		writer.writeDefaultNamespace(NAMESPACE);
		writer.writeAttribute("version", Integer.toString(VERSION));
		for (DescribeSObjectResult object : objects)
		{
			writer.writeStartElement("Object");
			writer.writeAttribute("name", object.getName());
			writer.writeAttribute("canQuery", Boolean.toString(object.isQueryable()));
			writer.writeAttribute("canInsert", Boolean.toString(object.isCreateable()));
			writer.writeAttribute("canUpdate", Boolean.toString(object.isUpdateable()));
			writer.writeAttribute("canDelete", Boolean.toString(object.isDeletable()));
			writer.writeAttribute("canQueryDeleted", Boolean.toString(object.isQueryable()));
			for (com.sforce.soap.partner.Field field : object.getFields())
			{
				// The describe type's string value; it decides sqlType, generated, refid, rowid,
				// which size goes into precision and whether Child elements follow.
				String nativeType = field.getType().value();
				writer.writeStartElement("Field");
				writer.writeAttribute("name", field.getName());
				writer.writeAttribute("nativeType", nativeType);
				writer.writeAttribute("sqlType", sqlTypeName(nativeType));
				writer.writeAttribute("nullable", Boolean.toString(field.isNillable()));
				writer.writeAttribute("unique", Boolean.toString(field.isUnique()));
				// Formula, auto-number and id fields are marked generated.
				writer.writeAttribute("generated", Boolean.toString(field.isCalculated()
						|| field.isAutoNumber() || nativeType.equals("id")));
				writer.writeAttribute("updateable", Boolean.toString(field.isUpdateable()));
				writer.writeAttribute("refid", Boolean.toString(nativeType.equals("reference")));
				writer.writeAttribute("rowid", Boolean.toString(nativeType.equals("id")));
				writer.writeAttribute("caseSensitive", Boolean.toString(field.isCaseSensitive()));
				writer.writeAttribute("externalId", Boolean.toString(field.isExternalId()));
				writer.writeAttribute("length", Integer.toString(field.getLength()));
				// the size of an int field is given in digits
				writer.writeAttribute("precision", Integer.toString(nativeType.equals("int") ? field.getDigits() : field.getPrecision()));
				writer.writeAttribute("scale", Integer.toString(field.getScale()));
				// A filterable field gets every filter flag, any other gets none.
				writer.writeAttribute("filterable",
						Integer.toString(field.isFilterable() ? Field.FILTER_FLAG_ALL : Field.NONE));
				// One Parent per referenced object that was described, each named by the field's
				// relationship name and joined on Id; a reference to two objects of which only one
				// was described yields one Parent.
				if (field.getRelationshipName() != null)
				{
					for (String parent : field.getReferenceTo())
					{
						if (!fieldsByObject.containsKey(parent))
							continue;
						writer.writeEmptyElement("Parent");
						writer.writeAttribute("name", field.getRelationshipName());
						writer.writeAttribute("parentObject", parent);
						writer.writeAttribute("parentField", "Id");
					}
				}
				// Child relationships are written only under the id field, so each appears once
				// per object.
				if (nativeType.equals("id"))
				{
					for (ChildRelationship child : object.getChildRelationships())
					{
						HashSet<String> childFields = fieldsByObject.get(child.getChildSObject());
						// Skipped when the child object was not described or its describe lacks
						// the relationship's field, so every Child resolves on read.
						if (childFields == null || !childFields.contains(child.getField()))
							continue;
						writer.writeEmptyElement("Child");
						// a child relationship without a name can't be followed from the parent
						if (child.getRelationshipName() == null)
							writer.writeAttribute("canNavigate", "false");
						else
							writer.writeAttribute("name", child.getRelationshipName());
						writer.writeAttribute("childObject", child.getChildSObject());
						writer.writeAttribute("childField", child.getField());
						writer.writeAttribute("cascadeDelete", Boolean.toString(child.isCascadeDelete()));
					}
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
		}
		writer.writeEndElement();
		writer.writeEndDocument();
		// Closing the writer flushes it but leaves the caller's stream open; loadObjects still
		// uses the buffer afterwards.
		writer.close();
	}

	/**
	 * The SQL type (a java.sql.Types name) of a Salesforce field type.
	 */
	static String sqlTypeName(String nativeType)
	{
		// Exact, case-sensitive matches only; anything else, such as "reference", "id" or
		// "picklist", falls through to VARCHAR, and currency and percent share DOUBLE.
		if (nativeType.equals("boolean"))
			return "BOOLEAN";
		if (nativeType.equals("int"))
			return "INTEGER";
		if (nativeType.equals("double") || nativeType.equals("currency")
				|| nativeType.equals("percent"))
			return "DOUBLE";
		if (nativeType.equals("date"))
			return "DATE";
		if (nativeType.equals("datetime"))
			return "TIMESTAMP";
		if (nativeType.equals("time"))
			return "TIME";
		if (nativeType.equals("base64"))
			return "LONGVARBINARY";
		return "VARCHAR";
	}

	/**
	 * Seeds the type map with the schema-wide types: each native type its fields use, with the
	 * java.sql.Types code of its values.
	 */
	final void fillTypeMap(HashMap<String, Integer> typeMap) throws AdapterException
	{
		// Fields of the same native type overwrite one another with the same code, since the code
		// depends only on the native type.
		for (Field field : getAllFields())
			typeMap.put(field.getNativeType(), Integer.valueOf(SqlTypes.toSqlType(sqlTypeName(field
					.getNativeType()))));
	}

	private final Field[] getAllFields()
	{
		// Built once from the objects present at the first call and kept afterwards, so it must
		// not be called before the schema has been read, or it stays empty.
		if (allFields == null)
		{
			ArrayList<Field> list = new ArrayList<Field>();
			for (int o = 0; o < getObjectCount(); o++)
			{
				ObjectMetadata object = getObject(o);
				for (int f = 0; f < object.getFieldCount(); f++)
					list.add(object.getField(f));
			}
			allFields = list.toArray(new Field[list.size()]);
		}
		return allFields;
	}

	@Override
	public int getFieldCount() { return getAllFields().length; }

	@Override
	public int getFieldSqlType(int index) { return getAllFields()[index].getSqlType(); }

	@Override
	public String getFieldName(int index) { return getAllFields()[index].getName(); }

	@Override
	public int getFieldLength(int index) { return getAllFields()[index].getLength(); }

	@Override
	public Integer getFieldPrecision(int index) { return getAllFields()[index].getPrecision(); }

	@Override
	public Integer getFieldScale(int index) { return getAllFields()[index].getScale(); }

	@Override
	public String getFieldNativeType(int index) { return getAllFields()[index].getNativeType(); }

	@Override
	public Boolean isFieldNullable(int index) { return getAllFields()[index].isNullable(); }

	@Override
	public Boolean isFieldUnique(int index) { return getAllFields()[index].isUnique(); }

	@Override
	public Boolean isFieldUpdateable(int index) { return getAllFields()[index].isUpdateable(); }

	@Override
	public Boolean isFieldGenerated(int index) { return getAllFields()[index].isGenerated(); }

	/**
	 * The parent object that a reference field points to, or null.
	 */
	@Override
	public String getFieldReference(int index)
	{
		Field field = getAllFields()[index];
		// Looked up on the field's own object; null when the field has no parent relationship.
		ParentRelationship pr = field.getObject().getParentRelationshipByField(field);
		return (pr == null) ? null : pr.getParentObjectName();
	}

	@Override
	public Integer getFieldMaxLength(int index) { return getAllFields()[index].getLength(); }

	@Override
	public Integer getFieldIndex(int index) { return getAllFields()[index].getIndex(); }

	/**
	 * The ordinal is the position in the flat field array, so it always equals the index.
	 */
	@Override
	public Integer getFieldOrdinal(int index) { return index; }

	@Override
	public Integer getFieldFlags(int index) { return getAllFields()[index].getFilterFlags(); }

	@Override
	public Integer getFieldIndexOf(Field field)
	{
		// Compares by identity in a linear scan; a field from another schema instance gives null.
		Field[] fields = getAllFields();
		for (int i = 0; i < fields.length; i++)
			if (fields[i] == field)
				return i;
		return null;
	}

	/**
	 * The position of the field's object in the schema.
	 */
	@Override
	public Integer getFieldParentIndex(Field field)
	{
		// Compares objects by identity; null when the field's object is not in this schema.
		for (int o = 0; o < getObjectCount(); o++)
			if (getObject(o) == field.getObject())
				return o;
		return null;
	}

	@Override
	public int getVersion() { return VERSION; }

	@Override
	public String getNamespace() { return NAMESPACE; }

	@Override
	public String getServiceName() { return "Salesforce"; }

	/**
	 * For example "Salesforce objects of the partner API 28.0".
	 */
	@Override
	public String getDescription() { return "Salesforce objects of the partner API " + SforceDriver.API_VERSION; }
}
