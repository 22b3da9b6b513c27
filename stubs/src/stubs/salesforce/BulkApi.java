/*
 * Part of the Salesforce stand-in (SalesforceStub): the Bulk API under /services/async/<version>/job...
 * Jobs are created and closed by jobInfo documents; each CSV batch is processed when it arrives, row by
 * row through the stand-in's partner DML (create, update, upsert, delete), and its results are served
 * as CSV (Id, Success, Created, Error), one line per row in order.
 */
package stubs.salesforce;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sforce.soap.partner.sobject.SObject;

/** The Bulk API page: jobs, batches and batch results by id. */
public final class BulkApi implements SalesforceStub.Page {
	static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";

	/** Set by tests only: batch results are answered with an HTML page instead of CSV. */
	public static volatile boolean notCsv;

	private final SalesforceStub stub;
	private final Map<String, Map<String, String>> jobs = new HashMap<>(), batches = new HashMap<>();
	private final Map<String, String> results = new HashMap<>(); // batch id -> results CSV

	BulkApi(SalesforceStub stub) {
		this.stub = stub;
	}

	@Override
	public void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String path = request.getRequestURI(), what;
		boolean post = request.getMethod().equals("POST");
		String[] p = path.split("/"); // "", services, async, version, job, jobId, batch, batchId, result
		byte[] body = request.getInputStream().readAllBytes();
		Map<String, String> job = p.length > 5 ? jobs.get(p[5]) : null, batch = p.length > 7 ? batches.get(p[7]) : null;
		String error = !stub.validSession(request.getHeader("X-SFDC-Session")) ? "InvalidSessionId:Invalid session id"
				: p.length < 5 || !p[4].equals("job") || p.length > 5 && job == null || p.length < 7 && !post ? "InvalidJob:Invalid job id"
				: p.length > 7 && (batch == null || !batch.get("jobId").equals(job.get("id"))) ? "InvalidBatch:Invalid batch id"
				: p.length == 7 && !"Open".equals(job.get("state")) ? "InvalidJobState:Job not open" : null;
		if (p.length == 5) {
			Map<String, String> in = error == null ? read(body) : Map.of();
			Org.Obj o = stub.org.object(String.valueOf(in.get("object")));
			what = "createJob " + in.get("operation") + " " + in.get("object");
			// Only these four operations are accepted here, unlike the Bulk API, which also offers
			// hardDelete, query and queryAll jobs.
			if (error == null && (o == null || !List.of("insert", "update", "upsert", "delete").contains(in.get("operation"))))
				error = "InvalidJob:Unable to find object or operation: " + in.get("object") + " " + in.get("operation");
			else if (error == null) {
				job = info("id", stub.org.newId("750"), "operation", in.get("operation"), "object", o.name, "createdById", stub.org.user.get("id"),
						"createdDate", Org.format(stub.org.now()), "state", "Open", "externalIdFieldName", in.get("externalIdFieldName"),
						"concurrencyMode", in.getOrDefault("concurrencyMode", "Parallel"), "contentType", in.getOrDefault("contentType", "CSV"));
				jobs.put(job.get("id"), job);
				what += " -> " + job.get("id");
			}
		} else if (p.length == 6) {
			what = "closeJob";
			if (error == null)
				job.put("state", read(body).get("state"));
		} else if (p.length == 7) {
			what = "addBatch";
			if (error == null) {
				batch = info("id", stub.org.newId("751"), "jobId", job.get("id"), "state", "Queued", "createdDate", Org.format(stub.org.now()),
						"numberRecordsProcessed", "0", "numberRecordsFailed", "0");
				// The batch is processed within this request and stored already Completed or
				// Failed, while the addBatch reply shows the Queued copy; the Bulk API instead
				// queues a batch and processes it asynchronously, so its state changes later.
				Map<String, String> done = new LinkedHashMap<>(batch);
				batches.put(batch.get("id"), done);
				what += " " + process(job, done, new String(body, StandardCharsets.UTF_8)) + " records -> " + batch.get("id");
			}
		} else
			what = p.length == 8 ? "batchInfo" : "batchResult";
		String answer = error != null ? xml("error", info("exceptionCode", error.substring(0, error.indexOf(':')), "exceptionMessage",
				error.substring(error.indexOf(':') + 1))) : p.length == 9 && notCsv ? "<html><body>Service unavailable</body></html>"
				: p.length == 9 ? results.get(batch.get("id")) : p.length > 6 ? xml("batchInfo", batch) : xml("jobInfo", job);
		SalesforceStub.log("bulk " + what + " " + path + (error != null ? " -> " + error : ""));
		response.setStatus(error != null ? 400 : post && p.length != 6 ? 201 : 200);
		response.setContentType((error == null && p.length == 9 ? notCsv ? "text/html" : "text/csv" : "application/xml") + "; charset=UTF-8");
		response.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the rows of a CSV batch through the partner DML and keeps the results CSV; the batch is then Completed (or Failed). */
	private int process(Map<String, String> job, Map<String, String> batch, String csv) throws Exception {
		// Every batch body is parsed as CSV whatever the job's contentType says, unlike the Bulk
		// API, which also accepts XML and JSON batches.
		List<List<String>> rows = csv(csv);
		List<String> head = rows.remove(0);
		String op = job.get("operation");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		List<Object> records = new ArrayList<>();
		for (List<String> row : rows) {
			SObject s = new SObject();
			s.setType(job.get("object"));
			List<String> nulls = s.getFieldsToNull(); // the lists exist once asked for
			List<Object> fields = s.getAny();
			for (int c = 0; c < head.size() && c < row.size(); c++) {
				String v = row.get(c);
				if (head.get(c).equalsIgnoreCase("Id"))
					s.setId(v.isEmpty() ? null : v);
				else if (v.equals("#N/A"))
					nulls.add(head.get(c));
				else if (!v.isEmpty()) {
					Element e = doc.createElementNS(SalesforceStub.SNS, head.get(c));
					e.setTextContent(v);
					fields.add(e);
				}
			}
			records.add(op.equals("delete") ? s.getId() : s);
		}
		List<?> answers;
		try {
			Map<String, Object> a = SalesforceStub.map("sObjects", records, "ids", records, "externalIDFieldName", job.get("externalIdFieldName"));
			answers = (List<?>) (op.equals("insert") ? stub.create(a) : op.equals("update") ? stub.update(a)
					: op.equals("upsert") ? stub.upsert(a) : stub.delete(a));
		} catch (Soql.Fault f) {
			batch.putAll(info("state", "Failed", "stateMessage", f.code + " : " + f.getMessage()));
			return rows.size();
		}
		StringBuilder out = new StringBuilder("\"Id\",\"Success\",\"Created\",\"Error\"\n");
		int failed = 0;
		for (Object x : answers) {
			Map<?, ?> m = (Map<?, ?>) x;
			boolean ok = Boolean.TRUE.equals(m.get("success"));
			Map<?, ?> e = ok ? null : (Map<?, ?>) ((List<?>) m.get("errors")).get(0);
			failed += ok ? 0 : 1;
			out.append('"').append(ok ? m.get("id") : "").append("\",\"").append(ok).append("\",\"")
					.append(ok && (op.equals("insert") || Boolean.TRUE.equals(m.get("created")))).append("\",\"")
					.append(ok ? "" : (e.get("statusCode") + ":" + e.get("message") + ":" + String.join(",", (List<String>) e.get("fields")) + " --")
							.replace("\"", "\"\""))
					.append("\"\n");
		}
		results.put(batch.get("id"), out.toString());
		batch.putAll(info("state", "Completed", "numberRecordsProcessed", "" + rows.size(), "numberRecordsFailed", "" + failed));
		return rows.size();
	}

