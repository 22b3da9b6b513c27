/*
 * Stand-in for the Salesforce service used by the tests and the driver shell, part of the Salesforce
 * stand-in: the SOAP metadata API (the generated com.sforce.soap._2006._04.metadata.MetadataPortType)
 * at /services/Soap/m, which SalesforceStub.start publishes beside the partner API. create, update
 * and delete of custom objects and create of custom fields are checked at once and done
 * asynchronously: each request gets an id; checkStatus reports it InProgress the first time and
 * Completed, after applying it to the org, the next time. A rejected definition reports Error (done)
 * on its first check.
 */
package stubs.salesforce;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.xml.namespace.QName;

import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

import com.sforce.soap._2006._04.metadata.AsyncRequestState;
import com.sforce.soap._2006._04.metadata.AsyncResult;
import com.sforce.soap._2006._04.metadata.CallOptions;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.CustomObject;
import com.sforce.soap._2006._04.metadata.FieldType;
import com.sforce.soap._2006._04.metadata.Metadata;
import com.sforce.soap._2006._04.metadata.MetadataPortType;
import com.sforce.soap._2006._04.metadata.SessionHeader;
import com.sforce.soap._2006._04.metadata.StatusCode;
import com.sforce.soap._2006._04.metadata.UpdateMetadata;

final class MetadataApi implements MetadataPortType {
	private static final String NS = "http://soap.sforce.com/2006/04/metadata";
	/** A developer name: a letter, then letters and digits with single inner underscores, then __c. */
	private static final String NAME = "[A-Za-z](_?[A-Za-z0-9])*__c";

	private final SalesforceStub stub;
	private final Org org;
	private final Map<String, Job> jobs = new HashMap<>();
	private int objects;

	/** A request: the change it makes when done, or the error it reports; how often it was checked. */
	private static final class Job {
		Runnable change;
		Soql.Fault error;
		int checks;
	}

	private MetadataApi(SalesforceStub stub) {
		this.stub = stub;
		this.org = stub.org;
	}

	static void publish(SalesforceStub stub) {
		JaxWsServerFactoryBean f = new JaxWsServerFactoryBean();
		f.setServiceClass(MetadataPortType.class);
		f.setServiceBean(new MetadataApi(stub));
		f.setWsdlURL(MetadataApi.class.getClassLoader().getResource("wsdl/metadata.wsdl").toString());
		f.setServiceName(new QName(NS, "MetadataService"));
		f.setEndpointName(new QName(NS, "Metadata"));
		f.setAddress(stub.base + "/services/Soap/m");
		f.create();
	}

	@Override
	public List<AsyncResult> create(List<Metadata> metadata, SessionHeader header, CallOptions options) {
		return submit("create", metadata, header, m -> m instanceof CustomObject ? createObject((CustomObject) m)
				: createField(owner(m.getFullName()), name(m.getFullName()), (CustomField) m));
	}

	@Override
	public List<AsyncResult> update(List<UpdateMetadata> metadata, SessionHeader header, CallOptions options) {
		return submit("update", metadata, header, u -> {
			Org.Obj o = owner(u.getCurrentName() + ".");
			CustomObject c = (CustomObject) u.getMetadata();
			Map<String, String> name = c.getNameField() == null ? null : nameField(c.getNameField());
			// Only the label and the Name field of the sent object are applied, and its other
			// properties have no effect; an update through the metadata service replaces the whole
			// definition with the one sent.
			return () -> {
				if (c.getLabel() != null)
					o.props.put("label", c.getLabel());
				if (name != null)
					o.fields.put("name", new Org.Fld(name));
			};
		});
	}

	@Override
	public List<AsyncResult> delete(List<Metadata> metadata, SessionHeader header, CallOptions options) {
		return submit("delete", metadata, header, m -> {
			Org.Obj o = owner(((CustomObject) m).getFullName() + ".");
			if (!o.name.endsWith("__c"))
				throw new Soql.Fault("", "INVALID_TYPE", "Cannot delete the standard object " + o.name);
			// The object, its records and the child relationships that point to it are removed at
			// once. The metadata service instead keeps a deleted custom object among the deleted
			// objects, from which it can still be restored for a while.
			return () -> {
				org.objects.remove(o.name.toLowerCase());
				org.records.values().removeIf(r -> r.obj == o);
				for (Org.Obj x : org.objects.values())
					x.children.removeIf(c -> c.get("object").equalsIgnoreCase(o.name));
			};
		});
	}

