package com.obvivio.cloud.adapter.metadata;

import com.obvivio.cloud.error.AdapterException;

import java.io.InputStream;

/**
 * A named metadata schema: the source of one MetadataMap and the schema the SQL layer opens for it.
 */
public class MetadataContext implements SchemaInfo
{
	public MetadataContext(String name)
	{
		m_name = name;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * The map read last by readMap; null before.
	 */
	public MetadataMap getSchema()
	{
		return m_map;
	}
	
	/**
	 * Reads a map document over the native schema and keeps it as this context's map.
	 */
	public MetadataMap readMap(NativeSchema schema, String filename, InputStream input) throws AdapterException
	{
		MetadataMap map = new MetadataMap(this, schema);
		
		map.read(filename, input);
		
		m_map = map;
		
		return map;
	}
	
	private final String m_name;
	
	private MetadataMap m_map;
}
