package com.obvivio.cloud.sql.lib;

import java.util.Arrays;

/**
 * Array helpers.
 */
public final class ArrayUtil {

	/**
	 * Sorts the array in ascending order.
	 */
	public static void sort(int[] array) {
		Arrays.sort(array);
	}
}
