/*
 * Holds the status of one batch of a job, filled in by parse from an XML stream whose root element
 * is batchInfo. parse walks the document and hands the reader to parseBatchInfo at the batchInfo
 * start tag. parseBatchInfo copies the recognized child elements into fields, and the getters
 * expose them. Fields stay null or zero until parse has run, and for any child the document omits.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.error.AdapterException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Status of a batch, parsed from a batchInfo XML document.
 */

class BatchInfo
{
	/** The version of this source. */
	static String revision = "$Revision: #2 $"; //$NON-NLS-1$

	/**
	 * The owning job is fixed at construction and parse never changes it, unlike jobId, which
	 * comes from the document.
	 */
	private final JobInfo job;

	private String id;
	private String jobId;

	private JobState state;
	private String stateMessage;
	private Date createdDate;
	private Date systemModstamp;
	/**
	 * Both counts stay 0 when their elements are absent.
	 */
	private int recordsProcessed;
	private int recordsFailed;
	private String totalProcessingTime;
	private String apiActiveProcessingTime;
	private String apexProcessingTime;

	/**
	 * Creates batch info belonging to the given job info.
	 * 
	 * @param job
	 *            The owning job info.
	 */
	BatchInfo( JobInfo job )
	{
		super( );

		this.job = job;
	}

	final String getId( )
	{
		return id;
	}

	final Date getCreatedDate( )
	{
		return createdDate;
	}

	final Date getSystemModstamp( )
	{
		return systemModstamp;
	}

	final int getRecordsProcessed( )
	{
		return recordsProcessed;
	}

	final JobInfo getJob( )
	{
		return job;
	}

	final String getJobId( )
	{
		return jobId;
	}

	final JobState getState( )
	{
		return state;
	}

	final String getStateMessage( )
	{
		return stateMessage;
	}

	final int getRecordsFailed( )
	{
		return recordsFailed;
	}

	/**
	 * Reads the stream as UTF-8 and fills this object's fields. XML errors are wrapped by
	 * ErrorFactory into an AdapterException.
	 */
	final void parse( InputStream stream ) throws AdapterException
	{
		XMLInputFactory xmlInputFactory
			= AbstractAdapter.getXMLInputFactory( );
		try
		{
			XMLStreamReader rdr = xmlInputFactory
				.createXMLStreamReader( stream, "UTF-8" ); //$NON-NLS-1$
			int event = rdr.next( );
			while ( event != XMLStreamConstants.END_DOCUMENT )
			{
				switch ( event )
				{
					case XMLStreamConstants.START_ELEMENT:
					{
						// A null namespace makes require check only the local name, so batchInfo
						// in any namespace passes, and any other start tag at this level throws.
						rdr.require(
							XMLStreamConstants.START_ELEMENT,
							null,
							"batchInfo" ); //$NON-NLS-1$
						parseBatchInfo( rdr );
						break;
					}
				}
				; // end of switch
				event = rdr.next( );
			}
			rdr.close( );
		}
		catch ( XMLStreamException e )
		{
			throw ErrorFactory.createException( e );
		}
	}

	private final void parseBatchInfo( XMLStreamReader rdr )
		throws XMLStreamException
	{
		// A new formatter per call keeps SimpleDateFormat state out of shared use. The zone is set
		// to UTC because the trailing Z is matched as a literal, not as a zone.
		DateFormat df = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" ); //$NON-NLS-1$
		df.setTimeZone( TimeZone.getTimeZone( "UTC" ) ); //$NON-NLS-1$
		int event = rdr.next( );
		// getElementText consumes each recognized child through its end tag, so the next
		// END_ELEMENT met here after such children is the one for batchInfo itself.
		while ( event != XMLStreamConstants.END_ELEMENT )
		{
			switch ( event )
			{
				case XMLStreamConstants.START_ELEMENT:
					String name = rdr.getLocalName( );
					if ( name.compareTo( "id" ) == 0 ) //$NON-NLS-1$
					{
						id = rdr.getElementText( );
					}
					else if ( name.compareTo( "jobId" ) == 0 ) //$NON-NLS-1$
					{
						jobId = rdr.getElementText( );
					}
					else if ( name.compareTo( "state" ) == 0 ) //$NON-NLS-1$
					{
						// Labels that JobState does not know yield null.
						state = JobState.fromLabel( rdr.getElementText( ) );
					}
					else if ( name.compareTo( "stateMessage" ) == 0 ) //$NON-NLS-1$
					{
						stateMessage = rdr.getElementText( );
					}
					else if ( name.compareTo( "createdDate" ) == 0 ) //$NON-NLS-1$
					{
						try
						{
							// A date that does not fit the pattern is ignored and leaves the field
							// as it was, which is null on a fresh object.
							createdDate = df.parse( rdr.getElementText( ) );
						}
						catch ( ParseException e )
						{
							// Ignore
						}
					}
					else if ( name.compareTo( "systemModstamp" ) == 0 ) //$NON-NLS-1$
					{
						try
						{
							systemModstamp = df.parse( rdr.getElementText( ) );
						}
						catch ( ParseException e )
						{
							// Ignore
						}
					}
					else if ( name.compareTo( "numberRecordsProcessed" ) == 0 ) //$NON-NLS-1$
					{
						// A non-numeric count throws NumberFormatException, which is unchecked and
						// passes through parse uncaught.
						recordsProcessed = Integer.parseInt( rdr.getElementText( ) );
					}
					else if ( name.compareTo( "numberRecordsFailed" ) == 0 ) //$NON-NLS-1$
					{
						recordsFailed = Integer.parseInt( rdr.getElementText( ) );
					}
					else if ( name.compareTo( "totalProcessingTime" ) == 0 ) //$NON-NLS-1$
					{
						totalProcessingTime = rdr.getElementText( );
					}
					else if ( name.compareTo( "apiActiveProcessingTime" ) == 0 ) //$NON-NLS-1$
					{
						apiActiveProcessingTime = rdr.getElementText( );
					}
					else if ( name.compareTo( "apexProcessingTime" ) == 0 ) //$NON-NLS-1$
					{
						apexProcessingTime = rdr.getElementText( );
					}
					break;

			}
			event = rdr.next( );
		}
	}
}
