package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.store.SqlValueFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * XML handler for native date values.
 * <p>
 * Note: 
 * {@link SimpleDateFormat} is synchronized to protect it against
 * multi-threaded access.  This is done, simply, by synchronizing
 * on the object.
 * </p>
 */
class DateValueHandler
	extends XmlValueType
{
	/** The version of this source. */
	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	/** The format used to render dates in Salesforce format.
	 */
	private static SimpleDateFormat dateFormat
		= new SimpleDateFormat( "yyyy-MM-dd" ); //$NON-NLS-1$

	/**
	 * The singleton instance of this type.
	 */
	static XmlValueType instance = new DateValueHandler( );

	/**
	 * A negative length from readTextLength yields null. Otherwise the text must be in
	 * yyyy-[m]m-[d]d form, as Date.valueOf requires, or IllegalArgumentException is thrown.
	 */
	@Override
	final Object readValue( XMLStreamReader reader, char[ ] chars,
		ColumnDescriptor fd ) throws XMLStreamException
	{
		int length = readTextLength( reader, chars );
		if ( length < 0 )
		{
			return null;
		}
		return SqlValueFactory.fromDateMillis(
			Date.valueOf( new String( chars, 0, length ) ).getTime( ) );
	}

	@Override
	final void appendNested( StringBuilder bldr, Object o )
		throws AdapterException
	{
		// The shared static format keeps state while formatting, so every use holds its lock. The
		// result is wrapped as DATEVALUE('yyyy-MM-dd').
		synchronized ( dateFormat )
		{
			String d = dateFormat.format( o );
			bldr.append( "DATEVALUE('" ); //$NON-NLS-1$
			bldr.append( d );
			bldr.append( "')" ); //$NON-NLS-1$
		}
	}

	@Override
	final void appendString( StringBuilder bldr, Object o )
		throws AdapterException
	{
		synchronized ( dateFormat )
		{
			bldr.append( dateFormat.format( o ) );
		}
	}

	@Override
	final void appendSimple( /* @formatter:off */
		SforceAdapter adapter,
		StringBuilder bldr,
		Object o ) 
		throws AdapterException /* @formatter:on */
	{
		// This uses the adapter's own format rather than the shared one.
		bldr.append( adapter.getDateFormat( ).format( o ) );
	}
}
