/*
 * Posts batch content to an existing bulk job and, on a successful response, builds a new
 * BatchInfo tied to that job and stores it in batchSource for the caller. Errors are built by the
 * job.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import org.apache.commons.httpclient.methods.PostMethod;

import java.io.InputStream;
import java.util.logging.Level;

/**
 * Creates a batch in a bulk job.
 */
class CreateBatchRequest extends AbstractPostRequest
{
    static String revision = "$Revision: #1 $";

    private final JobInfo jobInfo;
    private final BatchContent content;

    /**
     * Null until readStream parses a response; a new BatchInfo is created on each read.
     */
    BatchInfo batchSource;

    CreateBatchRequest(JobInfo jobInfo, BatchContent content,
            FaultTranslator faultTranslator)
    {
        super(faultTranslator);
        this.jobInfo = jobInfo;
        this.content = content;
        finished = false;
    }

    @Override
    final void configurePost(PostMethod post) throws AdapterException
    {
        // The content text is only built for the log when FINEST is enabled.
        if (connector.logger.isLoggable(Level.FINEST))
            connector.logger.finest("CREATE BATCH REQUEST CONTENT: \n" +
                    content.getText());

        // Chunking is turned off so the body goes out with a fixed Content-Length instead of
        // chunked transfer encoding.
        post.setContentChunked(false);
        post.setRequestEntity(content.getRequestEntity());
    }

    @Override
    final String getLabel()
    {
        return "BULK BATCH";
    }

    @Override
    final String buildUrl(String serverUrl) throws AdapterException
    {
        StringBuilder sb = new StringBuilder();

        sb.append(serverUrl);
        sb.append("services/async/");
        sb.append(SforceDriver.API_VERSION);

        sb.append("/job");
        sb.append("/");
        sb.append(jobInfo.getId());
        // Example path: services/async/API_VERSION/job/JOB/batch, with no trailing slash.
        sb.append("/batch");

        return sb.toString();
    }

    @Override
    final void readStream(InputStream stream) throws AdapterException
    {
        batchSource = new BatchInfo(jobInfo);
        batchSource.parse(stream);
    }

    @Override
    final AdapterException buildError(int responseCode, InputStream stream)
    {
        // Failures are reported through the job that the batch is being added to.
        return jobInfo.buildError(responseCode, stream);
    }
}
