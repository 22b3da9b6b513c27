/*
 * Requests the status of one batch of a bulk job and parses the response into that same BatchInfo,
 * so the caller reads the updated status from the object it passed in; errors are built by the
 * batch's job.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;

import java.io.InputStream;

/**
 * Gets the status of a batch in a bulk job.
 */
public class BatchStatusRequest extends ResponseReader
{
    static String revision = "$Revision: #1 $";

    private final BatchInfo batchSource;

    BatchStatusRequest(BatchInfo batchSource, FaultTranslator faultTranslator)
    {
        super(faultTranslator);
        this.batchSource = batchSource;
        finished = false;
    }

    @Override
    final String getLabel()
    {
        return "BULK BATCH STATUS";
    }

    @Override
    final String buildUrl(String serverUrl) throws AdapterException
    {
        JobInfo jobInfo = batchSource.getJob();

        // Same path as the batch result request without the trailing "/result":
        // services/async/API_VERSION/job/JOB/batch/BATCH.
        StringBuilder sb = new StringBuilder();
        sb.append(serverUrl);
        sb.append("services/async/");
        sb.append(SforceDriver.API_VERSION);

        sb.append("/job/");
        sb.append(jobInfo.getId());
        sb.append("/batch/");
        sb.append(batchSource.getId());
        return sb.toString();
    }

    @Override
    final void readStream(InputStream stream) throws AdapterException
    {
        // Parsing updates batchSource in place; no separate result field is kept.
        batchSource.parse(stream);
    }

    @Override
    final AdapterException buildError(int responseCode, InputStream stream)
    {
        return batchSource.getJob().buildError(responseCode, stream);
    }
}
