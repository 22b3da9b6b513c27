/*
 * Fetches the report list from servlet/servlet.ReportList relative to the server URL and hands the
 * body to ReportDefinition.parseList, leaving the parsed definitions in reports.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Gets a list of viewable reports.
 */
public class ReportListRequest extends ResponseReader
{
    static String revision = "$Revision: #1 $";

    /**
     * Null until readStream runs.
     */
    ArrayList<ReportDefinition> reports;

    ReportListRequest(FaultTranslator faultTranslator)
    {
        super(faultTranslator);
        finished = true;
    }

    @Override
    final String getLabel()
    {
        return "GET REPORT LIST";
    }

    @Override
    final String buildUrl(String serverUrl) throws AdapterException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(serverUrl);
        // Appended directly to serverUrl, which must therefore end with "/".
        sb.append("servlet/servlet.ReportList");
        return sb.toString();
    }

    @Override
    final void readStream(InputStream stream) throws AdapterException
    {
        reports = ReportDefinition.parseList(stream, connector);
    }
}
