package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.store.SqlValueFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.math.BigDecimal;

class IntegerValueHandler
	extends XmlValueType
{
	/** The version of this source. */
	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	/**
	 * The singleton instance of this type.
	 */
	static XmlValueType instance = new IntegerValueHandler( );

	/**
	 * Parsing through BigDecimal accepts fractions and exponents. intValue drops the fraction, so
	 * "12.9" gives 12, and keeps only the low 32 bits when the value is out of range.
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
		// Result may be un-representable, so use BigDecimal
		return SqlValueFactory.fromInt( new BigDecimal( chars, 0, length )
			.intValue( ) );
	}

	@Override
	final void appendString( StringBuilder bldr, Object o )
		throws AdapterException
	{
		/*
		 * Integer.MIN_VALUE gets a trailing .0 appended.
		 */
		int i = (Integer) o;
		bldr.append( Integer.toString( i ) );
		// Only -2147483648 gets ".0". It lies outside the symmetric range that LongValueHandler
		// leaves bare, so both handlers format it alike.
		if ( i == Integer.MIN_VALUE )
		{
			bldr.append( ".0" ); //$NON-NLS-1$
		}
	}
}
