/*
 * Stand-in for the Salesforce service used by the tests and the driver shell: the in-memory org
 * (user, object definitions, records, reports) that the stand-in server serves, seeded from
 * stubs/org-data.xml.
 */
package stubs.salesforce;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** The org: objects with their fields, the records by 18-character id, the user and the reports. */
final class Org {
	static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	private static final String SUFFIX_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345";

	/** An sObject type: describe properties (attributes of its element), fields and child relationships. */
	static final class Obj {
		final String name;
		final Map<String, String> props;
		final Map<String, Fld> fields = new LinkedHashMap<>(); // lower-case name -> field
		final List<Map<String, String>> children = new ArrayList<>(); // name, object, field, cascadeDelete

		Obj(Map<String, String> props) {
			this.props = props;
			this.name = props.get("name");
		}

		Fld field(String n) {
			return fields.get(n.toLowerCase());
		}

		/** The reference field whose relationshipName is n, or null. */
		Fld relationship(String n) {
			for (Fld f : fields.values())
				if (n.equalsIgnoreCase(f.props.get("relationshipName")))
					return f;
			return null;
		}

		Map<String, String> child(String n) {
			for (Map<String, String> c : children)
				if (n.equalsIgnoreCase(c.get("name")))
					return c;
			return null;
		}
	}

	/** A field: its describe properties (name, type, label, length, referenceTo, ...) and picklist values. */
	static final class Fld {
		final String name, type;
		final Map<String, String> props;
		final List<String[]> picklist = new ArrayList<>(); // value, label, default ("true"/null)

		Fld(Map<String, String> props) {
			this.props = props;
			this.name = props.get("name");
			this.type = props.get("type");
		}

		boolean is(String prop, boolean dflt) {
			String v = props.get(prop);
			return v == null ? dflt : Boolean.parseBoolean(v);
		}

		boolean isText() {
			return !(isId() || type.equals("boolean") || isNumber() || type.equals("date") || type.equals("datetime"));
		}

		boolean isId() {
			return type.equals("id") || type.equals("reference");
		}

		boolean isNumber() {
			return type.equals("int") || type.equals("double") || type.equals("currency") || type.equals("percent");
		}
	}

	/** A record: its object, field values by field name (typed: String, Boolean, Integer, Double, LocalDate, Instant). */
	static final class Rec {
		final Obj obj;
		final Map<String, Object> values = new HashMap<>();
		Instant deletedDate;

		Rec(Obj obj) {
			this.obj = obj;
		}

		String id() {
			return (String) values.get("Id");
		}

		Object get(Fld f) {
			return values.get(f.name);
		}
	}

	final Map<String, String> user = new LinkedHashMap<>();
	final Map<String, String> orgProps;
	final Map<String, Obj> objects = new LinkedHashMap<>(); // lower-case name -> object
	final Map<String, Rec> records = new LinkedHashMap<>(); // 18-character id -> record, deleted ones too
	final Map<String, Element> reports = new LinkedHashMap<>(); // id -> report element (served by Reports)
	private final Map<String, Integer> counters = new HashMap<>();
	private Instant lastTime = Instant.EPOCH;

	Org(String file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		orgProps = attrs(root);
		orgProps.put("id", newId("00D"));
		Map<String, String> keys = new HashMap<>();
		List<Element> seeds = new ArrayList<>();
		String created = null;
		for (Element e : kids(root)) {
			switch (e.getTagName()) {
			case "user":
				user.putAll(attrs(e));
				user.put("id", newId("005"));
				break;
			case "object":
				loadObject(e);
				break;
			case "records":
				created = e.getAttribute("created");
				for (Element r : kids(e)) {
					if (object(r.getTagName()) == null)
						throw new IllegalArgumentException("records: unknown object " + r.getTagName());
					seeds.add(r);
					keys.put(r.getAttribute("key"), newId(object(r.getTagName()).props.get("keyPrefix")));
				}
				break;
			case "report":
				reports.put(newId("00O"), e);
				break;
			}
		}
		for (Element r : seeds) {
			Map<String, String> a = attrs(r);
			String id = keys.get(a.remove("key"));
			String c = a.containsKey("created") ? a.remove("created") : created;
			String m = a.containsKey("modified") ? a.remove("modified") : c;
			Map<String, Object> values = new LinkedHashMap<>();
			Obj o = object(r.getTagName());
			for (Map.Entry<String, String> v : a.entrySet()) {
				Fld fl = o.field(v.getKey());
				if (fl == null)
					throw new IllegalArgumentException("records: unknown field " + o.name + "." + v.getKey());
				String text = v.getValue().startsWith("@") ? keys.get(v.getValue().substring(1)) : v.getValue();
				values.put(fl.name, parse(fl, text));
			}
			Rec rec = insert(o, values, id, parseInstant(c));
			rec.values.put("LastModifiedDate", parseInstant(m));
			rec.values.put("SystemModstamp", parseInstant(m));
		}
	}

	private void loadObject(Element e) {
		Obj o = new Obj(attrs(e));
		objects.put(o.name.toLowerCase(), o);
		systemFields(o, true);
		for (Element c : kids(e)) {
			if (c.getTagName().equals("child")) {
				o.children.add(attrs(c));
				continue;
			}
			Fld fl = new Fld(attrs(c));
			o.fields.put(fl.name.toLowerCase(), fl);
			for (Element v : kids(c))
				fl.picklist.add(new String[] { v.getTextContent(), v.hasAttribute("label") ? v.getAttribute("label") : v.getTextContent(),
						v.hasAttribute("default") ? v.getAttribute("default") : null });
		}
		systemFields(o, false);
	}

