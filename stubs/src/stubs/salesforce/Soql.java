/*
 * Stand-in for the Salesforce service used by the tests and the driver shell: the SOQL engine of
 * the stand-in server. It parses a query against the org's objects and evaluates it on the records.
 */
package stubs.salesforce;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * SOQL: {@code SELECT items FROM object [alias] [WHERE cond] [ORDER BY path [ASC|DESC] [NULLS FIRST|LAST], ...]
 * [LIMIT n] [OFFSET n]}; items are field paths (parent relationships, several levels), child subqueries and
 * count(). Names are case-insensitive. Errors are {@link Fault}s with the partner API's fault and code.
 */
final class Soql {
	/** A fault as the partner API reports it: fault kind (the WSDL fault message name), exception code, text. */
	static final class Fault extends RuntimeException {
		final String kind, code;
		int row = -1, column = -1;

		Fault(String kind, String code, String message) {
			super(message);
			this.kind = kind;
			this.code = code;
		}
	}

	/** A level of the select list: an object's fields in order, its parent relationships and child subqueries. */
	static final class Node {
		final List<Object> items = new ArrayList<>(); // Org.Fld | Node (parent, with ref set) | Query (child)
		Org.Fld ref; // the reference field leading to this level, null at the top

		Node(Org.Fld ref) {
			this.ref = ref;
		}

		boolean selects(String field) {
			return items.stream().anyMatch(i -> i instanceof Org.Fld && ((Org.Fld) i).name.equals(field));
		}
	}

	/** A parsed query. */
	static final class Query {
		Org.Obj obj;
		Node select;
		String alias, relationship; // relationship: the child relationship name of a subquery
		Org.Fld childField; // of a subquery: the field of the child that points to the parent
		boolean count;
		Predicate<Org.Rec> where = r -> true;
		Comparator<Org.Rec> order;
		int limit = -1, offset;
	}

	private static final Pattern TOKEN = Pattern.compile("\\s+|'(?:[^'\\\\]|\\\\.)*'"
			+ "|\\d{4}-\\d{2}-\\d{2}(?:T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:?\\d{2}))?(?![\\w.])"
			+ "|[+-]?\\d+(?:\\.\\d+)?(?![\\w.])|[A-Za-z_][\\w.]*|!=|<>|<=|>=|[(),=<>]");
	private static final Set<String> CLAUSES = Set.of("WHERE", "ORDER", "LIMIT", "OFFSET", "GROUP", "HAVING", "WITH", "FOR", "UPDATE");

	private final Org org;
	private final String text;
	private final List<String> toks = new ArrayList<>();
	private final List<Integer> pos = new ArrayList<>();
	private int p;

	private Soql(Org org, String text) {
		this.org = org;
		this.text = text;
		Matcher m = TOKEN.matcher(text);
		int at = 0;
		while (at < text.length()) {
			if (!m.region(at, text.length()).lookingAt())
				throw fault(at, "MalformedQueryFault", "MALFORMED_QUERY", "unexpected token: " + text.substring(at).split("\\s")[0]);
			if (!m.group().isBlank()) {
				toks.add(m.group());
				pos.add(at);
			}
			at = m.end();
		}
		pos.add(text.length());
	}

	/** Parses a query (faults for syntax errors, unknown objects and fields). */
	static Query parse(Org org, String soql) {
		Soql s = new Soql(org, soql);
		Query q = s.query(null);
		if (s.p < s.toks.size())
			throw s.fault("MalformedQueryFault", "MALFORMED_QUERY", "unexpected token: " + s.toks.get(s.p));
		return q;
	}

	// ---- parsing

