/*
 * Wraps the Salesforce metadata SOAP port, built with CXF, for one partner session. The
 * constructor copies the session id into a SessionHeader and sets a client name in CallOptions.
 * connect must then be called, because it builds port and clientPolicy, which every operation
 * uses, adds interceptors and points the port at the session's metadata endpoint. The create,
 * delete, update and checkStatus calls each apply timeouts, count the call on the session, notify
 * the listener, translate WebServiceException faults and log a summary of the AsyncResults at
 * FINE.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.CallListener;
import com.obvivio.cloud.error.AdapterException;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import org.apache.cxf.configuration.security.ProxyAuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import com.sforce.soap._2006._04.metadata.AsyncResult;
import com.sforce.soap._2006._04.metadata.CallOptions;
import com.sforce.soap._2006._04.metadata.Metadata;
import com.sforce.soap._2006._04.metadata.MetadataPortType;
import com.sforce.soap._2006._04.metadata.MetadataService;
import com.sforce.soap._2006._04.metadata.SessionHeader;
import com.sforce.soap._2006._04.metadata.UpdateMetadata;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Operations for the Salesforce metadata API.
 */
class MetadataClient
{
    static String revision = "$Revision: #1 $";

    /**
     * Set by connect; null until then.
     */
    private MetadataPortType port;
    private final SessionHeader sessionHeader;
    private final CallOptions callOptions;

    private final PartnerClient session;
    /**
     * HTTP policy of the port's conduit, captured in connect so each call can reapply its
     * timeouts.
     */
    private HTTPClientPolicy clientPolicy;
    private final Logger logger;
    private final FaultTranslator faultTranslator;

    MetadataClient(PartnerClient session)
    {
        this.session = session;
        this.logger = session.logger;
        this.faultTranslator = new FaultTranslator(this.logger);

        callOptions = new CallOptions();
        callOptions.setClient("ProgressDataDirectConnectWS/200");

        sessionHeader = new SessionHeader();
        // The id is copied once here, so the header keeps the session id as it was when this
        // client was built.
        sessionHeader.setSessionId(session.sessionId);
    }

    final void connect(SforceSettings settings, CallListener listener)
            throws AdapterException
    {
        URL url = session.resolveUrl("metadata.wsdl");
        MetadataService service = new MetadataService(url);

        // Only compress mode 1 enables gzip; any other value leaves messages uncompressed.
        boolean compressedToggle =
                (settings.getCompressMode() == 1);

        port = service.getMetadata();

        Client proxy = ClientProxy.getClient(port);
        // The casts rely on CXF's ClientImpl and an HTTP conduit; the conduit exposes the client
        // policy and takes the proxy authorization.
        ClientImpl impl = (ClientImpl) proxy;
        HTTPConduit http = (HTTPConduit) impl.getConduit();
        clientPolicy = http.getClient();

        ProxyAuthorizationPolicy policy = session.proxyPolicy(settings);
        // Proxy authorization is set only when the session yields a policy for these settings.
        if (policy != null)
            http.setProxyAuthorization(policy);

        List in = proxy.getInInterceptors();
        List out = proxy.getOutInterceptors();
        // QueryResultInterceptor is always added inbound; logging and gzip interceptors follow it
        // only when enabled.
        in.add(new QueryResultInterceptor());

        // Any non-zero logSoap value turns on SOAP message logging in both directions.
        if (settings.getLogSoap() != 0)
        {
            in.add(new LoggingInInterceptor());
            out.add(new LoggingOutInterceptor());
        }

        if (compressedToggle)
        {
            in.add(new GZIPInInterceptor());
            out.add(new GZIPOutInterceptor());
        }

        BindingProvider bp = (BindingProvider) port;
        Map<String, Object> map = bp.getRequestContext();
        // Replaces the address from the WSDL with the session's metadata endpoint, using the
        // standard JAX-WS endpoint address key.
        map.put("javax.xml.ws.service.endpoint.address", session.metadataEndpoint);
    }

    final List<AsyncResult> createMetadata(SforceSettings sforceSettings,
            CallListener callListener,
            List<Metadata> metadata)
        throws AdapterException
    {
        boolean logFine = logger.isLoggable(Level.FINE);
        List<AsyncResult> results;

        // Timeouts are applied on every call from the settings passed in, with the same
        // millisecond value for connect and receive.
        clientPolicy.setReceiveTimeout(sforceSettings.timeoutMillis);
        clientPolicy.setConnectionTimeout(sforceSettings.timeoutMillis);
        // Counted before the request is sent, so calls that fail are counted too.
        session.callCount++;
        if (logFine)
            logMetadataRequest("CREATE", metadata);

        // The listener is notified just before the SOAP call and not again afterwards.
        callListener.beforeCall();
        try
        {
            results = port.create(metadata, sessionHeader, callOptions);
        }
        catch (WebServiceException error)
        {
            // Web service faults become AdapterException through the translator; no results are
            // returned or logged in that case.
            throw faultTranslator.translate(error, false);
        }

        // The summary is only built when FINE logging is on, as with the request log.
        if (logFine)
        {
            String summary = describeResults(results);
            session.log(summary);
        }
        return results;
    }

