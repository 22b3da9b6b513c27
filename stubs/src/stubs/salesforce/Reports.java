/*
 * Stand-in for the Salesforce service used by the tests and the driver shell: part of the stand-in
 * server (SalesforceStub). It serves the report pages: the report list (servlet/servlet.ReportList),
 * each report's parameter page (/<report id>, GET or POST) and its CSV export (/<report id>?export=1...),
 * computing the rows from the org's records and the parameter values. The reports are the <report>
 * elements of the data file: their SOQL gives the columns (field labels) and rows; each <parameter>
 * is a choice of <option>s that adds the condition "field = chosen option value".
 */
package stubs.salesforce;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

final class Reports implements SalesforceStub.Page {
	private final SalesforceStub stub;

	Reports(SalesforceStub stub) {
		this.stub = stub;
	}

	@Override
	public void serve(HttpServletRequest rq, HttpServletResponse rs) throws Exception {
		String path = rq.getRequestURI(), line = rq.getMethod() + " " + path + (rq.getQueryString() == null ? "" : "?" + rq.getQueryString());
		String sid = rq.getHeader("X-SFDC-Session");
		for (Cookie c : rq.getCookies() == null ? new Cookie[0] : rq.getCookies())
			if (c.getName().equals("sid"))
				sid = c.getValue();
		rs.setCharacterEncoding("UTF-8");
		if (!stub.validSession(sid)) { // as the site does: a page that sends the browser to the login page
			SalesforceStub.log(line + " -> login page");
			page(rs, "Login", "<script>window.location.href='https://login.salesforce.com/?startURL=" + esc(path) + "';</script>"
					+ "<a href=\"https://login.salesforce.com/\">Log in to Salesforce</a>");
			return;
		}
		if (path.equals("/servlet/servlet.ReportList")) {
			StringBuilder b = new StringBuilder("<h1>Reports</h1><ul>");
			for (Map.Entry<String, Element> e : stub.org.reports.entrySet())
				b.append("<li><a class=\"report").append(params(e.getValue()).isEmpty() ? "" : " parameters").append("\" href=\"/")
						.append(e.getKey(), 0, 15).append("\">").append(esc(e.getValue().getAttribute("name"))).append("</a> (")
						.append(esc(e.getValue().getAttribute("folder"))).append(")</li>");
			SalesforceStub.log(line);
			page(rs, "Reports", b + "</ul><a href=\"/home/home.jsp\">Home</a>");
			return;
		}
		String id = Org.to18(path.substring(1));
		Element report = id == null ? null : stub.org.reports.get(id);
		if (report == null) {
			SalesforceStub.log(line + " -> 404");
			rs.sendError(404);
			return;
		}
		String token = Integer.toHexString((sid + id).hashCode()), name = report.getAttribute("name");
		if (rq.getParameter("export") == null) { // the parameter page: hidden token, one select per parameter
			StringBuilder b = new StringBuilder("<h1>" + esc(name) + "</h1><form method=\"post\" action=\"/" + id.substring(0, 15)
					+ "\"><input type=\"hidden\" name=\"_CONFIRMATIONTOKEN\" value=\"" + token + "\"/>");
			for (Element p : params(report)) {
				String chosen = value(rq, p);
				b.append("<select name=\"").append(esc(p.getAttribute("name"))).append("\" title=\"").append(esc(p.getAttribute("label")))
						.append("\">");
				for (Element o : Org.kids(p))
					b.append("<option value=\"").append(esc(o.getAttribute("value"))).append(o.getAttribute("value").equals(chosen) ? "\" selected>" : "\">")
							.append(esc(o.getAttribute("label"))).append("</option>");
				b.append("</select>");
			}
			SalesforceStub.log(line);
			page(rs, name, b + "<input type=\"submit\" value=\"Run Report\"/></form>");
			return;
		}
		if (rq.getMethod().equals("POST") && !token.equals(rq.getParameter("_CONFIRMATIONTOKEN"))) {
			SalesforceStub.log(line + " -> error page (no confirmation token)");
			page(rs, "Error", "Your request could not be completed: the page has expired.");
			return;
		}
		Soql.Query q = Soql.parse(stub.org, report.getAttribute("soql"));
		List<String> labels = new ArrayList<>();
		List<List<Org.Fld>> columns = new ArrayList<>();
		columns(q.select, new ArrayList<>(), labels, columns);
		StringBuilder b = new StringBuilder();
		row(b, labels);
		rows: for (Org.Rec r : Soql.rows(stub.org, q, null, false)) {
			for (Element p : params(report))
				if (!value(rq, p).equals(Org.format(r.values.get(q.obj.field(p.getAttribute("field")).name))))
					continue rows;
			List<String> values = new ArrayList<>();
			for (List<Org.Fld> c : columns)
				values.add(Org.format(Soql.value(stub.org, r, c)));
			row(b, values);
		}
		SalesforceStub.log(line);
		rs.setContentType("text/csv; charset=UTF-8");
		rs.getWriter().write(b + "\n\"" + name + "\"\n\"" + stub.org.orgProps.get("name") + "\"\n"); // the footer after an empty line
	}

	private static List<Element> params(Element report) {
		return Org.kids(report);
	}

	/** The value of a parameter in the request, else its default. */
	private static String value(HttpServletRequest rq, Element p) {
		String v = rq.getParameter(p.getAttribute("name"));
		return v == null ? p.getAttribute("default") : v;
	}

	/** The report's columns: each selected field (parents followed) with its label as the column name. */
	private static void columns(Soql.Node n, List<Org.Fld> path, List<String> labels, List<List<Org.Fld>> columns) {
		for (Object i : n.items) {
			List<Org.Fld> p = new ArrayList<>(path);
			if (i instanceof Org.Fld) {
				p.add((Org.Fld) i);
				labels.add(((Org.Fld) i).props.get("label"));
				columns.add(p);
			} else if (i instanceof Soql.Node) {
				p.add(((Soql.Node) i).ref);
				columns((Soql.Node) i, p, labels, columns);
			}
		}
	}

	private static void row(StringBuilder b, List<String> values) {
		for (int i = 0; i < values.size(); i++)
			b.append(i > 0 ? "," : "").append('"').append(values.get(i) == null ? "" : values.get(i).replace("\"", "\"\"")).append('"');
		b.append('\n');
	}

	private static void page(HttpServletResponse rs, String title, String body) throws Exception {
		rs.setContentType("text/html; charset=UTF-8");
		rs.getWriter().write("<html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
