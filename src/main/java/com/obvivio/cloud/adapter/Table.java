package com.obvivio.cloud.adapter;

/**
 * A native table (object) that the adapter reads and writes.
 */
public interface Table
{
	String getName();
	
	/**
	 * Whether rows of this table may be kept in a local cache.
	 */
	boolean isCacheable();
}
