package com.obvivio.cloud.sql;

/**
 * A schema: its name, its owner and authorization, and its contents.
 */
final class Schema
{
	private final String name;
	private final String owner;
	private final Scope contents;

	Schema(String name, String owner, Scope contents)
	{
		this.name = name;
		this.owner = owner;
		this.contents = contents;
	}

	final String getName()
	{
		return name;
	}

	final String getOwner()
	{
		return owner;
	}

	final Scope getContents()
	{
		return contents;
	}

	final void setAuthorization(String authorization)
	{
	}

	final void setNameRef(Names.Ref nameRef)
	{
	}
}
