package com.obvivio.cloud.adapter.metadata;

/**
 * A parameter of a Procedure.
 */
public interface ProcedureParameter
{
	String getName();

	/**
	 * The java.sql.Types type that an argument is converted to.
	 */
	int getType();
}