	/** Adds the system fields every object has: Id and IsDeleted (first), or the three dates (last). */
	static void systemFields(Obj o, boolean first) {
		if (first) {
			addField(o, "name=Id", "label=Record ID", "type=id", "length=18", "nillable=false", "createable=false",
					"updateable=false", "idLookup=true", "defaultedOnCreate=true");
			addField(o, "name=IsDeleted", "label=Deleted", "type=boolean", "nillable=false", "createable=false",
					"updateable=false", "defaultedOnCreate=true");
		} else
			for (String n : new String[] { "CreatedDate/Created Date", "LastModifiedDate/Last Modified Date", "SystemModstamp/System Modstamp" })
				addField(o, "name=" + n.substring(0, n.indexOf('/')), "label=" + n.substring(n.indexOf('/') + 1), "type=datetime",
						"nillable=false", "createable=false", "updateable=false", "defaultedOnCreate=true");
	}

	private static void addField(Obj o, String... props) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String p : props)
			m.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
		o.fields.put(m.get("name").toLowerCase(), new Fld(m));
	}

	Obj object(String name) {
		return objects.get(name.toLowerCase());
	}

	/** Stores a new record with the given values, defaults and system fields; id null makes a new one. */
	Rec insert(Obj o, Map<String, Object> values, String id, Instant created) {
		Rec r = new Rec(o);
		for (Fld fl : o.fields.values()) {
			if (fl.type.equals("boolean") && !fl.is("nillable", true))
				r.values.put(fl.name, Boolean.FALSE);
			for (String[] p : fl.picklist)
				if ("true".equals(p[2]))
					r.values.put(fl.name, p[0]);
			// a custom field's default from its metadata, and the next number of an auto number field
			String formula = fl.props.get("defaultValueFormula");
			if (formula != null)
				r.values.put(fl.name, formula.equals("TODAY()") ? LocalDate.now(ZoneOffset.UTC) : formula.equals("NOW()") ? created
						: parse(fl, formula.replaceAll("^'(.*)'$", "$1")));
			if (fl.is("autoNumber", false))
				r.values.put(fl.name, String.valueOf(records.values().stream().filter(x -> x.obj == o).count() + 1));
		}
		r.values.putAll(values);
		r.values.put("Id", id == null ? newId(o.props.get("keyPrefix")) : id);
		r.values.put("CreatedDate", created);
		r.values.put("LastModifiedDate", created);
		r.values.put("SystemModstamp", created);
		compute(r);
		records.put(r.id(), r);
		return r;
	}

	/** Sets the computed fields (attribute concat: the non-null values of the named fields joined by spaces). */
	static void compute(Rec r) {
		for (Fld f : r.obj.fields.values())
			if (f.props.containsKey("concat")) {
				StringBuilder b = new StringBuilder();
				for (String n : f.props.get("concat").split(" "))
					if (r.values.get(n) != null)
						b.append(b.length() > 0 ? " " : "").append(r.values.get(n));
				r.values.put(f.name, b.length() > 0 ? b.toString() : null);
			}
	}

	/** A new 18-character id with this key prefix. */
	String newId(String prefix) {
		int n = counters.merge(prefix, 1, Integer::sum);
		return to18(String.format("%s0A%010d", prefix, n));
	}

	/** The 18-character form of a 15- or 18-character id (case-safe suffix added), or null if s is no id. */
	static String to18(String s) {
		if (s == null || (s.length() != 15 && s.length() != 18) || !s.matches("[0-9A-Za-z]+"))
			return null;
		StringBuilder b = new StringBuilder(s.substring(0, 15));
		for (int i = 0; i < 3; i++) {
			int flags = 0;
			for (int j = 0; j < 5; j++)
				if (Character.isUpperCase(s.charAt(i * 5 + j)))
					flags |= 1 << j;
			b.append(SUFFIX_CHARS.charAt(flags));
		}
		return s.length() == 18 && !b.toString().equalsIgnoreCase(s) ? null : b.toString();
	}

	/** A strictly increasing current time, so that successive changes have distinct times. */
	Instant now() {
		Instant t = Instant.ofEpochMilli(System.currentTimeMillis());
		lastTime = t.isAfter(lastTime) ? t : lastTime.plusMillis(1);
		return lastTime;
	}

	/** The typed value of a field from its text form (as in the data file and on the wire). */
	static Object parse(Fld f, String s) {
		if (s == null)
			return null;
		switch (f.type) {
		case "boolean":
			return Boolean.valueOf(s);
		case "int":
			return Integer.valueOf(s);
		case "double":
		case "currency":
		case "percent":
			return Double.valueOf(s);
		case "date":
			return LocalDate.parse(s);
		case "datetime":
			return parseInstant(s);
		case "id":
		case "reference":
			return to18(s);
		default:
			return s;
		}
	}

	static Instant parseInstant(String s) {
		return OffsetDateTime.parse(s.matches(".*(Z|[+-]\\d\\d:\\d\\d)") ? s : s + "Z").toInstant();
	}

	/** The wire text of a typed value. */
	static String format(Object v) {
		return v == null ? null : v instanceof Instant ? DATETIME.format((Instant) v) : v.toString();
	}

	static Map<String, String> attrs(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		NamedNodeMap a = e.getAttributes();
		for (int i = 0; i < a.getLength(); i++)
			m.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
		return m;
	}

	static List<Element> kids(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				l.add((Element) n);
		return l;
	}
}
