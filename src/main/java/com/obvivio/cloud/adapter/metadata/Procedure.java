package com.obvivio.cloud.adapter.metadata;

/**
 * A procedure that CALL can run through the adapter.
 */
public interface Procedure
{
	String getName();
}
