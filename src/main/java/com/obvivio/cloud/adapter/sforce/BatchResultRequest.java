/*
 * Fetches the results of one batch in a bulk job. The URL is built from the batch's job id and its
 * own id. The response must look like CSV and is parsed into a CsvResultTable kept in results.
 * HTTP errors are turned into exceptions by the batch's job.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Read information about batch results.
 */
public class BatchResultRequest extends ResponseReader
{
    static String revision = "$Revision: #1 $";

    /**
     * The batch whose results are read; its getJob supplies both the job id for the URL and the
     * error builder.
     */
    private final BatchInfo batchSource;

    /**
     * The results of parsing the CSV result stream.
     */
    CsvResultTable results;

    BatchResultRequest(BatchInfo batchSource, FaultTranslator faultTranslator)
    {
        super(faultTranslator);
        this.batchSource = batchSource;
        finished = false;
    }

    @Override
    final String getLabel()
    {
        return "BULK BATCH RESULT";
    }

    @Override
    final String buildUrl(String serverUrl) throws AdapterException
    {
        JobInfo jobInfo = batchSource.getJob();

        // serverUrl is followed directly by "services/async/", so it must end with "/"; the result
        // has the form services/async/API_VERSION/job/JOB/batch/BATCH/result.
        StringBuilder sb = new StringBuilder();
        sb.append(serverUrl);
        sb.append("services/async/");
        sb.append(SforceDriver.API_VERSION);
        sb.append("/job/");
        sb.append(jobInfo.getId());
        sb.append("/batch/");
        sb.append(batchSource.getId());
        sb.append("/result");
        return sb.toString();
    }

    /**
     * Parses the CSV response into {@link #results}.
     *
     * @param stream the response stream
     * @see CsvParser
     * @see CsvResultTable
     */
    @Override
    final void readStream(InputStream stream) throws AdapterException
    {
        BufferedReader reader = null;
        CsvParser csvParser = new CsvParser(connector);

        try
        {
            InputStreamReader streamReader = new InputStreamReader(stream, "UTF-8");
            reader = new BufferedReader(streamReader);

            // Validate CSV message basics.
            int firstChar = reader.read();
            // The response is accepted only if its first character is a double quote; anything
            // else, including -1 for an empty stream, is logged at CONFIG and raised as error code
            // 55.
            if (firstChar != '\"')
            {
                connector.logger.config("Batch results did not return a CSV response.  " +
                    "First character is: " + (char) firstChar);
                throw ErrorCodes.error(55);
            }

            results = csvParser.parse(reader);
            // Closing here and clearing reader keeps the finally block from closing it a second
            // time; an IOException from this close is wrapped like any other read error.
            reader.close();
            reader = null;
        }
        catch (IOException error)
        {
            throw connector.wrapError(error);
        }
        finally
        {
            // Reader is still non-null only when something failed before the normal close; close
            // errors are swallowed so the first exception is the one that propagates.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException ignored)
                {
                    // no op
                }
            }
        }
    }

    @Override
    final AdapterException buildError(int responseCode, InputStream stream)
    {
        // Errors come from the owning job, so batch requests report failures the same way job
        // requests do.
        return batchSource.getJob().buildError(responseCode, stream);
    }
}
