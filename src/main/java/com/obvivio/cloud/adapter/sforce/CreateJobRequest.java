/*
 * Posts job XML to the bulk job endpoint and parses the reply back into the same JobInfo. With no
 * job id the POST goes to services/async/API_VERSION/job. With an id it goes to .../job/ID,
 * addressing that existing job.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

/**
 * Posts a bulk job request, or one for an existing job when it has an id.
 */
public class CreateJobRequest extends AbstractPostRequest
{
    static String revision = "$Revision: #1 $";

    private final JobInfo job;
    private final String jobXml;

    CreateJobRequest(JobInfo job, String jobXml, FaultTranslator faultTranslator)
    {
        super(faultTranslator);
        this.job = job;
        this.jobXml = jobXml;
        finished = false;
    }

    @Override
    final void configurePost(PostMethod post) throws AdapterException
    {
        if (connector.logger.isLoggable(Level.FINEST))
            connector.logger.finest("BULK JOB CONTENT: \n" + jobXml);

        try
        {
            // Unchunked so the XML is sent with a fixed Content-Length.
            post.setContentChunked(false);
            // StringRequestEntity encodes the XML as UTF-8 with type application/xml; an
            // unsupported-encoding failure is an IOException and is wrapped by the connector.
            post.setRequestEntity(new StringRequestEntity(jobXml,
                    "application/xml", "UTF-8"));
        }
        catch (IOException error)
        {
            throw connector.wrapError(error);
        }
    }

    @Override
    final String getLabel()
    {
        return "BULK JOB";
    }

    @Override
    final String buildUrl(String serverUrl) throws AdapterException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(serverUrl);
        sb.append("services/async/");
        sb.append(SforceDriver.API_VERSION);

        sb.append("/job");
        String jobId = job.getId();
        // A null id means the job is new, so the path stops at "/job".
        if (jobId != null)
        {
            sb.append("/");
            sb.append(jobId);
        }

        return sb.toString();
    }

    @Override
    final void readStream(InputStream stream) throws AdapterException
    {
        // The response is parsed into the existing job object rather than a new one, so the caller
        // sees the server's values on the JobInfo it passed in.
        job.parse(stream);
    }

    @Override
    final AdapterException buildError(int responseCode, InputStream stream)
    {
        return job.buildError(responseCode, stream);
    }
}
