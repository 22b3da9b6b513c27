/*
 * Stand-in for the Salesforce service used by the tests and the driver shell: a small server on
 * 127.0.0.1 that serves the SOAP partner API (the generated com.sforce.soap.partner.Soap port) over
 * an in-memory org seeded from stubs/org-data.xml, and prints one line for each call it answers.
 */
package stubs.salesforce;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebParam;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The stand-in server. {@code main(port [, data file])} runs it until the process ends; tests use
 * {@link #start(int)} and {@link #stop()}. Each partner operation checks the session header first;
 * the operations this stand-in does not serve yet answer UnexpectedErrorFault after that check.
 */
public final class SalesforceStub implements InvocationHandler {
	static final String NS = "urn:partner.soap.sforce.com", SNS = "urn:sobject.partner.soap.sforce.com",
			XSI = "http://www.w3.org/2001/XMLSchema-instance", XMLNS = "http://www.w3.org/2000/xmlns/";
	static final String DEFAULT_DATA = "stubs/org-data.xml";
	private static final Logger CXF_LOG = Logger.getLogger("org.apache.cxf");
	private static Server server;

	final Org org;
	final String base; // http://127.0.0.1:port
	private final Set<String> sessions = new HashSet<>();
	private final Map<String, List<Map<String, Object>>> cursors = new HashMap<>();

	SalesforceStub(Org org, int port) {
		this.org = org;
		this.base = "http://127.0.0.1:" + port;
	}

	public static void main(String[] args) throws Exception {
		int port = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DEFAULT_DATA);
		System.out.println("Salesforce stand-in listening on http://127.0.0.1:" + port + "/services/Soap/u/<version>");
	}

	/** Starts the server with the default data file; port 0 picks a free port. Returns the port. */
	public static int start(int port) throws Exception {
		return start(port, DEFAULT_DATA);
	}

	public static synchronized int start(int port, String dataFile) throws Exception {
		if (port == 0)
			try (ServerSocket s = new ServerSocket(0)) {
				port = s.getLocalPort();
			}
		SalesforceStub stub = running = new SalesforceStub(new Org(dataFile), port);
		Class<?> soap = Class.forName("com.sforce.soap.partner.Soap");
		JaxWsServerFactoryBean f = new JaxWsServerFactoryBean();
		f.setServiceClass(soap);
		f.setServiceBean(Proxy.newProxyInstance(soap.getClassLoader(), new Class<?>[] { soap }, stub));
		f.setWsdlURL(soap.getClassLoader().getResource("wsdl/partner.wsdl").toString());
		f.setServiceName(new QName(NS, "SforceService"));
		f.setEndpointName(new QName(NS, "Soap"));
		f.setAddress(stub.base + "/services/Soap/u");
		JAXBDataBinding binding = new JAXBDataBinding();
		binding.setNamespaceMap(Map.of(SNS, "sf", XSI, "xsi"));
		f.setDataBinding(binding);
		CXF_LOG.setLevel(Level.WARNING);
		pages.clear();
		pages.put("/servlet/", new Reports(stub));
		pages.put("/00O", new Reports(stub));
		pages.put("/services/async/", new BulkApi(stub));
		JettyHTTPServerEngine engine = new JettyHTTPServerEngineFactory(BusFactory.getDefaultBus())
				.createJettyHTTPServerEngine("127.0.0.1", port, "http");
		engine.setHandlers(List.of(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) {
				pages.forEach((prefix, page) -> {
					if (!base.isHandled() && target.startsWith(prefix)) {
						base.setHandled(true);
						synchronized (stub.org) {
							try {
								page.serve(request, response);
							} catch (Exception e) {
								log(target + " -> " + e);
								response.setStatus(500);
							}
						}
					}
				});
			}
		}));
		server = f.create();
		MetadataApi.publish(stub);
		return port;
	}

	private static SalesforceStub running;

	/** For tests only: adds n records of the object, each with the field set to prefix + its number. */
	public static void addRecords(String object, String field, String prefix, int n) {
		synchronized (running.org) {
			Org.Obj o = running.org.object(object);
			for (int i = 0; i < n; i++)
				running.org.insert(o, Map.of(o.field(field).name, prefix + i), null, Instant.now());
		}
	}

	/** Stops the server and ends CXF's Jetty threads. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop();
			server.destroy();
			server = null;
		}
		BusFactory.getDefaultBus().shutdown(true);
	}

	/** A plain HTTP page served beside the SOAP APIs (Bulk API, report pages). */
	interface Page {
		void serve(HttpServletRequest request, HttpServletResponse response) throws Exception;
	}

	/** The plain HTTP pages by path prefix; start registers them. */
	static final Map<String, Page> pages = new LinkedHashMap<>();

	/** Whether the session id is one that login gave out. */
	boolean validSession(String sessionId) {
		return sessions.contains(sessionId);
	}

	/** Every line printed for a call answered, in order; tests read and clear it. */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	/** Prints one line for a call answered and records it. */
	public static void log(String line) {
		calls.add(line);
		System.out.println(line);
	}

	// ---- dispatch

	@Override
	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		if (m.getDeclaringClass() == Object.class)
			return m.invoke(this, args);
		Map<String, Object> a = new HashMap<>();
		for (int i = 0; args != null && i < args.length; i++)
			for (java.lang.annotation.Annotation x : m.getParameterAnnotations()[i])
				if (x instanceof WebParam)
					a.put(((WebParam) x).name(), args[i]);
		String line = m.getName();
		for (String k : new String[] { "username", "sObjectType", "fieldList", "ids", "queryString", "queryLocator", "externalIDFieldName" })
			if (a.get(k) != null)
				line += " " + a.get(k);
		if (a.get("sObjects") instanceof List)
			line += " " + ((List<?>) a.get("sObjects")).size() + " records";
		synchronized (org) {
			try {
				if (!m.getName().equals("login") && !sessions.contains(get(a.get("SessionHeader"), "sessionId")))
					throw new Soql.Fault("UnexpectedErrorFault", "INVALID_SESSION_ID", "Invalid session id in the SessionHeader");
				Method h;
				try {
					h = getClass().getDeclaredMethod(m.getName(), Map.class);
				} catch (NoSuchMethodException e) {
					throw new Soql.Fault("UnexpectedErrorFault", "UNKNOWN_EXCEPTION", m.getName() + " is not supported by the stand-in yet");
				}
				Object r = h.invoke(this, a);
				log(line);
				return convert(m.getGenericReturnType(), r);
			} catch (Exception e) {
				Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
				Soql.Fault f = t instanceof Soql.Fault ? (Soql.Fault) t : new Soql.Fault("UnexpectedErrorFault", "UNKNOWN_EXCEPTION", t.toString());
				log(line + " -> " + f.code + (f == t ? "" : " " + t));
				throw fault(m, f);
			} finally {
				System.out.flush();
			}
		}
	}

	/** The fault that operation m declares for f (else UnexpectedErrorFault, else a plain SOAP fault). */
	private static Exception fault(Method m, Soql.Fault f) throws Exception {
		Class<?> c = null;
		for (Class<?> x : m.getExceptionTypes())
			if (x.getSimpleName().equals(f.kind) || c == null && x.getSimpleName().equals("UnexpectedErrorFault"))
				c = x;
		String text = f.code + ": " + f.getMessage();
		if (c == null)
			return new org.apache.cxf.interceptor.Fault(new Exception(text));
		Class<?> info = c.getMethod("getFaultInfo").getReturnType();
		Object bean = convert(info, Map.of("exceptionCode", f.code, "exceptionMessage", f.getMessage(), "row", f.row, "column", f.column));
		return (Exception) c.getConstructor(String.class, info).newInstance(text, bean);
	}

	// ---- operations (named as the port's operations; each takes the call's parameters and headers by their WSDL names)

	Object login(Map<String, Object> a) {
		if (!org.user.get("username").equalsIgnoreCase((String) a.get("username")) || !org.user.get("password").equals(a.get("password")))
			throw new Soql.Fault("LoginFault", "INVALID_LOGIN", "Invalid username or password, or user locked out.");
		String session = org.orgProps.get("id").substring(0, 15) + "!" + UUID.randomUUID().toString().replace("-", "");
		// Sessions stay valid here until logout or invalidateSessions removes them, with no
		// timeout, unlike Salesforce, which ends a session once it has been idle too long.
		sessions.add(session);
		String version = version(), orgId = org.orgProps.get("id").substring(0, 15);
		return map("serverUrl", base + "/services/Soap/u/" + version + "/" + orgId, "metadataServerUrl",
				base + "/services/Soap/m/" + version + "/" + orgId, "sessionId", session, "userId", org.user.get("id"),
				"passwordExpired", false, "sandbox", false, "userInfo", getUserInfo(a));
	}

	Object logout(Map<String, Object> a) {
		sessions.remove(get(a.get("SessionHeader"), "sessionId"));
		return null;
	}

	Object invalidateSessions(Map<String, Object> a) {
		List<Object> l = new ArrayList<>();
		for (Object s : (List<?>) a.get("sessionIds"))
			l.add(map("success", sessions.remove(s)));
		return l;
	}

	Object getUserInfo(Map<String, Object> a) {
		Map<String, String> u = org.user;
		// Several values here are fixed rather than taken from the user's settings as Salesforce
		// does: the profile id, the "$" currency symbol, the Standard user type, the Theme3 skin
		// and 7200 seconds of validity, even though sessions here never time out.
		return map("userId", u.get("id"), "userName", u.get("username"), "userEmail", u.get("email"), "userFullName",
				u.get("firstName") + " " + u.get("lastName"), "organizationId", org.orgProps.get("id"), "organizationName",
				org.orgProps.get("name"), "profileId", Org.to18("00e0A0000000001"), "userLanguage", u.get("language"), "userLocale",
				u.get("locale"), "userTimeZone", u.get("timeZone"), "userType", "Standard", "currencySymbol", "$",
				"orgDefaultCurrencyIsoCode", org.orgProps.get("currency"), "userDefaultCurrencyIsoCode", org.orgProps.get("currency"),
				"sessionSecondsValid", 7200, "accessibilityMode", false, "organizationMultiCurrency", false, "orgHasPersonAccounts",
				false, "userUiSkin", "Theme3");
	}

	Object getServerTimestamp(Map<String, Object> a) {
		return map("timestamp", org.now());
	}

	Object describeGlobal(Map<String, Object> a) {
		List<Object> l = new ArrayList<>();
		for (Org.Obj o : org.objects.values())
			l.add(describe(o, false));
		return map("encoding", "UTF-8", "maxBatchSize", 200, "sobjects", l);
	}

	Object describeSObject(Map<String, Object> a) {
		return describe(object((String) a.get("sObjectType")), true);
	}

	Object describeSObjects(Map<String, Object> a) {
		List<Object> l = new ArrayList<>();
		for (Object n : (List<?>) a.get("sObjectType"))
			l.add(describe(object((String) n), true));
		return l;
	}

	Object describeTabs(Map<String, Object> a) {
		return List.of();
	}

	Object describeSearchScopeOrder(Map<String, Object> a) {
		return List.of();
	}

	Object query(Map<String, Object> a) {
		return query(a, false);
	}

	Object queryAll(Map<String, Object> a) {
		return query(a, true);
	}

	private Object query(Map<String, Object> a, boolean all) {
		Soql.Query q = Soql.parse(org, (String) a.get("queryString"));
		List<Org.Rec> rows = Soql.rows(org, q, null, all);
		if (q.count)
			return map("done", true, "queryLocator", null, "records", List.of(), "size", rows.size());
		Document d = document();
		List<Map<String, Object>> records = new ArrayList<>();
		for (Org.Rec r : rows)
			records.add(record(d, q.select, r, all));
		return page(records, 0, a);
	}

	Object queryMore(Map<String, Object> a) {
		String loc = String.valueOf(a.get("queryLocator"));
		int dash = loc.lastIndexOf('-');
		List<Map<String, Object>> records = dash < 0 ? null : cursors.get(loc.substring(0, dash));
		if (records == null || !loc.substring(dash + 1).matches("\\d{1,9}") || Integer.parseInt(loc.substring(dash + 1)) > records.size())
			throw new Soql.Fault("InvalidQueryLocatorFault", "INVALID_QUERY_LOCATOR", "invalid query locator");
		return page(records, Integer.parseInt(loc.substring(dash + 1)), a);
	}

	/** One batch of a query's records from {@code from}, with a locator for the rest (batch size from QueryOptions). */
	private Object page(List<Map<String, Object>> records, int from, Map<String, Object> a) {
		Object size = get(a.get("QueryOptions"), "batchSize");
		int to = Math.min(records.size(), from + (size == null ? 500 : Math.max(1, Math.min(2000, (Integer) size))));
		String loc = null;
		if (to < records.size()) {
			String key = org.newId("01g").substring(0, 15);
			// Cursors are kept for the life of the process here and never expire, while Salesforce
			// drops query locators that stay idle.
			cursors.put(key, records);
			loc = key + "-" + to;
		}
		return map("done", loc == null, "queryLocator", loc == null && !nillable("QueryResult", "queryLocator") ? "" : loc, "records",
				records.subList(from, to), "size", records.size());
	}

	Object retrieve(Map<String, Object> a) {
		Soql.Query q = Soql.parse(org, "SELECT " + a.get("fieldList") + " FROM " + a.get("sObjectType"));
		Document d = document();
		List<Object> l = new ArrayList<>();
		for (Object id : (List<?>) a.get("ids")) {
			if (Org.to18((String) id) == null)
				throw new Soql.Fault("InvalidIdFault", "MALFORMED_ID", "malformed id " + id);
			Org.Rec r = org.records.get(Org.to18((String) id));
			l.add(r == null || r.obj != q.obj || r.deletedDate != null ? null : record(d, q.select, r, false));
		}
		return l;
	}

	Object setPassword(Map<String, Object> a) {
		// Only the org's single user is known here, so any other user id fails with
		// INVALID_ID_FIELD, while Salesforce accepts any existing user the caller may manage.
		if (!org.user.get("id").equals(Org.to18((String) a.get("userId"))))
			throw new Soql.Fault("InvalidIdFault", "INVALID_ID_FIELD", "no user with id " + a.get("userId"));
		org.user.put("password", (String) a.get("password"));
		return map();
	}

	Object resetPassword(Map<String, Object> a) {
		setPassword(map("userId", a.get("userId"), "password", UUID.randomUUID().toString().substring(0, 8)));
		return map("password", org.user.get("password"));
	}

	// ---- DML: one result per record, in order; a rejected record gets an error and the others are still written

	Object create(Map<String, Object> a) {
		return records(a, "create");
	}

	Object update(Map<String, Object> a) {
		return records(a, "update");
	}

	Object upsert(Map<String, Object> a) {
		return records(a, "upsert");
	}

	Object delete(Map<String, Object> a) {
		List<Object> l = new ArrayList<>();
		for (Object id : (List<?>) a.get("ids"))
			l.add(dml("delete", null, Collections.singletonMap("Id", (String) id), Set.of(), null));
		return l;
	}

	Object undelete(Map<String, Object> a) {
		List<Object> l = new ArrayList<>();
		for (Object id : (List<?>) a.get("ids")) {
			Org.Rec r = Org.to18((String) id) == null ? null : org.records.get(Org.to18((String) id));
			if (r == null || r.deletedDate == null) {
				l.add(r == null ? error("MALFORMED_ID", "bad id " + id) : error("INVALID_OPERATION", "entity is not in the recycle bin"));
				continue;
			}
			r.deletedDate = null;
			r.values.put("IsDeleted", false);
			touch(r);
			l.add(map("success", true, "id", r.id()));
		}
		return l;
	}

	/** Each sObject of a create, update or upsert call as one record operation. */
	private List<Object> records(Map<String, Object> a, String op) {
		List<Object> l = new ArrayList<>();
		// There is no limit on how many sObjects one call may carry here, while Salesforce refuses
		// create, update and upsert calls with more than 200 records.
		for (Object s : (List<?>) a.get("sObjects")) {
			Map<String, String> texts = new LinkedHashMap<>();
			Set<String> nulls = new HashSet<>();
			if (get(s, "id") != null && !get(s, "id").equals(""))
				texts.put("Id", (String) get(s, "id"));
			for (Object x : get(s, "any") == null ? List.of() : (List<?>) get(s, "any"))
				if ("true".equals(((Element) x).getAttributeNS(XSI, "nil")))
					nulls.add(((Element) x).getLocalName());
				else
					texts.put(((Element) x).getLocalName(), ((Element) x).getTextContent());
			for (Object n : get(s, "fieldsToNull") == null ? List.of() : (List<?>) get(s, "fieldsToNull"))
				nulls.add(n.toString());
			l.add(dml(op, object((String) get(s, "type")), texts, nulls, (String) a.get("externalIDFieldName")));
		}
		return l;
	}

	/**
	 * One record of a DML call (also used by the Bulk API): op create, update, upsert or delete; texts are field name to wire
	 * text ("Id" for update and delete); o may be null for update and delete. Returns the result as the partner API gives it
	 * (success, id, created for upsert, errors of statusCode, message and fields).
	 */
	Map<String, Object> dml(String op, Org.Obj o, Map<String, String> texts, Set<String> nulls, String externalIdField) {
		texts = new LinkedHashMap<>(texts);
		String id = texts.remove("Id");
		Org.Rec r = null;
		if (op.equals("upsert")) {
			Org.Fld f = o.field(String.valueOf(externalIdField));
			if (f == null || !f.is("externalId", false) && !f.name.equals("Id"))
				throw new Soql.Fault("InvalidFieldFault", "INVALID_FIELD", "Field name provided, " + externalIdField + " is not an External ID or indexed field for " + o.name);
			String v = f.name.equals("Id") ? Org.to18(String.valueOf(id)) : null;
			for (Map.Entry<String, String> t : texts.entrySet())
				v = t.getKey().equalsIgnoreCase(f.name) ? t.getValue() : v;
			List<Org.Rec> found = new ArrayList<>();
			for (Org.Rec x : org.records.values())
				if (x.obj == o && x.deletedDate == null && v != null && v.equalsIgnoreCase(Org.format(x.get(f))))
					found.add(x);
			if (v == null || found.size() > 1)
				return v == null ? error("MISSING_ARGUMENT", f.name + " not specified", f.name)
						: error("DUPLICATE_EXTERNAL_ID", f.name + ": more than one record found for external id field", f.name);
			r = found.isEmpty() ? null : found.get(0);
			Map<String, Object> m = save(o, r, texts, nulls);
			m.put("created", r == null && Boolean.TRUE.equals(m.get("success")));
			return m;
		} else if (!op.equals("create")) {
			String key = id == null ? null : Org.to18(id);
			r = key == null ? null : org.records.get(key);
			if (r == null || r.deletedDate != null)
				return id == null ? error("MISSING_ARGUMENT", "Id not specified in an " + op + " call") : key == null ? error("MALFORMED_ID", "bad id " + id)
						: r == null ? error("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id") : error("ENTITY_IS_DELETED", "entity is deleted");
			if (op.equals("delete")) {
				remove(r, org.now());
				return map("success", true, "id", r.id());
			}
		} else if (id != null)
			return error("INVALID_FIELD_FOR_INSERT_UPDATE", "cannot specify Id in an insert call", "Id");
		return save(r == null ? o : r.obj, r, texts, nulls);
	}

	/** Deletes a record and, through cascade-delete child relationships, its children. */
	private void remove(Org.Rec r, Instant now) {
		r.deletedDate = now;
		r.values.put("IsDeleted", true);
		touch(r);
		for (Map<String, String> c : r.obj.children)
			if ("true".equals(c.get("cascadeDelete")))
				for (Org.Rec x : new ArrayList<>(org.records.values()))
					if (x.deletedDate == null && x.obj == org.object(c.get("object")) && r.id().equals(x.values.get(c.get("field"))))
						remove(x, now);
	}

	private void touch(Org.Rec r) {
		Instant now = org.now();
		r.values.put("LastModifiedDate", now);
		r.values.put("SystemModstamp", now);
	}

	/** Creates (r null) or updates r with the field texts and the fields to null; the save result. */
	private Map<String, Object> save(Org.Obj o, Org.Rec r, Map<String, String> texts, Set<String> nulls) {
		String can = r == null ? "createable" : "updateable";
		Map<String, Object> v = new LinkedHashMap<>();
		Map<String, String> all = new LinkedHashMap<>(texts);
		for (String n : nulls)
			all.put(n, null);
		for (Map.Entry<String, String> x : all.entrySet()) {
			String n = x.getKey(), text = x.getValue();
			Org.Fld f = o.field(n);
			if (f == null)
				return error("INVALID_FIELD", "No such column '" + n + "' on entity '" + o.name + "'", n);
			if (!f.is(can, true))
				return error("INVALID_FIELD_FOR_INSERT_UPDATE", "Unable to create/update fields: " + f.name, f.name);
			try {
				v.put(f.name, Org.parse(f, text));
			} catch (RuntimeException e) {
				return error("INVALID_TYPE_ON_FIELD_IN_RECORD", f.name + ": value not of required type: " + text, f.name);
			}
			if (text != null && v.get(f.name) == null)
				return error("MALFORMED_ID", f.name + ": id value of incorrect type: " + text, f.name);
		}
		for (Org.Fld f : o.fields.values())
			if (!f.is("nillable", true) && f.is(can, true) && !f.type.equals("boolean") && !f.is("defaultedOnCreate", false)
					&& v.get(f.name) == null && (r == null || v.containsKey(f.name)))
				return error("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + f.name + "]", f.name);
		if (r == null)
			return map("success", true, "id", org.insert(o, v, null, org.now()).id());
		r.values.putAll(v);
		touch(r);
		Org.compute(r);
		return map("success", true, "id", r.id());
	}

	/** A failed record's result: one error with its status code, message and fields. */
	private static Map<String, Object> error(String code, String message, String... fields) {
		return map("success", false, "errors", List.of(map("statusCode", code, "message", message, "fields", List.of(fields))));
	}

	// ---- replication (getUpdated, getDeleted) and lead conversion

	Object getUpdated(Map<String, Object> a) {
		Org.Obj o = object((String) a.get("sObjectType"));
		Instant[] range = range(a);
		List<Object> ids = new ArrayList<>();
		for (Org.Rec r : org.records.values())
			if (r.obj == o && r.deletedDate == null && within((Instant) r.values.get("SystemModstamp"), range))
				ids.add(r.id());
		return map("ids", ids, "latestDateCovered", range[1]);
	}

	Object getDeleted(Map<String, Object> a) {
		Org.Obj o = object((String) a.get("sObjectType"));
		Instant[] range = range(a);
		List<Object> l = new ArrayList<>();
		for (Org.Rec r : org.records.values())
			if (r.obj == o && r.deletedDate != null && within(r.deletedDate, range))
				l.add(map("id", r.id(), "deletedDate", r.deletedDate));
		// earliestDateAvailable is always the epoch here, because deleted records are kept
		// forever; Salesforce reports the earliest date for which it still holds deletion data.
		return map("deletedRecords", l, "earliestDateAvailable", Instant.EPOCH, "latestDateCovered", range[1]);
	}

	/** The start and end dates of a replication call; the API ignores their seconds. */
	private static Instant[] range(Map<String, Object> a) {
		Instant[] range = new Instant[2];
		for (int i = 0; i < 2; i++)
			range[i] = ((XMLGregorianCalendar) a.get(i == 0 ? "startDate" : "endDate")).toGregorianCalendar().toInstant()
					.truncatedTo(java.time.temporal.ChronoUnit.MINUTES);
		if (!range[0].isBefore(range[1]))
			throw new Soql.Fault("UnexpectedErrorFault", "INVALID_REPLICATION_DATE", "startDate must chronologically precede endDate");
		return range;
	}

	private static boolean within(Instant t, Instant[] range) {
		return t != null && !t.isBefore(range[0]) && !t.isAfter(range[1]);
	}

	Object convertLead(Map<String, Object> a) {
		List<Object> l = new ArrayList<>();
		for (Object c : (List<?>) a.get("leadConverts"))
			l.add(convertLead(c));
		return l;
	}

	/** Converts one lead: uses or creates its account and contact, creates an opportunity unless told not to, marks the lead converted. */
	private Map<String, Object> convertLead(Object c) {
		String[] keys = { "leadId", "accountId", "contactId" }, types = { "Lead", "Account", "Contact" };
		Org.Rec[] recs = new Org.Rec[3];
		for (int i = 0; i < 3; i++) {
			String id = (String) get(c, keys[i]);
			Org.Rec r = id == null || Org.to18(id) == null ? null : org.records.get(Org.to18(id));
			if ((id != null || i == 0) && (r == null || r.deletedDate != null || !r.obj.name.equals(types[i])))
				return error("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id: " + id, keys[i]);
			recs[i] = r;
		}
		Org.Rec lead = recs[0];
		String status = (String) get(c, "convertedStatus");
		boolean known = false;
		for (String[] v : lead.obj.field("Status").picklist)
			known |= v[0].equals(status);
		if (Boolean.TRUE.equals(lead.values.get("IsConverted")))
			return error("INVALID_OPERATION", "the lead is already converted", "leadId");
		if (!known)
			return error("INVALID_STATUS", "invalid converted status: " + status, "convertedStatus");
		if (recs[2] != null && recs[1] == null)
			return error("REQUIRED_FIELD_MISSING", "accountId is required with contactId", "accountId");
		Instant now = org.now();
		java.time.LocalDate today = java.time.LocalDate.now(ZoneOffset.UTC);
		Map<String, Object> v = new HashMap<>(lead.values);
		if (recs[1] == null)
			recs[1] = org.insert(org.object("Account"), map("Name", v.get("Company"), "Industry", v.get("Industry"), "Phone", v.get("Phone"),
					"NumberOfEmployees", v.get("NumberOfEmployees"), "AnnualRevenue", v.get("AnnualRevenue")), null, now);
		if (recs[2] == null)
			recs[2] = org.insert(org.object("Contact"), map("AccountId", recs[1].id(), "FirstName", v.get("FirstName"), "LastName",
					v.get("LastName"), "Title", v.get("Title"), "Email", v.get("Email"), "Phone", v.get("Phone")), null, now);
		Org.Rec opportunity = Boolean.TRUE.equals(get(c, "doNotCreateOpportunity")) ? null : org.insert(org.object("Opportunity"),
				map("AccountId", recs[1].id(), "Name", get(c, "opportunityName") != null ? get(c, "opportunityName") : v.get("Company") + "-",
						"StageName", org.object("Opportunity").field("StageName").picklist.get(0)[0], "CloseDate", today), null, now);
		lead.values.putAll(map("IsConverted", true, "Status", status, "ConvertedDate", today, "ConvertedAccountId", recs[1].id(),
				"ConvertedContactId", recs[2].id(), "ConvertedOpportunityId", opportunity == null ? null : opportunity.id()));
		touch(lead);
		return map("success", true, "leadId", lead.id(), "accountId", recs[1].id(), "contactId", recs[2].id(), "opportunityId",
				opportunity == null ? null : opportunity.id());
	}

	// ---- describe and records as the partner API writes them

	private Org.Obj object(String name) {
		Org.Obj o = name == null ? null : org.object(name);
		if (o == null)
			throw new Soql.Fault("InvalidSObjectFault", "INVALID_TYPE", "sObject type '" + name + "' is not supported.");
		return o;
	}

	/** The describe properties of an object (with fields and child relationships when full), as bean maps. */
	private Map<String, Object> describe(Org.Obj o, boolean full) {
		Map<String, Object> m = new LinkedHashMap<>(o.props);
		for (String p : "createable updateable deletable queryable retrieveable searchable undeletable replicateable layoutable triggerable mergeable".split(" "))
			m.putIfAbsent(p, true);
		m.putIfAbsent("custom", o.name.endsWith("__c"));
		if (!full)
			return m;
		List<Object> fields = new ArrayList<>();
		for (Org.Fld f : o.fields.values()) {
			Map<String, Object> d = new LinkedHashMap<>(f.props);
			d.remove("concat");
			d.putIfAbsent("calculated", f.props.containsKey("concat"));
			d.putIfAbsent("label", f.name);
			d.put("soapType", f.isId() ? "tns:ID" : f.type.equals("boolean") ? "xsd:boolean" : f.type.equals("int") ? "xsd:int"
					: f.isNumber() ? "xsd:double" : f.type.equals("date") ? "xsd:date" : f.type.equals("datetime") ? "xsd:dateTime" : "xsd:string");
			int length = Integer.parseInt(f.props.getOrDefault("length", "0"));
			d.put("byteLength", length * 3);
			boolean longText = f.type.equals("textarea") && length > 255;
			for (String p : "nillable createable updateable aggregatable".split(" "))
				d.putIfAbsent(p, true);
			d.putIfAbsent("filterable", !longText);
			d.putIfAbsent("sortable", !longText);
			d.putIfAbsent("groupable", !longText && !f.isNumber() || f.type.equals("int"));
			d.putIfAbsent("idLookup", f.is("externalId", false));
			d.putIfAbsent("custom", f.name.endsWith("__c"));
			d.putIfAbsent("permissionable", f.name.endsWith("__c") && f.is("nillable", true));
			List<Object> values = new ArrayList<>();
			for (String[] v : f.picklist)
				values.add(map("value", v[0], "label", v[1], "active", true, "defaultValue", "true".equals(v[2])));
			d.put("picklistValues", values);
			fields.add(d);
		}
		List<Object> children = new ArrayList<>();
		for (Map<String, String> c : o.children)
			children.add(map("childSObject", org.object(c.get("object")).name, "field", c.get("field"), "relationshipName", c.get("name"),
					"cascadeDelete", "true".equals(c.get("cascadeDelete")), "deprecatedAndHidden", false, "restrictedDelete", false));
		m.put("fields", fields);
		m.put("childRelationships", children);
		return m;
	}

	/** A top-level record (sObject bean map): type, Id when selected (else nil), the selected fields. */
	private Map<String, Object> record(Document d, Soql.Node n, Org.Rec r, boolean all) {
		List<Element> any = fields(d, n, r, all);
		if (!n.selects("Id") && !nillable("sobject.SObject", "Id"))
			any.add(0, element(d, SNS, "Id", null)); // what a nillable Id writes
		return map("type", r.obj.name, "Id", n.selects("Id") ? r.id() : null, "any", any);
	}

	/** Whether the generated bean writes xsi:nil for a null property (its WSDL element is nillable and required). */
	private static boolean nillable(String bean, String property) {
		try {
			XmlElement x = field(Class.forName("com.sforce.soap.partner." + bean), property).getAnnotation(XmlElement.class);
			return x != null && x.nillable();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A record's selected fields as sObject field elements: values, parent sObjects, child QueryResults. */
	private List<Element> fields(Document d, Soql.Node n, Org.Rec r, boolean all) {
		List<Element> l = new ArrayList<>();
		for (Object i : n.items) {
			if (i instanceof Org.Fld) {
				l.add(element(d, SNS, ((Org.Fld) i).name, Org.format(r.get((Org.Fld) i))));
			} else if (i instanceof Soql.Node) {
				Soql.Node c = (Soql.Node) i;
				Object id = r.get(c.ref);
				Org.Rec p = id == null ? null : org.records.get(id);
				Element e = element(d, SNS, c.ref.props.get("relationshipName"), null);
				if (p != null)
					sobject(e, p, c, all);
				l.add(e);
			} else {
				Soql.Query q = (Soql.Query) i;
				List<Org.Rec> rows = Soql.rows(org, q, r, all);
				Element e = element(d, SNS, q.relationship, null);
				if (!rows.isEmpty()) {
					e.removeAttributeNS(XSI, "nil");
					e.setAttributeNS(XSI, "xsi:type", "QueryResult");
					e.appendChild(element(d, NS, "done", "true"));
					e.appendChild(element(d, NS, "queryLocator", null));
					for (Org.Rec c : rows)
						e.appendChild(sobject(element(d, NS, "records", null), c, q.select, all));
					e.appendChild(element(d, NS, "size", String.valueOf(rows.size())));
				}
				l.add(e);
			}
		}
		return l;
	}

	/** Fills e (a nil element) as a nested sObject: type, Id, the selected fields. */
	private Element sobject(Element e, Org.Rec r, Soql.Node n, boolean all) {
		Document d = e.getOwnerDocument();
		e.removeAttributeNS(XSI, "nil");
		e.setAttributeNS(XMLNS, "xmlns:sf", SNS);
		e.setAttributeNS(XSI, "xsi:type", "sf:sObject");
		e.appendChild(element(d, SNS, "type", r.obj.name));
		e.appendChild(element(d, SNS, "Id", n.selects("Id") ? r.id() : null));
		for (Element f : fields(d, n, r, all))
			e.appendChild(f);
		return e;
	}

	/** An element with text, or xsi:nil when text is null. */
	private static Element element(Document d, String ns, String name, String text) {
		Element e = d.createElementNS(ns, (ns.equals(SNS) ? "sf:" : "") + name);
		if (text == null)
			e.setAttributeNS(XSI, "xsi:nil", "true");
		else
			e.setTextContent(text);
		return e;
	}

	private static Document document() {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the version of the call's address, and maps to the generated beans

	/** The API version from the address of the call (…/services/Soap/u/&lt;version&gt;…), else 22.0. */
	private static String version() {
		Message m = PhaseInterceptorChain.getCurrentMessage();
		Object uri = m == null ? null : m.get(Message.REQUEST_URI);
		String s = uri == null ? "" : uri.toString().replaceFirst(".*/services/Soap/u/?", "");
		return s.matches("\\d+\\.\\d.*") ? s.replaceFirst("/.*", "") : "22.0";
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** The value of a bean's property (JAXB field), or null. */
	static Object get(Object bean, String name) {
		Field f = bean == null ? null : field(bean.getClass(), name);
		try {
			return f == null ? null : f.get(bean);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(Class<?> c, String name) {
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().replace("_", "").equalsIgnoreCase(name)) {
					f.setAccessible(true);
					return f;
				}
		return null;
	}

	/**
	 * Converts a value to the given type: maps to generated beans (entries set on the fields of the same name; names the
	 * WSDL does not have are skipped), lists element by element, text to numbers, booleans and enums, Instant to
	 * XMLGregorianCalendar.
	 */
	@SuppressWarnings("unchecked")
	static Object convert(Type type, Object v) throws Exception {
		Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		if (v == null || c == void.class)
			return null;
		if (List.class.isAssignableFrom(c)) {
			Type e = ((ParameterizedType) type).getActualTypeArguments()[0];
			List<Object> l = new ArrayList<>();
			for (Object x : v instanceof List ? (List<Object>) v : List.of(v))
				l.add(e == Object.class ? x : convert(e, x));
			return l;
		}
		if (v instanceof Map) {
			Object bean = c.getDeclaredConstructor().newInstance();
			for (Map.Entry<String, Object> x : ((Map<String, Object>) v).entrySet()) {
				Field f = field(c, x.getKey());
				if (f != null && x.getValue() != null)
					f.set(bean, convert(f.getGenericType(), x.getValue()));
			}
			return bean;
		}
		if (c.isEnum())
			return c.getMethod("fromValue", String.class).invoke(null, v.toString());
		if (c == XMLGregorianCalendar.class)
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(GregorianCalendar.from(ZonedDateTime.ofInstant((Instant) v, ZoneOffset.UTC)));
		if (c == boolean.class || c == Boolean.class)
			return Boolean.valueOf(v.toString());
		if (c == int.class || c == Integer.class)
			return Integer.valueOf(v.toString());
		if (c == String.class)
			return v.toString();
		return v;
	}
}