	private Query query(Org.Obj parent) {
		expect("SELECT");
		Query q = new Query();
		int depth = 0, i = p;
		for (; i < toks.size() && !(depth == 0 && toks.get(i).equalsIgnoreCase("FROM")); i++)
			depth += toks.get(i).equals("(") ? 1 : toks.get(i).equals(")") ? -1 : 0;
		if (i + 1 >= toks.size())
			throw fault(pos.get(i), "MalformedQueryFault", "MALFORMED_QUERY", "missing FROM or object name");
		String from = toks.get(i + 1);
		if (parent == null) {
			q.obj = org.object(from);
			if (q.obj == null)
				throw fault(pos.get(i + 1), "InvalidSObjectFault", "INVALID_TYPE", "sObject type '" + from + "' is not supported.");
		} else {
			Map<String, String> c = parent.child(from);
			if (c == null)
				throw fault(pos.get(i + 1), "InvalidSObjectFault", "INVALID_TYPE",
						"Didn't understand relationship '" + from + "' in FROM part of query call.");
			q.relationship = c.get("name");
			q.obj = org.object(c.get("object"));
			q.childField = q.obj.field(c.get("field"));
		}
		if (i + 2 < toks.size() && toks.get(i + 2).matches("[A-Za-z_]\\w*") && !CLAUSES.contains(toks.get(i + 2).toUpperCase()))
			q.alias = toks.get(i + 2);
		q.select = new Node(null);
		do {
			if (accept("(")) {
				int at = p;
				Query sub = query(q.obj);
				expect(")");
				if (q.select.items.stream().anyMatch(o -> o instanceof Query && ((Query) o).relationship.equals(sub.relationship)))
					throw fault(at, "MalformedQueryFault", "MALFORMED_QUERY", "duplicate field selected: " + sub.relationship);
				q.select.items.add(sub);
			} else if (peek("count") && p + 1 < toks.size() && toks.get(p + 1).equals("(")) {
				p += 2;
				expect(")");
				q.count = true;
			} else {
				int at = pos.get(p);
				List<Org.Fld> path = path(q);
				Node n = q.select;
				for (Org.Fld r : path.subList(0, path.size() - 1)) {
					Node next = null;
					for (Object o : n.items)
						if (o instanceof Node && ((Node) o).ref == r)
							next = (Node) o;
					if (next == null)
						n.items.add(next = new Node(r));
					n = next;
				}
				Org.Fld f = path.get(path.size() - 1);
				if (n.items.contains(f))
					throw fault(at, "MalformedQueryFault", "MALFORMED_QUERY", "duplicate field selected: " + f.name);
				n.items.add(f);
			}
		} while (accept(","));
		if (q.count && !q.select.items.isEmpty())
			throw fault("MalformedQueryFault", "MALFORMED_QUERY", "count() cannot be used with other fields");
		expect("FROM");
		p += q.alias == null ? 1 : 2;
		if (accept("WHERE"))
			q.where = or(q);
		if (accept("ORDER")) {
			expect("BY");
			do {
				List<Org.Fld> path = path(q);
				boolean desc = accept("DESC");
				if (!desc)
					accept("ASC");
				boolean nullsLast = desc;
				if (accept("NULLS"))
					nullsLast = accept("LAST") || !expect("FIRST");
				Comparator<Org.Rec> c = orderOf(path, desc, nullsLast);
				q.order = q.order == null ? c : q.order.thenComparing(c);
			} while (accept(","));
		}
		if (accept("LIMIT"))
			q.limit = integer();
		if (accept("OFFSET"))
			q.offset = integer();
		return q;
	}

	private Comparator<Org.Rec> orderOf(List<Org.Fld> path, boolean desc, boolean nullsLast) {
		return (a, b) -> {
			Object x = value(org, a, path), y = value(org, b, path);
			if (x == null || y == null)
				return x == y ? 0 : (x == null) == nullsLast ? 1 : -1;
			int c = compare(x, y);
			return desc ? -c : c;
		};
	}

	private int integer() {
		String t = next();
		if (!t.matches("\\d+"))
			throw fault(pos.get(p - 1), "MalformedQueryFault", "MALFORMED_QUERY", "unexpected token: " + t);
		return Integer.parseInt(t);
	}

	/** A field path: parent relationship fields, then the field; a leading alias or object name is dropped. */
	private List<Org.Fld> path(Query q) {
		int at = pos.get(p);
		String t = next();
		if (!t.matches("[A-Za-z_][\\w.]*") || t.endsWith("."))
			throw fault(at, "MalformedQueryFault", "MALFORMED_QUERY", "unexpected token: " + t);
		String[] parts = t.split("\\.");
		int i = 0;
		if (parts.length > 1 && (parts[0].equalsIgnoreCase(q.obj.name) || parts[0].equalsIgnoreCase(q.alias)
				|| parts[0].equalsIgnoreCase(q.relationship)))
			i = 1;
		List<Org.Fld> path = new ArrayList<>();
		Org.Obj o = q.obj;
		for (; i < parts.length - 1; i++) {
			Org.Fld r = o.relationship(parts[i]);
			if (r == null)
				throw fault(at, "InvalidFieldFault", "INVALID_FIELD", "Didn't understand relationship '" + parts[i]
						+ "' in field path. Please reference your WSDL or the describe call for the appropriate names.");
			path.add(r);
			o = org.object(r.props.get("referenceTo"));
		}
		Org.Fld f = o.field(parts[parts.length - 1]);
		if (f == null)
			throw fault(at, "InvalidFieldFault", "INVALID_FIELD", "No such column '" + parts[parts.length - 1] + "' on entity '" + o.name
					+ "'.");
		path.add(f);
		return path;
	}

