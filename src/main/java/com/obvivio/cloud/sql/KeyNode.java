package com.obvivio.cloud.sql;

/**
 * An entry of a KeyList.
 */
final class KeyNode {

	/** The key value. */
	final Object value;

	/** The next entry, or null. */
	KeyNode next;

	KeyNode(Object value) {
		this.value = value;
	}
}
