package com.obvivio.cloud.sql;

import com.obvivio.cloud.adapter.metadata.SchemaInfo;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import com.obvivio.cloud.sql.lib.ObjectList;
import com.obvivio.cloud.sql.lib.OrderedMap;

/**
 * Schema repository: creates, looks up and releases
 * <code>Schema</code> objects.
 *
 */

class SchemaManager implements SchemaListener
{
	static String revision = "$Revision: #1 $";

	/**
	 * Only this field refers to the _SYSTEM schema: openSchema never puts _SYSTEM in the map, so
	 * hasSchema, getSchema and listVisibleSchemas never see it.
	 */
	Schema	    systemSchema = null;
	private OrderedMap schemas;
	private Catalog catalog;

	// methods (grouped by purpose)
	// [OBJECT LIFETIME]

	/**
	 * Creates the PUBLIC and _SYSTEM schemas and one schema for each
	 * metadata schema of the context.
	 *
	 */
	SchemaManager(DatabaseContext context)
				  throws AdapterException
	{
		this.catalog = context.getCatalog();
		this.schemas = new OrderedMap();
		openSchema("PUBLIC", null);
		// _SYSTEM is made read-only as soon as it exists, before any metadata schema is opened.
		systemSchema = openSchema("_SYSTEM", null);
		systemSchema.getContents().setReadOnly();

		int j = context.schemaInfos.size();
		for (int i = 0; i < j; i++) {
			SchemaInfo entry = context.schemaInfos.get(i);
			// Metadata schemas get an empty owner and are read-only. A name equal to PUBLIC or to
			// another metadata schema makes openSchema throw error 36 and stops the constructor.
			openSchema(entry.getName(), "").getContents().setReadOnly();
		}
	}

	// [ACTIONS ON SCHEMA OBJECTS]

	/**
	 * Creates a schema; every schema except _SYSTEM is registered
	 * in the schema map.
	 */
	final Schema openSchema(String schema, String owner) throws AdapterException
	{
		if (schema == null) {
			ErrorCodes.check(false, ErrorCodes.getMessage(236));
		}

		Scope scope = catalog.getScope(schema);
		Schema schemaObject = new Schema(schema, owner, scope);
		// The _SYSTEM check comes before the map insert, so a second "_SYSTEM" never collides.
		if ("_SYSTEM".equals(schema)) {
			return schemaObject;
		}
		// add returns false for a name already present. The new Schema is then dropped and error
		// 36 is thrown.
		if (!schemas.add(schema, schemaObject)) {
			throw ErrorCodes.error(36, schema);
		}

		return schemaObject;
	}

	/**
	 * Validates a schema name against the catalog and the existing schemas.
	 *
	 */
	final void validateSchemaName(String schemaName) throws AdapterException
	{
		// The order of the checks decides which error is reported: name syntax (231), then
		// reserved names (232), then existing schemas (37).
		ErrorCodes.check(Catalog.isValidName(schemaName), 231, schemaName);
		ErrorCodes.check(!catalog.isReserved(schemaName), 232, schemaName);

		ErrorCodes.check(schemas.get(schemaName) != null, 37, schemaName);
	}

	/**
	 * Sets the authorization name for the schema.
	 *
	 */
	final Schema configureSchema(String schema, String auth) throws AdapterException
	{
		// Null names become empty strings so the upper-casing below cannot fail on null.
		if (schema == null) {
			schema = "";
		}

		if (auth == null) {
			auth = "";
		}

		// This PUBLIC test ignores case, as the lookup below does after upper-casing.
		if (schema.equalsIgnoreCase("PUBLIC")) {
			throw ErrorCodes.error(33);
		}

		schema = schema.toUpperCase();
		auth = auth.toUpperCase();

		// The lookup uses the upper-cased name. A missing schema throws error 37, so authorization
		// is set only on a schema that exists.
		Schema s = getSchema(schema);

		s.setAuthorization(auth);

		return s;
	}

	/**
	 *  Returns the schema map.
	 */
	final OrderedMap getSchemas()
	{
		return schemas;
	}

	/**
	 * Whether there is a Schema with the given name
	 */
	final boolean hasSchema(String schemaName)
	{
		return (schemas.get(schemaName) != null);
	}

	/**
	 * Returns the schema with the supplied name.
	 *
	 * Throws an error if it doesn't exist
	 *
	 */
	final Schema getSchema(String schema) throws AdapterException
	{
		Schema s = (Schema) schemas.get(schema);

		if (s == null) {
			throw ErrorCodes.error(37, schema);
		}

		return s;
	}

	/**
	 * Returns a list of the schemas visible to this session.
	 *
	 * PUBLIC is included only if includePublic is true. Any other schema
	 * is included for an admin session, otherwise only the schema
	 * named like the session's user.
	 */
	final ObjectList listVisibleSchemas(Session session, boolean includePublic)
	{
		ObjectList visible = new ObjectList();
		boolean system = session.isAdmin();
		String userName = session.getUserName();

		if ((schemas == null) || (schemas.size() == 0)) {
			return visible;
		}

		for (int i = 0; i < schemas.size(); i++) {
			Schema schema = (Schema) schemas.getAt(i);
			if (schema == null) {
				continue;
			}
			String schemaName = schema.getName();
			if ("PUBLIC".equals(schemaName)) {
				if (includePublic) {
					visible.add(schema);
				}
			} else {
				if (system) {
					visible.add(schema);
				} else {
					// A non-admin sees only the schema whose name exactly equals the user name;
					// the comparison is case-sensitive.
					if (userName.equals(schemaName)) {
						visible.add(schema);
					}
				}
			}
		}

		return visible;
	}

	/**
	 *  Delegates to the catalog.
	 *
	 */
	static String[] getStringArray(int length)
	{
		return Catalog.newStringArray(length);
	}

	final void releaseResource(Object resource)
	{
		catalog.release(resource);
	}

	final Schema getSystemSchema()
	{
		return systemSchema;
	}

	/** Clears the name reference of every schema owned by the released owner.
	 *  @param entry The released owner entry
	 */
	public synchronized void removeSchemaRefs(OwnerRegistry.Entry entry)
	{
		for (int i = 0; i < schemas.size(); i++) {
			Schema schema = (Schema) schemas.getAt(i);
			// Owners are compared by identity, not equals.
			if (schema.getOwner() == entry.owner) {
				schema.setNameRef(null);
			}
		}
	}
}
