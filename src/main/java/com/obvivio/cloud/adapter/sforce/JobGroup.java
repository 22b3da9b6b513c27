package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.BulkLoader;

/**
 * A bulk load spread over several jobs that run at once, one for each unit of the request's
 * concurrency.
 */
class JobGroup implements BulkLoader
{
	static String revision = "$Revision: #1 $";

	private final JobInfo[] jobs;

	JobGroup(SforceAdapter adapter, BulkLoader.Request request)
	{
		jobs = new JobInfo[request.concurrency];
		for (int n = 0; n < jobs.length; n++)
			jobs[n] = new JobInfo(adapter, request);
	}
}
