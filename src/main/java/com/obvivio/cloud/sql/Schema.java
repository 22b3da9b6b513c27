package com.obvivio.cloud.sql;

/**
 * A schema: its name, its owner and authorization, and its contents.
 */
final class Schema
{
	static String revision = "$Revision: #1 $";

	private final String name;
	private final String owner;
	private final Scope contents;
	private String authorization;
	private Names.Ref nameRef;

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
		this.authorization = authorization;
	}

	final void setNameRef(Names.Ref nameRef)
	{
		this.nameRef = nameRef;
	}
}
