package com.obvivio.cloud.sql.lib;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A map that also keeps its values in the order they were added.
 */
public class OrderedMap {

	private final HashMap<Object, Object> map = new HashMap<Object, Object>();
	private final ArrayList<Object> values = new ArrayList<Object>();

	/**
	 * Adds the entry; returns false, and adds nothing, when the key is already present.
	 */
	public boolean add(Object key, Object value) {
		if (map.containsKey(key)) {
			return false;
		}
		map.put(key, value);
		values.add(value);
		return true;
	}

	public Object get(Object key) {
		return map.get(key);
	}

	/**
	 * Returns the value added at that position.
	 */
	public Object getAt(int index) {
		return values.get(index);
	}

	public int size() {
		return values.size();
	}
}