	private Predicate<Org.Rec> or(Query q) {
		Predicate<Org.Rec> c = and(q);
		while (accept("OR"))
			c = c.or(and(q));
		return c;
	}

	private Predicate<Org.Rec> and(Query q) {
		Predicate<Org.Rec> c = not(q);
		while (accept("AND"))
			c = c.and(not(q));
		return c;
	}

	private Predicate<Org.Rec> not(Query q) {
		if (accept("NOT"))
			return not(q).negate();
		if (accept("(")) {
			Predicate<Org.Rec> c = or(q);
			expect(")");
			return c;
		}
		return comparison(q);
	}

	private Predicate<Org.Rec> comparison(Query q) {
		List<Org.Fld> path = path(q);
		Org.Fld f = path.get(path.size() - 1);
		int at = pos.get(p);
		String op = next().toUpperCase();
		boolean negate = op.equals("NOT");
		if (negate)
			op = next().toUpperCase();
		if (op.equals("IN")) {
			expect("(");
			Set<Object> set = new HashSet<>();
			if (peek("SELECT")) {
				Query sub = query(null);
				List<Object> items = sub.select.items;
				if (items.size() != 1 || !(items.get(0) instanceof Org.Fld) || sub.count)
					throw fault(at, "MalformedQueryFault", "MALFORMED_QUERY", "semi join sub-selects can only query one field");
				Org.Fld sf = (Org.Fld) items.get(0);
				if (!(sf.isId() && f.isId()))
					throw fault(at, "MalformedQueryFault", "MALFORMED_QUERY", "semi join sub-selects must select an ID field and filter on one");
				for (Org.Rec r : rows(org, sub, null, false))
					set.add(r.get(sf));
			} else
				do
					set.add(literal(f));
				while (accept(","));
			expect(")");
			Set<Object> values = set.stream().map(v -> key(f, v)).collect(Collectors.toSet());
			Predicate<Org.Rec> in = r -> values.contains(key(f, value(org, r, path)));
			return negate ? in.negate() : in;
		}
		if (negate)
			throw fault(at, "MalformedQueryFault", "MALFORMED_QUERY", "unexpected token: NOT");
		if (op.equals("LIKE")) {
			if (!f.isText())
				throw fault(at, "MalformedQueryFault", "INVALID_QUERY_FILTER_OPERATOR", "invalid operator on " + f.type + " field: LIKE");
			Object pat = literal(f);
			if (pat == null)
				return r -> false;
			StringBuilder re = new StringBuilder();
			String s = (String) pat;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				re.append(c == '\\' && i + 1 < s.length() ? Pattern.quote(String.valueOf(s.charAt(++i)))
						: c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
			}
			Pattern like = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
			return r -> {
				Object v = value(org, r, path);
				return v != null && like.matcher((String) v).matches();
			};
		}
		if (!Set.of("=", "!=", "<>", "<", ">", "<=", ">=").contains(op))
			throw fault(at, "MalformedQueryFault", "MALFORMED_QUERY", "unexpected token: " + op);
		Object lit = literal(f);
		String o = op;
		if (lit == null && !Set.of("=", "!=", "<>").contains(op))
			throw fault(at, "MalformedQueryFault", "INVALID_QUERY_FILTER_OPERATOR", "invalid operator for null: " + op);
		return r -> {
			Object v = value(org, r, path);
			if (v == null || lit == null)
				return o.equals("=") ? v == lit : (o.equals("!=") || o.equals("<>")) && v != lit;
			int c = compare(v, lit);
			switch (o) {
			case "=":
				return c == 0;
			case "<":
				return c < 0;
			case ">":
				return c > 0;
			case "<=":
				return c <= 0;
			case ">=":
				return c >= 0;
			default:
				return c != 0;
			}
		};
	}

