package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.Procedure;
import com.obvivio.cloud.adapter.metadata.ProcedureParameter;

/**
 * A built-in test procedure, listed by getProcedures while test procedures are enabled and run by
 * SforceAdapter.executeTestProcedure.
 */
class TestProcedure implements Procedure
{
	private final String name;

	private final TestParameter[] parameters;

	TestProcedure(String name, TestParameter[] parameters)
	{
		this.name = name;
		this.parameters = parameters;
	}

	public String getName()
	{
		return name;
	}

	public ProcedureParameter[] getParameters()
	{
		return parameters;
	}
}