	/** The rows of a CSV text: quoted values may hold commas, line breaks and doubled quotes. */
	static List<List<String>> csv(String s) {
		List<List<String>> rows = new ArrayList<>();
		List<String> row = new ArrayList<>();
		StringBuilder b = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (quoted && c == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"')
				b.append(s.charAt(i++));
			else if (c == '"')
				quoted = !quoted;
			else if (!quoted && (c == ',' || c == '\n')) {
				row.add(b.toString());
				b.setLength(0);
				if (c == '\n') {
					rows.add(row);
					row = new ArrayList<>();
				}
			} else if (quoted || c != '\r')
				b.append(c);
		}
		if (b.length() > 0 || !row.isEmpty()) {
			row.add(b.toString());
			rows.add(row);
		}
		return rows;
	}

	/** The child elements of a posted document (jobInfo) by local name. */
	private static Map<String, String> read(byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Map<String, String> m = new HashMap<>();
		for (Element e : Org.kids(f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body)).getDocumentElement()))
			m.put(e.getLocalName(), e.getTextContent());
		return m;
	}

	private static Map<String, String> info(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				m.put(kv[i], kv[i + 1]);
		return m;
	}

	private static String xml(String root, Map<String, String> m) {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " xmlns=\"" + NS + "\">\n");
		m.forEach((k, v) -> b.append(" <").append(k).append('>').append(v.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(k).append(">\n"));
		return b.append("</").append(root).append(">\n").toString();
	}
}