	@Override
	public List<AsyncResult> checkStatus(List<String> ids, SessionHeader header, CallOptions options) {
		synchronized (org) {
			session(header);
			List<AsyncResult> l = new ArrayList<>();
			for (String id : ids) {
				Job j = jobs.get(id);
				if (j == null) {
					j = new Job();
					j.error = new Soql.Fault("", "INVALID_ID_FIELD", "No request with id " + id);
				}
				// A queued change takes effect only when checkStatus sees its id a second time,
				// and never if it is not checked again. The metadata service completes a queued
				// request on its own, however often it is polled.
				boolean done = j.error != null || j.checks++ > 0;
				if (done && j.change != null) {
					j.change.run();
					j.change = null;
				}
				AsyncResult r = new AsyncResult();
				r.setId(id);
				r.setDone(done);
				r.setState(!done ? AsyncRequestState.IN_PROGRESS : j.error == null ? AsyncRequestState.COMPLETED : AsyncRequestState.ERROR);
				if (j.error != null) {
					r.setStatusCode(StatusCode.valueOf(j.error.code));
					r.setMessage(j.error.getMessage());
				}
				l.add(r);
				SalesforceStub.log("metadata checkStatus " + id + " " + r.getState().value());
			}
			return l;
		}
	}

	/** Checks each item now (check gives its change, or throws the Fault it reports) and queues it. */
	private <T> List<AsyncResult> submit(String op, List<T> items, SessionHeader header, Function<T, Runnable> check) {
		synchronized (org) {
			session(header);
			List<AsyncResult> l = new ArrayList<>();
			for (T item : items) {
				Job j = new Job();
				try {
					j.change = check.apply(item);
				} catch (Soql.Fault f) {
					j.error = f;
				}
				String id = org.newId("04s");
				jobs.put(id, j);
				AsyncResult r = new AsyncResult();
				r.setId(id);
				r.setState(AsyncRequestState.QUEUED);
				l.add(r);
				Metadata m = item instanceof UpdateMetadata ? ((UpdateMetadata) item).getMetadata() : (Metadata) item;
				SalesforceStub.log("metadata " + op + " " + m.getFullName() + " -> " + id);
			}
			return l;
		}
	}

	private void session(SessionHeader header) {
		if (header == null || !stub.validSession(header.getSessionId()))
			throw new org.apache.cxf.interceptor.Fault(new Exception("INVALID_SESSION_ID: Invalid Session ID found in SessionHeader"));
	}

	private Runnable createObject(CustomObject c) {
		String name = c.getFullName();
		if (name == null || !name.matches(NAME))
			throw new Soql.Fault("", "FIELD_INTEGRITY_EXCEPTION", "Invalid object name " + name);
		if (org.object(name) != null)
			throw new Soql.Fault("", "DUPLICATE_DEVELOPER_NAME", "There is already an object named " + name);
		for (String[] p : new String[][] { { "label", c.getLabel() }, { "pluralLabel", c.getPluralLabel() },
				{ "deploymentStatus", String.valueOf(c.getDeploymentStatus()) }, { "sharingModel", String.valueOf(c.getSharingModel()) } })
			require(p[1] != null && !p[1].equals("null"), p[0]);
		require(c.getNameField() != null, "nameField");
		Map<String, String> nameField = nameField(c.getNameField());
		List<Map<String, String>> fields = new ArrayList<>();
		for (CustomField f : c.getFields())
			fields.add(describe(f.getFullName(), f));
		String prefix = "a0" + (char) ('A' + objects++);
		return () -> {
			Org.Obj o = new Org.Obj(new LinkedHashMap<>(Map.of("name", name, "label", c.getLabel(), "labelPlural", c.getPluralLabel(),
					"keyPrefix", prefix, "custom", "true")));
			Org.systemFields(o, true);
			o.fields.put("name", new Org.Fld(nameField));
			for (Map<String, String> p : fields)
				add(o, p);
			Org.systemFields(o, false);
			org.objects.put(name.toLowerCase(), o);
		};
	}

	private Runnable createField(Org.Obj o, String name, CustomField f) {
		if (o.field(name) != null)
			throw new Soql.Fault("", "DUPLICATE_DEVELOPER_NAME", "There is already a field named " + name + " on " + o.name);
		Map<String, String> p = describe(name, f);
		return () -> add(o, p);
	}

	/** Adds a field, and the child relationship of a reference field to its parent object. */
	private void add(Org.Obj o, Map<String, String> p) {
		o.fields.put(p.get("name").toLowerCase(), new Org.Fld(p));
		if (p.containsKey("referenceTo"))
			org.object(p.get("referenceTo")).children.add(Map.of("name", p.remove("childName"), "object", o.name, "field", p.get("name"),
					"cascadeDelete", String.valueOf("false".equals(p.get("nillable")))));
	}

	/** The describe properties of an object's Name field: an auto number or a text of 80. */
	private Map<String, String> nameField(CustomField f) {
		require(f.getLabel() != null, "label");
		boolean auto = f.getType() == FieldType.AUTO_NUMBER;
		if (!auto && f.getType() != FieldType.TEXT)
			throw new Soql.Fault("", "FIELD_INTEGRITY_EXCEPTION", "A name field must be Text or AutoNumber");
		return new LinkedHashMap<>(Map.of("name", "Name", "label", f.getLabel(), "type", "string", "length", auto ? "30" : "80",
				"nameField", "true", "defaultedOnCreate", "true", "createable", String.valueOf(!auto), "updateable", String.valueOf(!auto)));
	}

