/*
 * Reads a report's parameter page by POSTing format=t and each stored parameter's default value to
 * the report's path. The HTML reply is parsed with TagSoup into input and output parameters on the
 * ReportDefinition. Unlike GetParameterInfoRequest it requires a path, failing with the
 * connector's missing-URL error, and it does not set the report name.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.error.AdapterException;
import org.apache.commons.httpclient.methods.PostMethod;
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
public class PostParameterInfoRequest extends AbstractPostRequest
{
    static String revision = "$Revision: #1 $";

    private final ReportDefinition report;

    PostParameterInfoRequest(ReportDefinition report,
            FaultTranslator faultTranslator)
    {
        super(faultTranslator);
        this.report = report;
        finished = true;
    }

    @Override
    final String getLabel()
    {
        return "GET PARAMETER INFO2";
    }

    @Override
    final String buildUrl(String serverUrl) throws AdapterException
    {
        StringBuilder sb = new StringBuilder();

        sb.append(serverUrl);
        String s = report.getPath();
        if (s == null)
            throw connector.missingUrl();
        else
            sb.append(s);

        return sb.toString();
    }

    @Override
    final void readStream(InputStream stream) throws AdapterException
    {
        SAXParser parser = null;
        ParameterInfoHandler handler = new ParameterInfoHandler();
        SAXParserFactory spf = new SAXFactoryImpl();

        try
        {
            parser = spf.newSAXParser();
            // The handler collects values while parsing; they are copied to the report only after
            // parsing succeeds.
            parser.parse(stream, handler);
            ReportParameterInfo [] info = handler.getParameters();
            report.setParameters(info);
            info = handler.getOutputParameters();
            report.setOutputParameters(info);
        }
        catch (SAXException error)
        {
            // SAX, parser configuration and I/O failures are all wrapped the same way.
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

    /**
     * Fill in the parameter names and default values.
     */
    @Override
    final void configurePost(PostMethod post) throws AdapterException
    {
        ReportParameterInfo [] list;
        // setParameter replaces any earlier format value, while addParameter appends, so each list
        // entry is sent even if names repeat.
        post.setParameter("format", "t");

        // Called with false here and with true in PostReportRequest; a null list posts only
        // format.
        list = report.getParameters(false);
        if (list != null)
        {
            ReportParameterInfo info;
            for (int i = 0; i < list.length; i++)
            {
                info = list [i];
                // Example: a parameter "a" with default "1" adds a=1 to the form body after
                // format=t.
                post.addParameter(info.getName(), info.getDefaultValue());
            }
        }
    }
}
