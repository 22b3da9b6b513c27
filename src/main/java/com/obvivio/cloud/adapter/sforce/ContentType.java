/*
 * Pairs each content type with its text label, which toString returns and fromLabel maps back.
 */
package com.obvivio.cloud.adapter.sforce;

public enum ContentType
{
	CSV( "CSV" ), XML( "XML" );
	private final String label;

	private ContentType( String label )
	{
		this.label = label;
	}

	@Override
	public String toString( )
	{
		return label;
	}

	static ContentType defaultFormat( )
	{
		return ContentType.CSV;
	}

	/**
	 * Returns null for any label other than CSV or XML.
	 */
	static public ContentType fromLabel( String label )
	{
		ContentType type = null;
		if ( label.equals( CSV.toString( ) ) )
		{
			type = ContentType.CSV;
		}
		else if ( label.equals( XML.toString( ) ) )
		{
			type = ContentType.XML;
		}
		return type;
	}
}
