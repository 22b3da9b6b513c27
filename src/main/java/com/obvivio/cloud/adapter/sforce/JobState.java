/*
 * Pairs each job or batch state with its text label, which toString returns. fromLabel maps the
 * label back, as BatchInfo does for its state element.
 */
package com.obvivio.cloud.adapter.sforce;

public enum JobState
{
	QUEUED( "Queued" ), INPROGRESS( "InProgress" ), COMPLETED( "Completed" ), FAILED(
		"Failed" ), NOTPROCESSED( "Not Processed" );

	private final String label;

	private JobState( String label )
	{
		this.label = label;
	}

	@Override
	public String toString( )
	{
		return label;
	}

	/**
	 * Matching is exact and case-sensitive, so NOTPROCESSED needs the label with its space, "Not
	 * Processed". An unknown label returns null.
	 */
	static public JobState fromLabel( String label )
	{
		JobState state = null;
		if ( label.equals( QUEUED.toString( ) ) )
		{
			state = JobState.QUEUED;
		}
		else if ( label.equals( INPROGRESS.toString( ) ) )
		{
			state = JobState.INPROGRESS;
		}
		else if ( label.equals( COMPLETED.toString( ) ) )
		{
			state = JobState.COMPLETED;
		}
		else if ( label.equals( FAILED.toString( ) ) )
		{
			state = JobState.FAILED;
		}
		else if ( label.equals( NOTPROCESSED.toString( ) ) )
		{
			state = JobState.NOTPROCESSED;
		}
		return state;
	}
}
