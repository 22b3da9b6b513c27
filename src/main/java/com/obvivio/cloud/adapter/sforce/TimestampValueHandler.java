package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * XML handler for native timestamp values.
 * <p>
 * Note: 
 * {@link SimpleDateFormat} is synchronized to protect it against
 * multi-threaded access.  This is done, simply, by synchronizing
 * on the object.
 * </p>
 */
class TimestampValueHandler
	extends XmlValueType
{
	/** The version of this source. */
	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	/**
	 * The singleton instance of this type.
	 */
	static XmlValueType instance = new TimestampValueHandler( );

	/**
	 * Factory for XML calendar values.
	 */
	private DatatypeFactory factory;

	/**
	 * The GMT zone is set once in the static block below. Every use locks on this object.
	 */
	private static SimpleDateFormat dateTimeFormat
		= new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ); //$NON-NLS-1$

	static
	{
		dateTimeFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) ); //$NON-NLS-1$
	}

	/**
	* Not intended to be instantiated publicly.
	*/
	TimestampValueHandler( )
	{
		// This runs while the static instance field is created, so a failure here stops the class
		// from initialising, and the failure surfaces as ExceptionInInitializerError.
		try
		{
			factory = DatatypeFactory.newInstance( );
		}
		catch ( DatatypeConfigurationException e )
		{
			throw new RuntimeException( e.getMessage( ) );
		}
	}

	@Override
	final Object readValue( XMLStreamReader reader, char[ ] chars,
		ColumnDescriptor fd ) throws XMLStreamException
	{
		int length = readTextLength( reader, chars );
		if ( length < 0 )
		{
			return null;
		}

		// The text is parsed as an XML Schema dateTime. A string without an offset is read in the
		// JVM's default time zone.
		String s = new String( chars, 0, length );
		GregorianCalendar gc
			= factory.newXMLGregorianCalendar(
				s ).toGregorianCalendar( );
		long ts = gc.getTimeInMillis( );
		return new Timestamp( ts );
	}

	@Override
	final void appendString( StringBuilder bldr, Object o )
		throws AdapterException
	{
		synchronized ( dateTimeFormat )
		{
			bldr.append( dateTimeFormat.format( o ) );
		}
	}

	@Override
	final void appendNested( StringBuilder bldr, Object o )
		throws AdapterException
	{
		// A new format per call needs no lock. DATETIMEVALUE gets UTC as "yyyy-MM-dd HH:mm:ss",
		// with a space and no milliseconds.
		SimpleDateFormat sdf
			= new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ); //$NON-NLS-1$
		sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) ); //$NON-NLS-1$
		String d = sdf.format( o );
		bldr.append( "DATETIMEVALUE('" ); //$NON-NLS-1$
		bldr.append( d );
		bldr.append( "')" ); //$NON-NLS-1$
	}

	static String formatTimestamp( long t )
	{
		Timestamp ts = new Timestamp( t );
		// A fresh format per call lets any thread call this. The pattern matches the shared
		// dateTimeFormat, in UTC.
		DateFormat df = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ); //$NON-NLS-1$
		df.setTimeZone( TimeZone.getTimeZone( "UTC" ) ); //$NON-NLS-1$
		return df.format( ts );
	}

	@Override
	final Element toElement( /* @formatter:off */
			SforceAdapter adapter,
			ColumnDescriptor fd,
			Object o,
			Document doc )
			throws AdapterException /* @formatter:on */
	{
		/*
		 * If there are nanoseconds, then throw exception
		 * since this is not acceptable data for Salesforce.
		 */
		Timestamp ts = (Timestamp) o;
		final String xml;
		// getNanos holds the whole fractional second; only a fraction of a millisecond is rejected.
		if ( ts.getNanos( ) % 1000000 != 0 )
		{
			throw ErrorFactory.createNanosException( );
		}

		// Render the value as an XML calendar in UTC.
		GregorianCalendar gc = new GregorianCalendar( );
		TimeZone tz = TimeZone.getTimeZone( "UTC" ); //$NON-NLS-1$
		gc.setTimeZone( tz );
		gc.setTimeInMillis( ts.getTime( ) );
		// The calendar is pinned to UTC, so the XML text carries a zero offset, written as Z.
		XMLGregorianCalendar xgc = factory.newXMLGregorianCalendar(
			gc );
		xml = xgc.toXMLFormat( );

		// The rendered string, not the Timestamp, is passed to the base class.
		return super.toElement( adapter, fd, xml, doc );
	}

	@Override
	final void appendTyped( /* @formatter:off */
		SforceAdapter adapter,
		ColumnDescriptor fd,
		StringBuilder bldr,
		Object o )
		throws AdapterException /* @formatter:on */
	{
		/*
		 * If there are nanoseconds, then throw exception
		 * since this is not acceptable data for Salesforce.
		 */
		Timestamp ts = (Timestamp) o;
		// This is the same check as in toElement, made before the typed form is appended.
		if ( ts.getNanos( ) % 1000000 != 0 )
		{
			throw ErrorFactory.createNanosException( );
		}
		super.appendTyped( adapter, fd, bldr, o );
	}

	/* @formatter:off */
	@Override
	final void appendValue( 
			StringBuilder bldr,
			Object o )
	/* @formatter:on */
	{
		// Null renders as <NULL>. If formatting throws, nothing is appended and the exception is
		// dropped.
		if ( o == null )
		{
			bldr.append( "<NULL>" ); //$NON-NLS-1$
		}
		else
		{
			try
			{
				appendString( bldr, o );
			}
			catch ( AdapterException e )
			{
				// Ignored.
			}
		}
	}
}