	/** A literal for field f, typed as the field's values are (faults for values of the wrong kind). */
	private Object literal(Org.Fld f) {
		int at = pos.get(p);
		String t = next();
		String wrong = "value of filter criterion for field '" + f.name + "' must be of type " + f.type;
		if (t.equalsIgnoreCase("null"))
			return null;
		if (t.startsWith("'")) {
			if (!f.isText() && !f.isId())
				throw fault(at, "InvalidFieldFault", "INVALID_FIELD", wrong + " and should not be enclosed in quotes");
			String s = unescape(t.substring(1, t.length() - 1), f.type);
			if (!f.isId())
				return s;
			String id = Org.to18(s);
			if (id == null)
				throw fault(at, "MalformedQueryFault", "INVALID_QUERY_FILTER_OPERATOR", "invalid ID field: " + s);
			return id;
		}
		try {
			if (f.type.equals("boolean") && t.matches("(?i)true|false"))
				return Boolean.valueOf(t);
			if (f.isNumber() && t.matches("[+-]?\\d+(\\.\\d+)?"))
				return Double.valueOf(t);
			if (f.type.equals("date") && t.length() == 10 || f.type.equals("datetime") && t.length() > 10)
				return Org.parse(f, t);
		} catch (RuntimeException e) {
			// falls through to the fault below
		}
		if (t.matches("[()]|,"))
			throw fault(at, "MalformedQueryFault", "MALFORMED_QUERY", "unexpected token: " + t);
		throw fault(at, "InvalidFieldFault", "INVALID_FIELD", wrong);
	}

	/** The text of a quoted string: escapes \n \r \t \b \f \" \' \\ are decoded; \% \_ stay escaped for LIKE. */
	private static String unescape(String s, String type) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				int k = "nrtbf".indexOf(c);
				if (c == '%' || c == '_')
					b.append('\\');
				b.append(k >= 0 ? "\n\r\t\b\f".charAt(k) : c);
			} else
				b.append(c);
		}
		return b.toString();
	}

	// ---- evaluation

	/** The records a query selects: of a subquery those whose parent is {@code parent}; deleted ones only with {@code all}. */
	static List<Org.Rec> rows(Org org, Query q, Org.Rec parent, boolean all) {
		List<Org.Rec> l = new ArrayList<>();
		for (Org.Rec r : org.records.values())
			if (r.obj == q.obj && (all || r.deletedDate == null) && (parent == null || parent.id().equals(r.get(q.childField)))
					&& q.where.test(r))
				l.add(r);
		if (q.order != null)
			l.sort(q.order);
		int from = Math.min(q.offset, l.size());
		return l.subList(from, q.limit < 0 ? l.size() : Math.min(l.size(), from + q.limit));
	}

	/** The value at a field path (parents followed by reference), null when a parent is missing. */
	static Object value(Org org, Org.Rec r, List<Org.Fld> path) {
		for (Org.Fld f : path.subList(0, path.size() - 1)) {
			Object id = r.get(f);
			r = id == null ? null : org.records.get(id);
			if (r == null)
				return null;
		}
		return r.get(path.get(path.size() - 1));
	}

	/** The value as IN compares it: text in lower case, numbers as Double. */
	private static Object key(Org.Fld f, Object v) {
		return v instanceof String && f.isText() ? ((String) v).toLowerCase()
				: v instanceof Number ? ((Number) v).doubleValue() : v;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b) {
		if (a instanceof String && b instanceof String)
			return String.CASE_INSENSITIVE_ORDER.compare((String) a, (String) b);
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return ((Comparable) a).compareTo(b);
	}

	// ---- tokens

	private String next() {
		if (p >= toks.size())
			throw fault(text.length(), "MalformedQueryFault", "MALFORMED_QUERY", "unexpected end of query");
		return toks.get(p++);
	}

	private boolean peek(String t) {
		return p < toks.size() && toks.get(p).equalsIgnoreCase(t);
	}

	private boolean accept(String t) {
		if (!peek(t))
			return false;
		p++;
		return true;
	}

	private boolean expect(String t) {
		if (!accept(t))
			throw fault("MalformedQueryFault", "MALFORMED_QUERY", p < toks.size() ? "unexpected token: " + toks.get(p)
					: "unexpected end of query, expecting " + t);
		return true;
	}

	private Fault fault(String kind, String code, String message) {
		return fault(pos.get(Math.min(p, pos.size() - 1)), kind, code, message);
	}

	/** A fault at offset {@code at} of the query: its row and column (from 1) are set and named in the message. */
	private Fault fault(int at, String kind, String code, String message) {
		int row = text.substring(0, at).split("\n", -1).length, column = at - text.lastIndexOf('\n', at - 1);
		Fault f = new Fault(kind, code, message + " (row " + row + ", column " + column + ")");
		f.row = row;
		f.column = column;
		return f;
	}
}
