package com.obvivio.cloud.adapter;

/**
 * The driver that creates adapters of one kind.
 */
public interface AdapterDriver
{
	/**
	 * The capability level of the adapters; at level 1 a stale cache is not refreshed.
	 */
	int getLevel();
}
