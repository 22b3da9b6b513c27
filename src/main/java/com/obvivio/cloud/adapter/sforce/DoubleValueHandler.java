package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.sql.store.SqlValueFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.math.BigDecimal;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DoubleValueHandler
	extends XmlValueType
{
	/** The version of this source. */
	static String revision = "$Revision: #1 $"; //$NON-NLS-1$

	/**
	 * The singleton instance of this type.
	 */
	static XmlValueType instance = new DoubleValueHandler( );

	@Override
	final Object readValue( XMLStreamReader reader, char[ ] chars,
		ColumnDescriptor fd ) throws XMLStreamException
	{
		int length = readTextLength( reader, chars );
		if ( length < 0 )
		{
			return null;
		}
		// The parsed value is passed as its raw bit pattern, so the exact double, including
		// negative zero, is kept.
		return SqlValueFactory.fromDoubleBits(
			Double.doubleToLongBits( Double.parseDouble( new String(
				chars, 0, length ) ) ) );
	}

	@Override
	final void appendString( StringBuilder bldr, Object o )
		throws AdapterException
	{
		/*
		 * Double.toString may return scientific notation, so render it
		 * as a plain string instead.  A missing decimal point is added
		 * back below.
		 */
		double d = (Double) o;
		String s = String.valueOf( d );
		// Scientific form is replaced by the exact binary value written out in full. For example,
		// 1.0E20 becomes 100000000000000000000.
		if ( s.indexOf( 'E' ) != -1 )
		{
			BigDecimal bd = new BigDecimal( d );
			s = bd.toPlainString( );
		}
		bldr.append( s );
		// This keeps the output a decimal literal, so the example above becomes
		// "100000000000000000000.0".
		if ( s.indexOf( '.' ) == -1 )
		{
			bldr.append( ".0" ); //$NON-NLS-1$
		}
	}

	@Override
	final Element toElement( /* @formatter:off */
		SforceAdapter adapter,
		ColumnDescriptor fd,
		Object o,
		Document doc )
		throws AdapterException /* @formatter:on */
	{
		double d = (Double) o;
		// Only the infinities are rejected here. All other values go to the base class unchanged.
		if ( d == Double.POSITIVE_INFINITY
			|| d == Double.NEGATIVE_INFINITY )
		{
			throw ErrorFactory.createException( d );
		}
		return super.toElement( adapter, fd, o, doc );
	}
}
