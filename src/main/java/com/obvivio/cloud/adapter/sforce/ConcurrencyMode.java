/*
 * Pairs each concurrency mode with its exact, case-sensitive label, which toString returns and
 * fromLabel maps back.
 */
package com.obvivio.cloud.adapter.sforce;

public enum ConcurrencyMode
{
	PARALLEL( "Parallel" ), SERIAL( "Serial" );
	private final String label;

	private ConcurrencyMode( String label )
	{
		this.label = label;
	}

	@Override
	public String toString( )
	{
		return label;
	}

	static ConcurrencyMode defaultMode( )
	{
		return ConcurrencyMode.PARALLEL;
	}

	/**
	 * Returns null for any label other than Parallel or Serial.
	 */
	static public ConcurrencyMode fromLabel( String label )
	{
		ConcurrencyMode mode = null;
		if ( label.equals( PARALLEL.toString( ) ) )
		{
			mode = ConcurrencyMode.PARALLEL;
		}
		else if ( label.equals( SERIAL.toString( ) ) )
		{
			mode = ConcurrencyMode.SERIAL;
		}
		return mode;
	}
}