	/** The describe properties of a custom field, checked as the service checks a definition. */
	private Map<String, String> describe(String name, CustomField f) {
		if (name == null || !name.matches(NAME))
			throw new Soql.Fault("", "FIELD_INTEGRITY_EXCEPTION", "Invalid field name " + name + ": it must begin with a letter, "
					+ "use only letters, digits and single underscores, not end with an underscore, and end with __c");
		require(f.getLabel() != null, "label");
		require(f.getType() != null, "type");
		Map<String, String> p = new LinkedHashMap<>(Map.of("name", name, "label", f.getLabel(), "custom", "true"));
		int length = f.getLength() == null ? 0 : f.getLength(), precision = f.getPrecision() == null ? 0 : f.getPrecision();
		String type = f.getType().value().toLowerCase();
		switch (f.getType()) {
		case TEXT:
		case ENCRYPTED_TEXT:
			range(length, 1, f.getType() == FieldType.TEXT ? 255 : 175, "length");
			type = f.getType() == FieldType.TEXT ? "string" : "encryptedstring";
			break;
		case LONG_TEXT_AREA:
		case HTML:
			range(length, 256, 131072, "length");
			require(f.getVisibleLines() != null, "visibleLines");
			type = "textarea";
			break;
		case NUMBER:
		case CURRENCY:
		case PERCENT:
			range(precision, 1, 18, "precision");
			range(f.getScale() == null ? 0 : f.getScale(), 0, precision, "scale");
			type = f.getType() == FieldType.NUMBER ? "double" : type;
			p.put("precision", String.valueOf(precision));
			p.put("scale", String.valueOf(f.getScale() == null ? 0 : f.getScale()));
			break;
		case CHECKBOX:
			require(f.getDefaultValue() != null, "defaultValue");
			type = "boolean";
			p.put("nillable", "false");
			p.put("defaultedOnCreate", "true");
			break;
		case LOOKUP:
		case MASTER_DETAIL:
			Org.Obj parent = f.getReferenceTo() == null ? null : org.object(f.getReferenceTo());
			if (parent == null)
				throw new Soql.Fault("", "INVALID_CROSS_REFERENCE_KEY", "referenceTo: no object named " + f.getReferenceTo());
			require(f.getRelationshipName() != null, "relationshipName");
			type = "reference";
			length = 18;
			p.put("referenceTo", parent.name);
			p.put("relationshipName", name.substring(0, name.length() - 3) + "__r");
			p.put("childName", f.getRelationshipName() + "__r");
			if (f.getType() == FieldType.MASTER_DETAIL)
				p.put("nillable", "false");
			break;
		case TEXT_AREA:
			type = "textarea";
			length = 255;
			break;
		case MULTISELECT_PICKLIST:
			type = "multipicklist";
			length = 4099;
			break;
		case AUTO_NUMBER:
			type = "string";
			length = 30;
			p.putAll(Map.of("autoNumber", "true", "createable", "false", "updateable", "false", "defaultedOnCreate", "true"));
			break;
		case DATE:
		case DATE_TIME:
		case EMAIL:
		case PHONE:
		case URL:
		case PICKLIST:
			length = f.getType() == FieldType.DATE || f.getType() == FieldType.DATE_TIME ? 0 : 255;
			break;
		// Any type not listed above is refused here, although the metadata service supports more
		// field types than these.
		default:
			throw new Soql.Fault("", "INVALID_TYPE", "Field type " + f.getType().value() + " is not supported by the stand-in");
		}
		p.put("type", type);
		if (length > 0)
			p.put("length", String.valueOf(length));
		if (Boolean.TRUE.equals(f.isRequired()))
			p.put("nillable", "false");
		if (Boolean.TRUE.equals(f.isExternalId()))
			p.put("externalId", "true");
		if (Boolean.TRUE.equals(f.isUnique()))
			p.put("unique", "true");
		if (f.getDefaultValue() != null)
			p.put("defaultValueFormula", f.getDefaultValue());
		return p;
	}

	private Org.Obj owner(String fullName) {
		int dot = fullName == null ? -1 : fullName.indexOf('.');
		Org.Obj o = dot < 0 ? null : org.object(fullName.substring(0, dot));
		if (o == null)
			throw new Soql.Fault("", "INVALID_CROSS_REFERENCE_KEY", "No object for " + fullName);
		return o;
	}

	private static String name(String fullName) {
		return fullName.substring(fullName.indexOf('.') + 1);
	}

	private static void require(boolean present, String property) {
		if (!present)
			throw new Soql.Fault("", "REQUIRED_FIELD_MISSING", "Required field is missing: " + property);
	}

	private static void range(int value, int min, int max, String property) {
		if (value < min || value > max)
			throw new Soql.Fault("", "FIELD_INTEGRITY_EXCEPTION", property + " must be between " + min + " and " + max + ": " + value);
	}
}
