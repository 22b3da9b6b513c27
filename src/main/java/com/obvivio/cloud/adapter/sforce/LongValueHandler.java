package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.store.SqlValueFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.math.BigDecimal;

class LongValueHandler
	extends XmlValueType
{
	/** The version of this source. */
	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	/**
	 * The singleton instance of this type.
	 */
	static XmlValueType instance = new LongValueHandler( );

	/**
	 * The bounds are symmetric. minInt is -2147483647, not Integer.MIN_VALUE, so -2147483648
	 * counts as outside.
	 */
	static final long maxInt = Integer.MAX_VALUE;
	static final long minInt = -Integer.MAX_VALUE;

	/**
	 * longValue drops any fraction and keeps only the low 64 bits when the value is out of range.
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
		return SqlValueFactory.fromLong( new BigDecimal( chars, 0, length )
			.longValue( ) );
	}

	@Override
	final void appendString( StringBuilder bldr, Object o )
		throws AdapterException
	{
		/*
		 * Values outside the range [-Integer.MAX_VALUE, Integer.MAX_VALUE]
		 * get a trailing .0 appended.
		 */
		long l = (Long) o;
		bldr.append( Long.toString( l ) );
		boolean appendZero;
		// For example, 2147483648 renders as "2147483648.0", while 2147483647 stays "2147483647".
		if ( l > maxInt )
		{
			appendZero = true;
		}
		else if ( l < minInt )
		{
			appendZero = true;
		}
		else
		{
			appendZero = false;
		}

		if ( appendZero )
		{
			bldr.append( ".0" ); //$NON-NLS-1$
		}
	}
}
