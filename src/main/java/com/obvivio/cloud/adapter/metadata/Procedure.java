package com.obvivio.cloud.adapter.metadata;

/**
 * A procedure that CALL can run through the adapter.
 */
public interface Procedure
{
	String getName();

	/**
	 * The parameters that CALL binds its arguments to by position; null while they are not known
	 * (a report not yet described).
	 */
	ProcedureParameter[] getParameters();
}
