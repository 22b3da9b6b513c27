/*
 * Runs a report with caller-supplied parameter values and reads the CSV export into results. The
 * URL is the report's URL, or else its path, followed by the export options and one name=value
 * pair per non-null value. Values for parameters with options are given as option labels and
 * mapped to option values first. configurePost also posts format=t and the report's parameter
 * defaults as form fields.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.metadata.ProcedureParameter;
import com.obvivio.cloud.error.AdapterException;
import org.apache.commons.httpclient.methods.PostMethod;

import java.io.InputStream;

/**
 * Gets a report in CSV format by way of POST.
 */
public class PostReportRequest extends AbstractPostRequest
{
    static String revision = "$Revision: #1 $";

    private final ReportDefinition report;
    /**
     * Parallel to values: values[i] belongs to parameters[i], and every entry must be a
     * ReportParameterInfo.
     */
    private final ProcedureParameter [] parameters;
    private final Object [] values;
    /**
     * Passed to the value types when they append values to the URL; also supplies the fault
     * translator.
     */
    private final SforceAdapter context;

    /**
     * The results of parsing the CSV result stream
     */
    CsvResultTable results;

    PostReportRequest(ReportDefinition report,
            ProcedureParameter [] parameters,
            Object [] values,
            SforceAdapter context)
    {
        super(context.faultTranslator);
        finished = true;
        this.report = report;
        this.parameters = parameters;
        this.values = values;
        this.context = context;
    }

    @Override
    final String getLabel()
    {
        return "POST REPORT";
    }

    @Override
    final String buildUrl(String serverUrl) throws AdapterException
    {
        StringBuilder sb = new StringBuilder();

        sb.append(serverUrl);
        String s = report.getUrl();
        if (s == null)
        {
            // Without a URL the path is used; if both are null the request fails before any call.
            s = report.getPath();
            if (s == null)
                throw connector.missingUrl();
            sb.append(s);
        }
        else
            sb.append(s);

        // "?" is always added here, so the export options always begin the query.
        sb.append('?');

        sb.append("export=1&enc=UTF-8&xf=csv");

        // Example: parameter "p" with value 5 adds "&p=" after "xf=csv" followed by whatever p's
        // valueType appends for 5; a null value leaves the parameter out.
        if (parameters != null && parameters.length > 0)
        {
            for (int i = 0; i < parameters.length; i++)
            {
                // values must have at least as many entries as parameters.
                Object value = values [i];
                if (value == null)
                    continue;
                ReportParameterInfo parameter = (ReportParameterInfo)
                        parameters [i];
                sb.append('&');
                sb.append(parameter.getName());
                sb.append('=');

                // If there are options defined, then value is the label of
                // one of the options.  The actual value is used in the
                // generated URL.

                if (parameter.getOptionCount() > 0)
                {
                    // With options the value must be a String label; an unknown label fails with
                    // invalidValue naming the parameter's label.
                    String val = (String) value;
                    String optionValue = parameter.resolveOption(val);
                    if (optionValue == null)
                        throw connector.invalidValue(parameter.getLabel(), val);

                    parameter.valueType.appendSimple(context, sb, optionValue);
                }
                else
                    parameter.valueType.appendSimple(context, sb, value);
            }
        }

        return sb.toString();
    }

    @Override
    final void readStream(InputStream stream) throws AdapterException
    {
        // Parsed with the inherited parseResponse, as in GetReportRequest.
        results = parseResponse(stream);
    }

    /**
     * Fill in the parameter names and default values.
     */
    @Override
    final void configurePost(PostMethod post) throws AdapterException
    {
        ReportParameterInfo [] list;
        post.setParameter("format", "t");

        // Called with true here, unlike PostParameterInfoRequest which passes false; a null list
        // posts only format.
        list = report.getParameters(true);
        if (list != null)
        {
            ReportParameterInfo info;
            for (int i = 0; i < list.length; i++)
            {
                info = list [i];
                post.addParameter(info.getName(), info.getDefaultValue());
            }
        }
    }
}
