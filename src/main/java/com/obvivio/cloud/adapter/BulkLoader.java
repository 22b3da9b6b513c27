package com.obvivio.cloud.adapter;

import com.obvivio.cloud.error.AdapterException;

/**
 * Loads a large batch of rows through the server's bulk interface.
 */
public interface BulkLoader
{
	/**
	 * What a bulk load is asked to do.
	 */
	public static class Request
	{
		/**
		 * How many jobs may run at once; above 1 the load is spread over a group of jobs.
		 */
		public int concurrency;
	}
	
	/**
	 * Sends the batch and returns the number of rows that succeeded; failed rows are added to the
	 * batch as errors.
	 */
	int load(DmlBatch batch) throws AdapterException;
}
