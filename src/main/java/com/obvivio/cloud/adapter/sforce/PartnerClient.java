/*
 * Wraps the generated partner SOAP port for one connection. The constructor adds CXF interceptors
 * (query-result typing, plus optional SOAP logging and gzip) and points the port at the login
 * address. Login then sets the session header, locale and server address that later calls depend
 * on. Each call method runs beforeCall first, so the timeout, call count, FINE log and listener
 * apply to it. It then sends the request with the shared session header and call options, and any
 * exception becomes an AdapterException through the fault translator. execute reuses the session
 * id for plain HTTP requests, and the metadata client is dropped at each login and rebuilt on
 * demand.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.CallListener;
import com.obvivio.cloud.error.AdapterException;
import com.sforce.soap.partner.CallOptions;
import com.sforce.soap.partner.DebuggingInfo;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetServerTimestampResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SessionHeader;
import com.sforce.soap.partner.SforceService;
import com.sforce.soap.partner.Soap;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.cxf.configuration.security.ProxyAuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPInInterceptor;
import org.apache.cxf.transport.common.gzip.GZIPOutInterceptor;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * The partner SOAP client of one connection. It logs in at the login address, keeps the session
 * id, the server and metadata server addresses, sends every call to the server address with the
 * session header, and runs the bulk and report HTTP requests with the session id.
 */
public class PartnerClient
{
	/**
	 * An empty record list, so that a cursor's first next() fetches.
	 */
	static final List<SObject> NO_RECORDS = Collections.emptyList();

	final Logger logger;

	private final FaultTranslator faultTranslator;

	String sessionId;

	/**
	 * The partner server address of the session (the login address before the login).
	 */
	String endpoint;

	String metadataEndpoint;

	/**
	 * Raised by beforeCall and by execute, so it counts SOAP calls and HTTP requests alike.
	 */
	int callCount;

	/**
	 * Raised only after a login succeeds; a failed login throws before the increment.
	 */
	private int loginCount;

	/**
	 * Taken from the user's locale at login; it stays the JVM default until then, or when login
	 * reports no locale.
	 */
	private Locale locale = Locale.getDefault();

	/**
	 * The CXF proxy that all SOAP calls go through; setEndpoint switches its target address.
	 */
	private final Soap port;

	/**
	 * Passed on every call except login; each login replaces its id.
	 */
	private final SessionHeader sessionHeader = new SessionHeader();

	private final CallOptions callOptions = new CallOptions();

	/**
	 * The conduit's HTTP policy; beforeCall rewrites its timeouts on each call, so a changed
	 * timeout in the settings takes effect on the next call.
	 */
	private final HTTPClientPolicy clientPolicy;

	private final QueryResultInterceptor interceptor = new QueryResultInterceptor();

	/**
	 * Belongs to one session: login sets it to null so that getMetadataClient connects again with
	 * the new session.
	 */
	private MetadataClient metadataClient;

	PartnerClient(Logger logger, FaultTranslator faultTranslator, SforceSettings settings)
	{
		this.logger = logger;
		this.faultTranslator = faultTranslator;

		// Builds the port from the partner WSDL found on the class path through resolveUrl.
		port = new SforceService(resolveUrl("partner.wsdl")).getSoap();
		// The CXF client behind the port gives access to its HTTP conduit, whose policy is kept so
		// timeouts can be set per call.
		Client proxy = ClientProxy.getClient(port);
		HTTPConduit http = (HTTPConduit) proxy.getConduit();
		clientPolicy = http.getClient();

		proxy.getInInterceptors().add(interceptor);
		// Any nonzero log setting adds logging of the raw SOAP messages in both directions.
		if (settings.getLogSoap() != 0)
		{
			proxy.getInInterceptors().add(new LoggingInInterceptor());
			proxy.getOutInterceptors().add(new LoggingOutInterceptor());
		}
		// Only compress mode 1 turns on gzip for requests and responses; every other value leaves
		// it off.
		if (settings.getCompressMode() == 1)
		{
			proxy.getInInterceptors().add(new GZIPInInterceptor());
			proxy.getOutInterceptors().add(new GZIPOutInterceptor());
		}
		// Until login, the port targets the login address.
		setEndpoint(settings.getLoginUrl());
	}