    final List<AsyncResult> deleteMetadata(SforceSettings sforceSettings,
            CallListener callListener,
            List<Metadata> metadata)
        throws AdapterException
    {
        boolean logFine = logger.isLoggable(Level.FINE);
        List<AsyncResult> results;

        // Same timeout, counting and listener steps as createMetadata, for a delete.
        clientPolicy.setReceiveTimeout(sforceSettings.timeoutMillis);
        clientPolicy.setConnectionTimeout(sforceSettings.timeoutMillis);
        session.callCount++;
        if (logFine)
            logMetadataRequest("DELETE", metadata);

        callListener.beforeCall();
        try
        {
            results = port.delete(metadata, sessionHeader, callOptions);
        }
        catch (WebServiceException error)
        {
            throw faultTranslator.translate(error, false);
        }

        if (logFine)
        {
            String summary = describeResults(results);
            session.log(summary);
        }
        return results;
    }


    final List<AsyncResult> updateMetadata(SforceSettings sforceSettings,
            CallListener callListener, List<UpdateMetadata> metadata)
        throws AdapterException
    {
        boolean logFine = logger.isLoggable(Level.FINE);
        List<AsyncResult> results;

        clientPolicy.setReceiveTimeout(sforceSettings.timeoutMillis);
        clientPolicy.setConnectionTimeout(sforceSettings.timeoutMillis);
        session.callCount++;
        // Only the number of items is logged for updates, not their names.
        if (logFine)
            session.log("METADATA UPDATE", "METADATA: " + metadata.size());

        callListener.beforeCall();
        try
        {
            results = port.update(metadata, sessionHeader, callOptions);
        }
        catch (WebServiceException error)
        {
            // Faults are translated exactly as for create and delete.
            throw faultTranslator.translate(error, false);
        }

        if (logFine)
        {
            String summary = describeResults(results);
            session.log(summary);
        }
        return results;
    }


    final List<AsyncResult> checkMetadataStatus(SforceSettings sforceSettings,
        CallListener callListener, List<String> ids)
        throws AdapterException
    {
        List<AsyncResult> results;
        boolean logFine = logger.isLoggable(Level.FINE);

        clientPolicy.setReceiveTimeout(sforceSettings.timeoutMillis);
        clientPolicy.setConnectionTimeout(sforceSettings.timeoutMillis);
        session.callCount++;
        // Only the number of ids is logged.
        if (logFine)
            session.log("METADATA CHECKSTATUS", "IDS: " + ids.size());

        callListener.beforeCall();
        try
        {
            results = port.checkStatus(ids, sessionHeader, callOptions);
        }
        catch (WebServiceException error)
        {
            throw faultTranslator.translate(error, false);
        }

        if (logFine)
        {
            String summary = describeResults(results);
            session.log(summary);
        }
        return results;
    }


    /**
     * Builds "METADATA COUNT: n Names: a, b" from each item's full name and logs it under
     * "METADATA " plus the operation name.
     */
    private final void logMetadataRequest(String operation, List<Metadata> metadata)
    {
        StringBuilder sb = new StringBuilder();
        Metadata single;

        sb.append("METADATA COUNT: ");
        sb.append(metadata.size());
        sb.append(" Names: ");

        for (int i = 0; i < metadata.size(); i++)
        {
            if (i != 0)
                sb.append(", ");
            single = metadata.get(i);
            sb.append(single.getFullName());
        }
        session.log("METADATA " + operation, sb.toString());
    }

    /**
     * Describes the results for the log.
     *
     * @param results the results to include
     */
    private final String describeResults(List<AsyncResult> results)
    {
        StringBuilder sb = new StringBuilder();
        int count = results.size();
        // With more than one result, each entry goes on its own line after a leading newline; a
        // single result stays on one line, and an empty list gives an empty string.
        boolean detailLog = count > 1;
        AsyncResult single;

        sb.setLength(0);
        if (detailLog)
            sb.append("\n");
        for (int i = 0; i < count; i++)
        {
            single = results.get(i);
            sb.append("AsyncResult: ");
            sb.append(single.getId());
            sb.append(" State: ");
            sb.append(single.getState());
            sb.append(" StatusCode: ");
            sb.append(single.getStatusCode());
            sb.append(" Message: ");
            sb.append(single.getMessage());
            if (detailLog)
                sb.append("\n");
        }
        return sb.toString();
    }
}
