/*
 * Reads a report's page and copies its input parameters, output parameters and name into the
 * ReportDefinition. The URL is the report's URL, or its params string when no URL is set. The
 * response is parsed with TagSoup's SAX factory, which accepts HTML as well as XML, and a
 * ParameterInfoHandler collects the values.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import org.ccil.cowan.tagsoup.jaxp.SAXFactoryImpl;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Gets information from a report about its parameters.
 */
public class GetParameterInfoRequest extends ResponseReader
{
    static String revision = "$Revision: #1 $";

    private final ReportDefinition report;

    GetParameterInfoRequest(ReportDefinition report, FaultTranslator faultTranslator)
    {
        super(faultTranslator);
        this.report = report;
        finished = true;
    }

    @Override
    final String getLabel()
    {
        return "GET PARAMETER INFO";
    }

    @Override
    final String buildUrl(String serverUrl) throws AdapterException
    {
        StringBuilder sb = new StringBuilder();
        sb.append(serverUrl);
        String s = report.getUrl();
        // Both branches append directly after serverUrl, so the URL or params string must be
        // relative to it.
        if (s == null)
            sb.append(report.getParams());
        else
            sb.append(s);

        return sb.toString();
    }

    @Override
    final void readStream(InputStream stream) throws AdapterException
    {
        SAXParser parser = null;
        ParameterInfoHandler handler = new ParameterInfoHandler();
        // A fresh parser and handler are made per read, so nothing is shared between requests.
        SAXParserFactory spf = new SAXFactoryImpl();

        try
        {
            parser = spf.newSAXParser();
            parser.parse(stream, handler);
            // The handler's results are copied only after the whole document has parsed, so a
            // parse failure leaves the report unchanged.
            ReportParameterInfo [] info = handler.getParameters();
            report.setParameters(info);
            info = handler.getOutputParameters();
            report.setOutputParameters(info);
            String reportName = handler.getReportName();
            report.setReportName(reportName);
        }
        catch (SAXException error)
        {
            // Parser, configuration and I/O failures are all wrapped the same way by the
            // connector.
            throw connector.wrapError(error);
        }
        catch (ParserConfigurationException error)
        {
            throw connector.wrapError(error);
        }
        catch (IOException error)
        {
            throw connector.wrapError(error);
        }
    }
}
