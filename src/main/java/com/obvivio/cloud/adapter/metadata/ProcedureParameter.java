package com.obvivio.cloud.adapter.metadata;

/**
 * A parameter of a Procedure.
 */
public interface ProcedureParameter
{
	String getName();
}
