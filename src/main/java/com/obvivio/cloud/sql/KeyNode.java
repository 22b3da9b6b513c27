package com.obvivio.cloud.sql;

/**
 * An entry of a KeyList.
 */
final class KeyNode {

	static String revision = "$Revision: #1 $";

	/** The key value. */
	final Object value;

	/** The next entry, or null. */
	KeyNode next;

	KeyNode(Object value) {
		this.value = value;
	}
}
