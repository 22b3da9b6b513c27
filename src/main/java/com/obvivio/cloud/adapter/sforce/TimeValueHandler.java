/*
 * Reads a text time into a java.sql.Time with fractional seconds dropped, and writes a time as its
 * toString text followed by Z.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.sql.Time;

class TimeValueHandler
	extends XmlValueType
{
	/** The version of this source. */
	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	/**
	 * The singleton instance of this type.
	 */
	static XmlValueType instance = new TimeValueHandler( );

	@Override
	final Object readValue( XMLStreamReader reader, char[ ] chars,
		ColumnDescriptor fd ) throws XMLStreamException
	{
		int length = readTextLength( reader, chars );
		// A negative length means the element holds no value, so the result is null.
		if ( length < 0 )
		{
			return null;
		}
		String s = new String( chars, 0, length );
		// Time.valueOf accepts only hh:mm:ss, so a fraction is cut off. For example, 10:15:30.250
		// becomes 10:15:30.
		int i = s.indexOf( '.' );
		if ( i > 0 )
		{
			s = s.substring( 0, i );
		}
		return Time.valueOf( s );
	}

	@Override
	final void appendString( StringBuilder bldr, Object o )
		throws AdapterException
	{
		bldr.append( o.toString( ) );
		bldr.append( "Z" ); //$NON-NLS-1$
	}
}