	/**
	 * The WSDL of that name on the class path.
	 */
	final URL resolveUrl(String wsdlName)
	{
		// The leading slash makes the path absolute from the class path root, so partner.wsdl
		// resolves to /wsdl/partner.wsdl rather than a path under this package.
		return PartnerClient.class.getResource("/wsdl/" + wsdlName);
	}

	/**
	 * No proxy settings are taken from the connection properties, so there are no proxy
	 * credentials.
	 */
	final ProxyAuthorizationPolicy proxyPolicy(SforceSettings settings)
	{
		return null;
	}

	private final void setEndpoint(String url)
	{
		// Also kept in the field, because execute derives HTTP addresses from it.
		endpoint = url;
		((BindingProvider) port).getRequestContext().put(
				BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
	}

	/**
	 * Counts the call, applies the timeout and tells the listener.
	 */
	private final void beforeCall(SforceSettings settings, CallListener listener, String label,
			String text) throws AdapterException
	{
		// Applied on every call rather than once, since the settings object is passed per call.
		clientPolicy.setReceiveTimeout(settings.timeoutMillis);
		clientPolicy.setConnectionTimeout(settings.timeoutMillis);
		callCount++;
		if (logger.isLoggable(Level.FINE))
			log(label, text);
		// The listener is told after counting and logging but before the request is sent.
		listener.beforeCall();
	}

	/**
	 * Logs in at the login address (also for a failover) and moves to the session's server.
	 */
	final void login(SforceSettings settings, CallListener listener) throws AdapterException
	{
		// Resets to the login address first, so a repeated login still reaches the login service
		// after the session has moved to another server.
		setEndpoint(settings.getLoginUrl());
		beforeCall(settings, listener, "LOGIN", settings.getUser());
		LoginResult result;
		try
		{
			result = port.login(settings.user, settings.password, null, callOptions);
		}
		catch (Exception e)
		{
			// The true flag marks the fault as coming from login; every other SOAP call here
			// passes false.
			throw faultTranslator.translate(e, true);
		}
		// The new id goes to the field, which execute reads, and into the shared header that later
		// SOAP calls send.
		sessionId = result.getSessionId();
		sessionHeader.setSessionId(sessionId);
		metadataEndpoint = result.getMetadataServerUrl();
		// The old metadata client holds the previous session, so it is discarded and rebuilt on
		// next use.
		metadataClient = null;
		if (result.getUserInfo() != null && result.getUserInfo().getUserLocale() != null)
		{
			// A locale such as en_US splits into language en and country US; a bare en gives an
			// empty country, and any third part is ignored.
			String[] parts = result.getUserInfo().getUserLocale().split("_");
			locale = new Locale(parts[0], parts.length > 1 ? parts[1] : "");
		}
		// Switched only after the result is read, so a failed login leaves the port at the login
		// address.
		setEndpoint(result.getServerUrl());
		loginCount++;
	}

	final QueryResult query(SforceSettings settings, CallListener listener, String soql)
			throws AdapterException
	{
		beforeCall(settings, listener, "QUERY", soql);
		try
		{
			return port.query(soql, sessionHeader, callOptions, null, null, null);
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	/**
	 * The query that also sees deleted rows (queryAll), for queries on IsDeleted.
	 */
	final QueryResult queryQualified(SforceSettings settings, CallListener listener, String soql)
			throws AdapterException
	{
		// Delegates unchanged, so the call is counted and logged as QUERYALL.
		return queryAll(settings, listener, soql);
	}

	final QueryResult queryAll(SforceSettings settings, CallListener listener, String soql)
			throws AdapterException
	{
		beforeCall(settings, listener, "QUERYALL", soql);
		try
		{
			return port.queryAll(soql, sessionHeader, callOptions, null);
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final QueryResult queryMore(SforceSettings settings, CallListener listener, String locator)
			throws AdapterException
	{
		// The locator from an earlier QueryResult is itself the logged text.
		beforeCall(settings, listener, "QUERYMORE", locator);
		try
		{
			return port.queryMore(locator, sessionHeader, callOptions, null);
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final List<SObject> retrieve(SforceSettings settings, CallListener listener,
			String objectName, String fieldList, List<String> ids) throws AdapterException
	{
		beforeCall(settings, listener, "RETRIEVE", objectName + ": " + fieldList);
		try
		{
			return port.retrieve(fieldList, objectName, ids, sessionHeader, callOptions, null,
					null, null);
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final List<SaveResult> create(SforceSettings settings, CallListener listener,
			List<SObject> sobjects) throws AdapterException
	{
		// Only the record count is logged, not the record contents.
		beforeCall(settings, listener, "CREATE", "RECORDS: " + sobjects.size());
		try
		{
			return port.create(sobjects, sessionHeader, callOptions, null, null, null, null, null,
					null, null, null, null, new Holder<DebuggingInfo>());
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final List<SaveResult> update(SforceSettings settings, CallListener listener,
			List<SObject> sobjects) throws AdapterException
	{
		beforeCall(settings, listener, "UPDATE", "RECORDS: " + sobjects.size());
		try
		{
			return port.update(sobjects, sessionHeader, callOptions, null, null, null, null, null,
					null, null, null, null, null, new Holder<DebuggingInfo>());
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final List<UpsertResult> upsert(SforceSettings settings, CallListener listener,
			String externalIdName, List<SObject> sobjects) throws AdapterException
	{
		// externalIdName names the field used to match incoming records to existing ones.
		beforeCall(settings, listener, "UPSERT", externalIdName + " RECORDS: " + sobjects.size());
		try
		{
			return port.upsert(externalIdName, sobjects, sessionHeader, callOptions, null, null,
					null, null, null, null, null, null, null, null, new Holder<DebuggingInfo>());
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final List<DeleteResult> delete(SforceSettings settings, CallListener listener,
			List<String> ids) throws AdapterException
	{
		beforeCall(settings, listener, "DELETE", "IDS: " + ids.size());
		try
		{
			return port.delete(ids, sessionHeader, callOptions, null, null, null, null, null, null,
					null, null, new Holder<DebuggingInfo>());
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final List<LeadConvertResult> convertLead(SforceSettings settings, CallListener listener,
			List<LeadConvert> leads) throws AdapterException
	{
		beforeCall(settings, listener, "CONVERTLEAD", "LEADS: " + leads.size());
		try
		{
			return port.convertLead(leads, sessionHeader, callOptions, null, null, null, null,
					null, new Holder<DebuggingInfo>());
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final DescribeGlobalResult describeGlobal(SforceSettings settings, CallListener listener)
			throws AdapterException
	{
		beforeCall(settings, listener, "DESCRIBEGLOBAL", "");
		try
		{
			return port.describeGlobal(sessionHeader, callOptions, null);
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final List<DescribeSObjectResult> describeSObjects(SforceSettings settings,
			CallListener listener, List<String> types) throws AdapterException
	{
		// The list's toString is the logged text, for example [Account, Contact].
		beforeCall(settings, listener, "DESCRIBESOBJECTS", types.toString());
		try
		{
			return port.describeSObjects(types, sessionHeader, callOptions, null, null);
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final GetServerTimestampResult getServerTimestamp(SforceSettings settings,
			CallListener listener) throws AdapterException
	{
		beforeCall(settings, listener, "GETSERVERTIMESTAMP", "");
		try
		{
			return port.getServerTimestamp(sessionHeader, callOptions);
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final GetUpdatedResult getUpdated(String objectName, XMLGregorianCalendar start,
			XMLGregorianCalendar end, SforceSettings settings, CallListener listener)
			throws AdapterException
	{
		beforeCall(settings, listener, "GETUPDATED", objectName);
		try
		{
			return port.getUpdated(objectName, start, end, sessionHeader, callOptions);
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	final GetDeletedResult getDeleted(String objectName, XMLGregorianCalendar start,
			XMLGregorianCalendar end, SforceSettings settings, CallListener listener)
			throws AdapterException
	{
		beforeCall(settings, listener, "GETDELETED", objectName);
		try
		{
			return port.getDeleted(objectName, start, end, sessionHeader, callOptions);
		}
		catch (Exception e)
		{
			throw faultTranslator.translate(e, false);
		}
	}

	/**
	 * The metadata client of the current session, connected on first use.
	 */
	final MetadataClient getMetadataClient(SforceSettings settings, CallListener listener)
			throws AdapterException
	{
		// The field is set only after connect succeeds, so a failed connect leaves it null and the
		// next call tries again.
		if (metadataClient == null)
		{
			MetadataClient client = new MetadataClient(this);
			client.connect(settings, listener);
			metadataClient = client;
		}
		return metadataClient;
	}

	/**
	 * Runs a bulk or report HTTP request against the session's server, with the session id as the
	 * bulk session header and as the sid cookie.
	 */
	final void execute(ResponseReader request, SforceSettings settings) throws AdapterException
	{
		String url = request.buildUrl(endpoint.substring(0, endpoint.indexOf("/services/") + 1));
		HttpMethodBase method;
		// A POST request fills in its own body and headers through configurePost; any other
		// request is sent as a GET.
		if (request instanceof AbstractPostRequest)
		{
			PostMethod post = new PostMethod(url);
			((AbstractPostRequest) request).configurePost(post);
			method = post;
		}
		else
			method = new GetMethod(url);
		// Set after configurePost, so these values replace any header of the same name it set.
		method.setRequestHeader("X-SFDC-Session", sessionId);
		method.setRequestHeader("Cookie", "sid=" + sessionId);
		// A fresh HttpClient for each request, so the timeouts below apply to this request only.
		HttpClient http = new HttpClient();
		http.getHttpConnectionManager().getParams().setConnectionTimeout(settings.timeoutMillis);
		http.getHttpConnectionManager().getParams().setSoTimeout(settings.timeoutMillis);
		// Counted like a SOAP call, but without beforeCall, so the listener is not told and the
		// SOAP timeouts are not touched.
		callCount++;
		if (logger.isLoggable(Level.FINE))
			log(request.getLabel(), url);
		try
		{
			int status = http.executeMethod(method);
			InputStream stream = method.getResponseBodyAsStream();
			// A status outside 200 to 299 hands the body to the request, which builds the
			// exception thrown here; only a success body reaches readStream.
			if (status < 200 || status >= 300)
				throw request.buildError(status, stream);
			request.readStream(stream);
		}
		catch (IOException e)
		{
			// Network and stream failures become adapter errors through the fault translator.
			throw faultTranslator.ioError(e);
		}
		finally
		{
			// Runs after readStream or buildError has used the body, because releasing the
			// connection ends access to the response.
			method.releaseConnection();
		}
	}

	/**
	 * Makes the query responses read their values through the types of this schema.
	 */
	final void register(TypeMap typeMap)
	{
		// Replaces any earlier map; responses read after this use the new one.
		interceptor.setTypeMap(typeMap);
	}

	final void log(String text)
	{
		logger.fine(text);
	}

	final void log(String label, String text)
	{
		logger.fine(label + ": " + text);
	}

	final String getEndpoint()
	{
		return endpoint;
	}

	final int getLoginCount()
	{
		return loginCount;
	}

	final int getCallCount()
	{
		return callCount;
	}

	final Locale getLocale()
	{
		return locale;
	}
}
