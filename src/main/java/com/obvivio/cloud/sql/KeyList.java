package com.obvivio.cloud.sql;

/**
 * A list of key values (such as the ids of the rows a DML statement touches), linked from head in
 * the order they were added.
 */
final class KeyList {

	/** The first entry, or null. */
	KeyNode head;

	private KeyNode tail;

	/**
	 * @param expected the number of keys expected, a sizing hint that the linked list does not
	 *                 need
	 */
	KeyList(int expected) {
	}

	/**
	 * Appends a key.
	 */
	void add(Object value) {
		KeyNode n = new KeyNode(value);
		if (head == null) {
			head = n;
		} else {
			tail.next = n;
		}
		tail = n;
	}

	/**
	 * Appends the keys in array order.
	 */
	void addAll(Object[] values) {
		for (int i = 0; i < values.length; i++) {
			add(values[i]);
		}
	}
}
