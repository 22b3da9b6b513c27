/*
 * Downloads a report as CSV by adding export options to its URL, then parses the body into results
 * with the inherited parseResponse.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;

import java.io.InputStream;

/**
 * Gets a report in CSV format.
 */
public class GetReportRequest extends ResponseReader
{
    static String revision = "$Revision: #1 $";

    private final ReportDefinition report;

    /**
     * The results of parsing the CSV result stream
     */
    CsvResultTable results;

    GetReportRequest(ReportDefinition report, FaultTranslator faultTranslator)
    {
        super(faultTranslator);
        finished = true;
        this.report = report;
    }

    @Override
    final String getLabel()
    {
        return "GET REPORT";
    }

    @Override
    final String buildUrl(String serverUrl) throws AdapterException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(serverUrl);
        String s = report.getUrl();
        // Example: with a URL "R" the request is serverUrl + "R?export=1&enc=UTF-8&xf=csv";
        // without one, the options follow the params string after "&", so that string has to
        // already hold the start of a query.
        if (s == null)
        {
            sb.append(report.getParams());
            sb.append('&');
        }
        else
        {
            sb.append(s);
            sb.append('?');
        }
        sb.append("export=1&enc=UTF-8&xf=csv");

        return sb.toString();
    }

    @Override
    final void readStream(InputStream stream) throws AdapterException
    {
        // Null until a response has been read.
        results = parseResponse(stream);
    }
}
