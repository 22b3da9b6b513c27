package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.ProcedureParameter;

/**
 * A parameter of a {@link TestProcedure}: its name and java.sql.Types type.
 */
class TestParameter implements ProcedureParameter
{
	private final String name;

	private final int sqlType;

	TestParameter(String name, int sqlType)
	{
		this.name = name;
		this.sqlType = sqlType;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return sqlType;
	}
}
