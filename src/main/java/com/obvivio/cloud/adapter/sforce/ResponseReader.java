package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Delegate used to parse HTTP responses from the Salesforce API.
 * 
 */
abstract class ResponseReader {
    static String revision = "$Revision: #1 $";

    protected final FaultTranslator connector;

    /**
     * Set by subclasses and reported by isFinished.
     */
    protected boolean finished;

    /**
     * Constructs a response reader.
     * 
     * @param connector
     *            used to report errors while reading the response.
     */
    ResponseReader(FaultTranslator connector)
    {
        this.connector = connector;
    }

    /**
     * Returns the address of the request.
     * 
     * @param serverUrl
     *            the address of the server, ending with "/".
     */
    abstract String buildUrl(String serverUrl)
      throws AdapterException;

    /**
     * Reads a response stream.
     * 
     * @param stream
     *            contains the response.
     */
    abstract void readStream(InputStream stream)
      throws AdapterException;

    /**
     * This method creates an error to be reported to the caller
     * 
     * @param responseCode
     *            return code returned with the request
     * @param stream
     *            parsed stream
     * @return An instance of an AdapterException with the details of this error
     */
    AdapterException buildError(int responseCode, InputStream stream)
    {
        // A failure to close is ignored so that the error for the status code is still returned.
        if (stream != null) {
            try {
                stream.close();
            }
            catch (IOException ioe) {
                // ignored
            }
        }
        return connector.errorForStatus(responseCode);
    }

    /**
     * Reads the UTF-8 encoded response from Salesforce and transforms the CSV
     * result into a table.
     * 
     * @return the parsed CSV table.
     */
    final CsvResultTable parseResponse(InputStream stream)
      throws AdapterException {
        // Decodes as UTF-8. A CSV response must start with a double quote. Anything else,
        // including an empty stream, is scanned for a login page reference and otherwise reported
        // as a general error. The parser receives the reader positioned after that first quote.
        InputStreamReader reader = null;
        BufferedReader bufreader = null;
        CsvParser parser = new CsvParser(connector);
        CsvResultTable parserResult = null;
        try {
            reader = new InputStreamReader(stream, "UTF-8");
            bufreader = new BufferedReader(reader);

            // attempt to parse response as CSV,
            // otherwise report it as an error

            // find first token

            int i = bufreader.read();
            if (i != '"') {
                String s = bufreader.readLine();
                while (s != null) {
                    // look for login error
                    if (s.indexOf("https://login.salesforce.com") != -1) {
                        throw connector.loginError();
                    }
                    s = bufreader.readLine();
                }

                connector.logger.config("Report did not return a CSV response.  First character is: " + (char) i);

                // undetermined error
                throw ErrorCodes.error(55);
            }
            else {
                // read CSV results
                parserResult = parser.parse(bufreader);
            }

            // Closed and nulled on success so the finally block does not close it a second time;
            // on any exception the finally block closes it quietly.
            bufreader.close();
            bufreader = null;
        }
        catch (IOException ex) {
            // IOExceptions from reading or closing are translated by the connector;
            // AdapterExceptions thrown above pass through unchanged.
            throw connector.ioError(ex);
        }
        finally {
            if (bufreader != null) {
                // if cleanup, clean up silently
                try {
                    bufreader.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }

        return parserResult;
    }

    /**
     * Check if this reader is completely loaded
     * 
     * @return true when this response has been parsed completely
     */
    final boolean isFinished()
    {
        return finished;
    }

    /**
     * Returns a string describing this reader.
     * 
     * @return a label for this reader.
     */
    abstract String getLabel();

}
