package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.BulkLoader;
import com.obvivio.cloud.adapter.DmlBatch;
import com.obvivio.cloud.error.AdapterException;

/**
 * A bulk load spread over several jobs that run at once, one for each unit of the request's
 * concurrency.
 */
class JobGroup implements BulkLoader
{
	private final JobInfo[] jobs;

	JobGroup(SforceAdapter adapter, BulkLoader.Request request)
	{
		jobs = new JobInfo[request.concurrency];
		for (int n = 0; n < jobs.length; n++)
			jobs[n] = new JobInfo(adapter, request);
	}

	/**
	 * Gives each job an equal share of the rows, sends all the shares, then collects the results.
	 */
	public int load(DmlBatch batch) throws AdapterException
	{
		int rows = batch.rows.length;
		int share = (rows + jobs.length - 1) / jobs.length;
		int successCount = 0;
		for (int n = 0; n < jobs.length && n * share < rows; n++)
			jobs[n].send(batch, n * share, Math.min(share, rows - n * share));
		for (int n = 0; n < jobs.length && n * share < rows; n++)
			successCount += jobs[n].collect(batch);
		return successCount;
	}
}
