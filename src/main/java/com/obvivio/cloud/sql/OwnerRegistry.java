package com.obvivio.cloud.sql;

/**
 * The owners of schemas.
 */
final class OwnerRegistry
{
	/**
	 * An owner as the registry keeps it.
	 */
	static final class Entry
	{
		/** The owner's name, compared by identity with the schema owners */
		String owner;
	}
}
