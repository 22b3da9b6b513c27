package com.obvivio.cloud.sql.lib;

import java.util.HashMap;

/**
 * A map from int keys to objects.
 */
public class IntKeyMap {

	private final HashMap<Integer, Object> map = new HashMap<Integer, Object>();

	public Object put(int key, Object value) {
		return map.put(key, value);
	}

	public Object get(int key) {
		return map.get(key);
	}

	public int size() {
		return map.size();
	}

	/**
	 * Returns a copy of the keys, as Integers.
	 */
	public ValueList keySet() {
		ValueList keys = new ValueList();
		keys.addAll(map.keySet());
		return keys;
	}
}
