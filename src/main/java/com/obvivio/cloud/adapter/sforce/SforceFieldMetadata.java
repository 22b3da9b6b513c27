/*
 * Turns the token stream of one column definition into a Salesforce metadata CustomField, and
 * writes stored column specs back out as definition text. parseDefinition reads SQL-style types
 * (VARCHAR, DECIMAL and so on) with NOT NULL, DEFAULT and START WITH options.
 * parseRelationshipField reads Salesforce type names with LOOKUP or MASTERDETAIL and the REQUIRED,
 * UNIQUE and EXT_ID keywords. Each parser fills the shared customField, objectName, typeCode and
 * flags, which linkReference, applyUnique and prepareLookup then adjust. The static append methods
 * render an SforceFieldSpec: appendColumnDefinition plus appendConstraints give the SQL form, and
 * appendFieldSpec gives the keyword form.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.AbstractAdapter;
import com.obvivio.cloud.adapter.FieldMetadataBase;
import com.obvivio.cloud.adapter.metadata.MetadataSet;
import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;
import com.obvivio.cloud.sql.SqlValue;
import com.obvivio.cloud.sql.SqlValueParser;

/**
 * Holds the CustomField under construction together with the object name, declared type code and
 * referenced object; a parse method must run before linkReference, because linkReference reads the
 * type, length, label and objectName that parsing sets.
 */
class SforceFieldMetadata extends FieldMetadataBase
{
	static String revisionTag = "$Revision: #1 $";
	
	/**
	 * Keywords of the keyword-style definition: parseRelationshipField reads all four, and
	 * appendFieldSpec writes REQUIRED and UNIQUE.
	 */
	private static final String requiredKeyword = "REQUIRED";
	private static final String uniqueKeyword = "UNIQUE";
	private static final String masterDetailKeyword = "MASTERDETAIL";
	private static final String lookupKeyword = "LOOKUP";
	
	/**
	 * SQL type names that parseDefinition matches exactly as given; only those placed in
	 * sforceTypeNames are translated.
	 */
	private static final String bigintType = "BIGINT";
	private static final String booleanType = "BOOLEAN";
	private static final String decimalType = "DECIMAL";
	private static final String intType = "INT";
	private static final String integerType = "INTEGER";
	private static final String varcharIgnoreCaseType = "VARCHAR_IGNORECASE";
	private static final String varcharType = "VARCHAR";
	
	/**
	 * A TEXT field of exactly idLength is turned into a relationship by linkReference, and
	 * prepareLookup gives unresolved references this length; maxLengthFor also uses it as the
	 * largest numeric precision.
	 */
	static final int idLength = 18;
	static final int numberDefaultPrecision = 18;
	/**
	 * Limits applied by maxLengthFor and the long-text minimum. VARCHAR(300) becomes
	 * LONG_TEXT_AREA because 300 > 255, and it passes because 256 <= 300 <= 32768; VARCHAR(200)
	 * stays TEXT.
	 */
	static final int textMaxLength = 255;
	static final int encryptedTextMaxLength = 175;
	static final int longTextMaxLength = 32768;
	static final int longTextMinLength = 256;
	
	// SQL type names mapped to the Salesforce type names they stand for
	private static final java.util.HashMap<String,String> sforceTypeNames;
	/**
	 * Only these five names are translated; any other type token is looked up unchanged in
	 * SforceTypes.typeCodes.
	 */
	static
	{
		sforceTypeNames = new java.util.HashMap<String,String>();
		sforceTypeNames.put(booleanType, "CHECKBOX");
		sforceTypeNames.put(decimalType, "NUMBER");
		sforceTypeNames.put(integerType, "INT");
		sforceTypeNames.put(varcharIgnoreCaseType, "TEXT");
		sforceTypeNames.put(varcharType, "TEXT");
	}

	
	/**
	 * Returns the instance held here, so later linkReference, applyUnique or prepareLookup calls
	 * change what the caller holds.
	 */
	final com.sforce.soap._2006._04.metadata.CustomField getCustomField()
	{
		return customField;
	}

	/**
	 * The type code of the field as the definition gave it (an SforceTypes code).
	 */
	final int getTypeCode()
	{
		return typeCode;
	}

	/**
	 * customField is created per instance, objectName is set by either parse method, and parent
	 * stays null until linkReference runs.
	 */
	private com.sforce.soap._2006._04.metadata.CustomField customField;
	private String objectName;
	private int typeCode;
	private com.obvivio.cloud.adapter.metadata.MetadataObject parent;

	/**
	 * Copied from the object metadata by each parse method, looked up with the upper-cased field
	 * name.
	 */
	boolean isNameField;
	boolean isTypeChecked;
	boolean isCustom;
	
	{
		// Creating it here lets every method call its setters and getters without a null check.
		customField = new com.sforce.soap._2006._04.metadata.CustomField();
	}
	
	/**
	 * PERCENT, NUMBER and CURRENCY take a precision and scale; they are the only types that
	 * hasScale accepts.
	 */
	private static boolean isNumeric(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		if (type == com.sforce.soap._2006._04.metadata.FieldType.PERCENT ||
			type == com.sforce.soap._2006._04.metadata.FieldType.NUMBER ||
			type == com.sforce.soap._2006._04.metadata.FieldType.CURRENCY)
			return true;
		else
			return false;
	}
	
	/**
	 * Textual types get customField.setLength; LONG_TEXT_AREA and HTML also count as long text
	 * below.
	 */
	private static boolean isTextual(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		if (type == com.sforce.soap._2006._04.metadata.FieldType.TEXT ||
			type == com.sforce.soap._2006._04.metadata.FieldType.ENCRYPTED_TEXT ||
			type == com.sforce.soap._2006._04.metadata.FieldType.LONG_TEXT_AREA ||
			type == com.sforce.soap._2006._04.metadata.FieldType.HTML)
			return true;
		else
			return false;
	}
	
	private static boolean isLongText(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		if (type == com.sforce.soap._2006._04.metadata.FieldType.LONG_TEXT_AREA ||
			type == com.sforce.soap._2006._04.metadata.FieldType.HTML)
			return true;
		else
			return false;
	}
	
	/**
	 * Numeric and textual types are the only ones that may take a parenthesized length; for any
	 * other type a '(' fails with error 11.
	 */
	private static boolean acceptsLength(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		if (isNumeric(type))
			return true;
		else if (isTextual(type))
			return true;
		else
			return false;
	}
	
	/**
	 * Decides whether a ",scale" part may follow the length, as in DECIMAL(10,2).
	 */
	private static boolean hasScale(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		if (isNumeric(type))
			return true;
		else
			return false;
	}
	
	/**
	 * Same set as acceptsLength, so a numeric or textual type written without '(' fails with error
	 * 253 in either parser.
	 */
	private static boolean requiresLength(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		if (isNumeric(type))
			return true;
		else if (isTextual(type))
			return true;
		else
			return false;
	}
	
	/**
	 * Long text, CHECKBOX, AUTO_NUMBER and both relationship types never carry a required flag;
	 * the writers drop NOT NULL or REQUIRED for them, and parseRelationshipField rejects REQUIRED.
	 */
	private static boolean isRequirable(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		if (isLongText(type) ||
			type == com.sforce.soap._2006._04.metadata.FieldType.CHECKBOX ||
			type == com.sforce.soap._2006._04.metadata.FieldType.AUTO_NUMBER ||
			type == com.sforce.soap._2006._04.metadata.FieldType.MASTER_DETAIL ||
			type == com.sforce.soap._2006._04.metadata.FieldType.LOOKUP)
			return false;
		else
			return true;
	}
	
	/**
	 * Long text is the only case refused for UNIQUE.
	 */
	private static boolean isUniquable(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		if (isLongText(type))
			return false;
		else
			return true;
	}
	
	/**
	 * Long text is the only case refused for EXT_ID.
	 */
	private static boolean isExternalIdCapable(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		if (isLongText(type))
			return false;
		else
			return true;
	}
	
	/**
	 * Traced: NUMBER gives 18, TEXT 255, ENCRYPTED_TEXT 175, LONG_TEXT_AREA or HTML 32768; any
	 * other type keeps 0, so a positive length on it would fail.
	 */
	private static int maxLengthFor(com.sforce.soap._2006._04.metadata.FieldType type)
	{
		int maxLength = 0;
		
		if (isNumeric(type))
			maxLength = idLength;
		else if (type == com.sforce.soap._2006._04.metadata.FieldType.TEXT)
			maxLength = textMaxLength;
		else if (type == com.sforce.soap._2006._04.metadata.FieldType.ENCRYPTED_TEXT)
			maxLength = encryptedTextMaxLength;
		else if (isLongText(type))
			maxLength = longTextMaxLength;
		
		return maxLength;
	}

	
	/**
	 * Reads one column definition starting at its type token: it maps the type, reads an optional
	 * (length[,scale]), applies per-type defaults, reads options up to ',' or ')', and finally
	 * checks the name-field and type-check rules. ID is handled apart and returns early without
	 * setting the field's type.
	 */
	@Override
	public void parseDefinition(com.obvivio.cloud.adapter.AbstractAdapter adapter,
		com.obvivio.cloud.adapter.metadata.MetadataObject table, String fieldName,
		com.obvivio.cloud.sql.SqlTokens tokens) throws AdapterException
	{
		SforceAdapter sfdcAdapter = (SforceAdapter)adapter;
		SforceObjectMetadata objectMetadata = (SforceObjectMetadata)table.getDefinition();
		
		objectName = table.getName();
		// Flags are looked up by the upper-cased name, while the label and full name keep the name
		// as written.
		String fieldNameUC = fieldName.toUpperCase();
		
		isNameField = objectMetadata.isNameField(fieldNameUC);
		isTypeChecked = objectMetadata.isTypeChecked(fieldNameUC);
		isCustom = objectMetadata.isCustom(fieldNameUC);
		
		customField.setLabel(fieldName);
		// For object Invoice and field Total this gives "Invoice.Total__c".
		customField.setFullName(objectName + "." + fieldName + "__c");
		// initLabel supplies the label that linkReference later reads through getLabel.
		initLabel(fieldName);
		
		String typeName = tokens.nextToken();
		String inputTypeName = typeName;
		// Set only for VARCHAR input, so only VARCHAR can switch to LONG_TEXT_AREA on a long
		// length; a TEXT token written directly cannot.
		boolean isText = false;
		
		// Traced: "VARCHAR" becomes "TEXT" with isText set, and "DECIMAL" becomes "NUMBER";
		// unmapped tokens pass on unchanged.
		if (sforceTypeNames.containsKey(typeName))
		{
			typeName = sforceTypeNames.get(typeName);
			
			if (inputTypeName.equals(varcharType) || inputTypeName.equals(varcharIgnoreCaseType))
				isText = true;
		}
		
		Integer code = SforceTypes.typeCodes.get(typeName);
		
		// The error names the type as the user wrote it, not the translated name.
		if (code == null)
			throw ErrorCodes.error(16, inputTypeName);
		
		typeCode = code.intValue();
		
		boolean isBoolean = false;
		int length = 0;
		int scale = 0;
		
		// CHECKBOX is handled as a boolean with a fixed length of 9. It may never take a
		// parenthesized length.
		if (typeCode == SforceTypes.CHECKBOX)
		{
			isBoolean = true;
			length = 9;
		}
		
		// A null here is handled for REFERENCE and ID; any other null type fails with error 16.
		com.sforce.soap._2006._04.metadata.FieldType fieldType = SforceTypes.fieldType(typeCode);
		
		if (fieldType == null)
		{
			// A reference starts as LOOKUP; a later NOT NULL option turns it into MASTER_DETAIL.
			if (typeCode == SforceTypes.REFERENCE)
				fieldType = com.sforce.soap._2006._04.metadata.FieldType.LOOKUP;
			else if (typeCode == SforceTypes.ID)
			{
				// ID is allowed only when the object metadata marks this field name as custom.
				if (!isCustom)
					throw sfdcAdapter.errors.primaryKeyNotAllowed(objectMetadata.getObjectName());
				
				if (tokens.acceptToken("PRIMARY"))
					tokens.expectToken("KEY");
				
				// After the optional PRIMARY KEY, the next token must end the column, and it is
				// consumed here. The early return leaves customField's type unset and skips the
				// name-field and type checks.
				String token = tokens.nextToken();
				
				if (!token.equals(",") && !token.equals(")"))
					throw ErrorCodes.error(11, token);
				
				tokens.finish();
				return;
			}
			else
				throw ErrorCodes.error(16, inputTypeName);
		}
		
		if (tokens.acceptToken("("))
		{
			// CHECKBOX refuses a length even though it is numeric-free and fixed at 9 internally.
			if (isBoolean || !acceptsLength(fieldType))
				throw ErrorCodes.error(11, "(");
			
			length = tokens.nextInt();
			
			if (length < 0)
				throw ErrorCodes.error(254);
			
			// The switch comes before the maximum check, so VARCHAR(1000) is checked against 32768
			// rather than 255, while VARCHAR(40000) still fails.
			if (isText && length > textMaxLength)
				fieldType = com.sforce.soap._2006._04.metadata.FieldType.LONG_TEXT_AREA;
			
			if (length > maxLengthFor(fieldType))
				throw ErrorCodes.error(254);

			// An explicit long-text type below 256, such as a long text area of 100, fails here.
			if (isLongText(fieldType) && length < longTextMinLength)
				throw ErrorCodes.error(254);
			
			if (tokens.acceptToken(","))
			{
				ErrorCodes.check(hasScale(fieldType), 11);
				scale = tokens.nextInt();
			}
			
			tokens.expectToken(")");
		}
		else if (!isBoolean && requiresLength(fieldType))
			throw ErrorCodes.error(253);
		
		if (isNumeric(fieldType))
		{
			// Scale must be below precision: DECIMAL(10,2) passes, while DECIMAL(5,5) and
			// DECIMAL(3,4) fail.
			if (scale >= length)
				throw sfdcAdapter.errors.precisionScaleInvalid();

			customField.setPrecision(length);
			customField.setScale(scale);
		}
		
		if (isTextual(fieldType))
			customField.setLength(length);
		
		// Per-type defaults: visible lines for long text and HTML, "false" for a checkbox, and a
		// mask of all asterisks for encrypted text.
		if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.LONG_TEXT_AREA)
			customField.setVisibleLines(3);
		else if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.HTML)
			customField.setVisibleLines(11);
		else if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.CHECKBOX)
			customField.setDefaultValue("false");
		else if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.ENCRYPTED_TEXT)
		{
			customField.setMaskChar(com.sforce.soap._2006._04.metadata.EncryptedFieldMaskChar.ASTERISK);
			customField.setMaskType(com.sforce.soap._2006._04.metadata.EncryptedFieldMaskType.ALL);
		}
		
		// column options run up to the next ',' or ')'
		for (String token = tokens.nextToken(); !token.equals(",") &&
				!token.equals(")") && token.length() != 0;
				token = tokens.nextToken())
		{
			// NULL sets required to false explicitly rather than leaving it unset.
			if (token.equals("NULL"))
				customField.setRequired(false);
			else if (token.equals("NOT"))
			{
				tokens.expectToken("NULL");
				
				// NOT NULL turns a lookup into master-detail, marks requirable types required,
				// rejects long text, and is ignored for CHECKBOX, AUTO_NUMBER and MASTER_DETAIL.
				if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.LOOKUP)
					fieldType = com.sforce.soap._2006._04.metadata.FieldType.MASTER_DETAIL;
				else if (isRequirable(fieldType))
					customField.setRequired(true);
				else if (isLongText(fieldType))
					throw sfdcAdapter.errors.invalidOption("NOT NULL", inputTypeName);
			}
			else if (token.equals("EXT_ID"))
			{
				// Only long text is refused, so EXT_ID is accepted on every other type, including
				// a reference.
				if (!isExternalIdCapable(fieldType))
					throw sfdcAdapter.errors.invalidOption("EXT_ID", inputTypeName);
				
				customField.setExternalId(true);
			}
			else if (token.equals("DEFAULT"))
			{
				// The default is parsed against the value SQL type of this field's type code.
				// Literals, TRUE and FALSE are rendered through the XML value type. If the value
				// evaluates to null, no default is set. A function is accepted only for the two
				// matched functions, written as TODAY() and NOW(). Anything else fails with error
				// 46.
				int valueSqlType = SforceTypes.toSqlType(typeCode);
				SqlValue value = SqlValueParser.parse(adapter.getContext(), tokens, valueSqlType, length, scale);
				int parsedKind = value.getKind();
				
				if (parsedKind == SqlValue.VALUE ||
						parsedKind == SqlValue.TRUE ||
						parsedKind == SqlValue.FALSE)
				{
					XmlValueType xmlType = SforceTypes.xmlType(valueSqlType);
					// The value is evaluated as the field's SQL type; a null result leaves any
					// earlier default in place, such as the checkbox's "false".
					Object xmlValue = value.evaluate(adapter, valueSqlType);
					
					if (xmlValue != null)
					{
						StringBuilder builder = new StringBuilder();
					
						xmlType.appendNested(builder, xmlValue);
						customField.setDefaultValue(builder.toString());
					}
				}
				else if (parsedKind == SqlValue.FUNCTION)
				{
					if (value.matchesFunction(SqlValue.TODAY))
						customField.setDefaultValue("TODAY()");
					else if (value.matchesFunction(SqlValue.NOW))
						customField.setDefaultValue("NOW()");
					else
						throw ErrorCodes.error(46);
				}
				else
					throw ErrorCodes.error(46);
			}
			else if (token.equals("START"))
			{
				tokens.expectToken("WITH");
				// The number is read before the type test, so START WITH on a non-auto-number
				// field is fully consumed before the error is thrown.
				int startingNumber = tokens.nextInt();
				
				if (fieldType != com.sforce.soap._2006._04.metadata.FieldType.AUTO_NUMBER)
					throw sfdcAdapter.errors.invalidOption("START WITH", inputTypeName);
				
				customField.setStartingNumber(startingNumber);
			}
			else
				throw ErrorCodes.error(11, token);
		}
		
		// The type is set only after the options, because NOT NULL may have changed LOOKUP to
		// MASTER_DETAIL.
		tokens.finish();
		customField.setType(fieldType);
		
		// The name-field check reads the type just set, so it must come after setType.
		if (isNameField)
		{
			if (!isAutoNumberOrNameField())
				throw sfdcAdapter.errors.nameFieldRequired();
		}
		else if (isTypeChecked)
		{
			// typeCode is the declared code, for example the TEXT code for VARCHAR(1000), even
			// after the switch to long text.
			int fieldTypeCode = objectMetadata.getTypeCode(fieldName);
			
			if (typeCode != fieldTypeCode)
				throw sfdcAdapter.errors.typeMismatch(fieldName, SforceTypes.typeName(fieldTypeCode));
		}
	}
	
	/**
	 * Accepts AUTO_NUMBER or TEXT of exactly 80: VARCHAR(80) qualifies, but VARCHAR(81) and
	 * VARCHAR(79) do not.
	 */
	private final boolean isAutoNumberOrNameField()
	{
		com.sforce.soap._2006._04.metadata.FieldType fieldType = customField.getType();
		
		if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.AUTO_NUMBER ||
			(fieldType == com.sforce.soap._2006._04.metadata.FieldType.TEXT &&
					customField.getLength().intValue() == 80))
			return true;
		else
			return false;
	}

	
	/**
	 * Keyword-style counterpart of parseDefinition: the type token is looked up without SQL
	 * translation, REFERENCE must be followed by LOOKUP or MASTERDETAIL and a table name, and only
	 * REQUIRED, UNIQUE and EXT_ID are allowed as options. For example "REFERENCE LOOKUP Account"
	 * links to the Account table at once.
	 */
	final void parseRelationshipField(com.obvivio.cloud.adapter.AbstractAdapter adapter,
		com.obvivio.cloud.adapter.metadata.MetadataObject table, String fieldName,
		com.obvivio.cloud.sql.SqlTokens tokens) throws AdapterException
	{
		SforceObjectMetadata objectMetadata = (SforceObjectMetadata)table.getDefinition();
		
		objectName = table.getName();
		String fieldNameUC = fieldName.toUpperCase();
		
		isNameField = objectMetadata.isNameField(fieldNameUC);
		isTypeChecked = objectMetadata.isTypeChecked(fieldNameUC);
		isCustom = objectMetadata.isCustom(fieldNameUC);
		
		customField.setLabel(fieldName);
		customField.setFullName(objectName + "." + fieldName + "__c");
		initLabel(fieldName);
		
		SforceAdapter sfdcAdapter = (SforceAdapter)adapter;
		String typeName = tokens.nextToken();
		Integer code = SforceTypes.typeCodes.get(typeName);
		
		if (code == null)
			throw ErrorCodes.error(16, typeName);
		
		typeCode = code.intValue();
		
		com.sforce.soap._2006._04.metadata.FieldType fieldType;
		
		if (typeCode == SforceTypes.REFERENCE)
		{
			String kwd = tokens.nextToken();
			
			if (kwd.equals(lookupKeyword))
				fieldType = com.sforce.soap._2006._04.metadata.FieldType.LOOKUP;
			else if (kwd.equals(masterDetailKeyword))
				fieldType = com.sforce.soap._2006._04.metadata.FieldType.MASTER_DETAIL;
			else
				throw ErrorCodes.error(11, kwd);
			
			String referentName = tokens.nextName();
			// The referenced table must already exist in the adapter's schema, or error 22 is
			// thrown.
			MetadataSet referentMetadata = adapter.getMetadata().getSchema().getTableByName(referentName);

			if (referentMetadata == null)
				throw ErrorCodes.error(22);
			
			// The type must be set before linkReference, which accepts LOOKUP or MASTER_DETAIL as
			// they are and refuses other non-text types.
			customField.setType(fieldType);
			linkReference(referentMetadata);
		}
		else
		{
			fieldType = SforceTypes.fieldType(typeCode);
			
			if (fieldType == null)
				throw ErrorCodes.error(16, typeName);
		}
		
		customField.setType(fieldType);
		
		boolean isNumeric = isNumeric(fieldType);
		int length = 0;
		int scale = 0;
		
		if (tokens.acceptToken("("))
		{
			// The number is read before acceptsLength is checked, so a length on a reference type
			// is consumed and then rejected with 11.
			length = tokens.nextInt();
			
			ErrorCodes.check(acceptsLength(fieldType), 11);
			
			if (length < 0)
				throw ErrorCodes.error(254);

			if (length > maxLengthFor(fieldType))
				throw ErrorCodes.error(254);

			if (isLongText(fieldType) && length < longTextMinLength)
				throw ErrorCodes.error(254);
			
			if (tokens.acceptToken(","))
			{
				ErrorCodes.check(hasScale(fieldType), 11);
				scale = tokens.nextInt();
			}

			tokens.expectToken(")");
		}
		else if (requiresLength(fieldType))
			throw ErrorCodes.error(253);
		
		if (isNumeric)
		{
			// Same rule as in parseDefinition: NUMBER(4,4) fails and NUMBER(6,2) passes.
			if (scale >= length)
				throw sfdcAdapter.errors.precisionScaleInvalid();

			customField.setPrecision(length);
			customField.setScale(scale);
		}
		
		if (isTextual(fieldType))
			customField.setLength(length);
		
		if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.LONG_TEXT_AREA)
			customField.setVisibleLines(3);
		else if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.HTML)
			customField.setVisibleLines(11);
		else if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.CHECKBOX)
			customField.setDefaultValue("false");
		
		for (String token = tokens.nextToken(); !token.equals(",") &&
				!token.equals(")") && token.length() != 0;
				token = tokens.nextToken())
		{
			if (token.equals(requiredKeyword))
			{
				// Both relationship types fail here, so master-detail can only come from the
				// MASTERDETAIL keyword.
				if (!isRequirable(fieldType))
					throw sfdcAdapter.errors.invalidOption(requiredKeyword, typeName);
				
				customField.setRequired(true);
			}
			else if (token.equals(uniqueKeyword))
			{
				if (!isUniquable(fieldType))
					throw sfdcAdapter.errors.invalidOption(uniqueKeyword, typeName);
				
				customField.setUnique(true);
			}
			else if (token.equals("EXT_ID"))
			{
				if (!isExternalIdCapable(fieldType))
					throw sfdcAdapter.errors.invalidOption("EXT_ID", typeName);
				
				customField.setExternalId(true);
			}
			else
				throw ErrorCodes.error(11, token);
		}
		
		tokens.finish();
	}
	
	
	/**
	 * Writes a column in SQL form, "Name TYPE(len[,scale]) [NOT NULL] [EXT_ID] [DEFAULT value]".
	 * For example, a nullable numeric spec with precision 10 and scale 2 gives "Amount
	 * NUMBER(10,2)"; constraint clauses come from appendConstraints.
	 */
	static void appendColumnDefinition(StringBuilder builder, com.obvivio.cloud.adapter.metadata.Column column) throws AdapterException
	{
		builder.append(column.getName());
		builder.append(" ");
		
		SforceFieldSpec fieldSpec = (SforceFieldSpec)column.getDefinition();
		int typeCode = fieldSpec.getTypeCode();
		
		// DOUBLE and INT are written out as NUMBER.
		if (typeCode == SforceTypes.DOUBLE || typeCode == SforceTypes.INT)
			typeCode = SforceTypes.NUMBER;
		
		builder.append(SforceTypes.typeName(typeCode));
		
		// A required reference writes NOT NULL here and becomes MASTER_DETAIL, which is not
		// requirable, so the NOT NULL below is not written twice.
		boolean isNotNull = !fieldSpec.isNullable();

		com.sforce.soap._2006._04.metadata.FieldType fieldType = SforceTypes.fieldType(typeCode);
		
		if (fieldType == null)
		{
			// ID writes only its type name; appendConstraints emits its PRIMARY KEY clause.
			if (typeCode == SforceTypes.ID)
				return;
			
			if (typeCode == SforceTypes.REFERENCE)
			{
				if (isNotNull)
				{
					fieldType = com.sforce.soap._2006._04.metadata.FieldType.MASTER_DETAIL;
					builder.append(" ");
					builder.append("NOT");
					builder.append(" ");
					builder.append("NULL");
				}
				else
					fieldType = com.sforce.soap._2006._04.metadata.FieldType.LOOKUP;
			}
			else
				throw ErrorCodes.error(16, fieldSpec.getColumnName());
		}
		else
		{
			boolean isNumeric = isNumeric(fieldType);
			boolean isBoolean = typeCode == SforceTypes.CHECKBOX;
			
			if (!isBoolean && acceptsLength(fieldType))
			{
				builder.append("(");
				// Numeric types write precision instead of length, then ",scale".
				int length = fieldSpec.getLength();
				
				if (isNumeric)
					length = fieldSpec.getPrecision();
				
				builder.append(length);
				
				if (hasScale(fieldType))
				{
					builder.append(",");
					builder.append(fieldSpec.getScale());
				}
				
				builder.append(")");
			}
		}

		if (isNotNull && isRequirable(fieldType))
		{
			builder.append(" ");
			builder.append("NOT");
			builder.append(" ");
			builder.append("NULL");
		}
		
		if (fieldSpec.isExternalId() && isExternalIdCapable(fieldType))
		{
			builder.append(" ");
			builder.append("EXT_ID");
		}
		
		// The stored default is written exactly as kept in the spec, with no quoting added here.
		String strValue = fieldSpec.getDefaultValue();
		
		if (strValue != null)
		{
			builder.append(" ");
			builder.append("DEFAULT");
			builder.append(" ");
			builder.append(strValue);
		}
	}
	
	/**
	 * Appends table-level clauses, each starting with ", ": PRIMARY KEY for an ID column, and
	 * FOREIGN KEY or UNIQUE for columns the object metadata does not type-check. For a reference
	 * the text in parentheses after the referenced table is this column's own object name.
	 */
	static void appendConstraints(StringBuilder builder, com.obvivio.cloud.adapter.metadata.Column column) throws AdapterException
	{
		SforceFieldSpec fieldSpec = (SforceFieldSpec)column.getDefinition();
		SforceObjectMetadata parentMetadata = (SforceObjectMetadata)fieldSpec.getTable().getDefinition();
		int typeCode = fieldSpec.getTypeCode();
		
		// Type-checked columns get no FOREIGN KEY or UNIQUE clause. Only ID still gets its
		// PRIMARY KEY.
		if (typeCode == SforceTypes.ID)
		{
			builder.append(",");
			builder.append(" ");
			builder.append("PRIMARY");
			builder.append(" ");
			builder.append("KEY");
			builder.append(" ");
			builder.append("(");
			builder.append(column.getName());
			builder.append(")");
		}
		else if (!parentMetadata.isTypeChecked(column.getName()))
		{
			if (typeCode == SforceTypes.REFERENCE)
			{
				builder.append(",");
				builder.append(" ");
				builder.append("FOREIGN");
				builder.append(" ");
				builder.append("KEY");
				builder.append(" ");
				builder.append("(");
				builder.append(column.getName());
				builder.append(")");
				builder.append(" ");
				builder.append("REFERENCES");
				builder.append(" ");
				
				// Each reference column needs a relationship in its table's map, or error 265 is
				// thrown naming the column.
				com.obvivio.cloud.adapter.metadata.Relationship relationshipDef = column.getTable(
					).getMap().findRelationshipForColumn(column);
				
				if (relationshipDef != null)
				{
					builder.append(relationshipDef.getPkTable().getName());
					builder.append(" ");
					builder.append("(");
					builder.append(parentMetadata.getObjectName());
					builder.append(")");
				}
				else
					throw ErrorCodes.error(265, column.getName());
			}
			else if (fieldSpec.isUnique() && isUniquable(SforceTypes.fieldType(typeCode)))
			{
				builder.append(",");
				builder.append(" ");
				builder.append("UNIQUE");
				builder.append(" ");
				builder.append("(");
				builder.append(column.getName());
				builder.append(")");
			}
		}
	}

	
	/**
	 * Writes a column in keyword form, "Name TYPE [T_LOOKUP|T_MASTERDETAIL Table] [(len[,scale])]
	 * [REQUIRED] [UNIQUE] [EXT_ID] [DEFAULT value]". For a lookup the relationship comes from the
	 * table's map, and it fails with 265 when none exists.
	 */
	static void appendFieldSpec(StringBuilder builder, com.obvivio.cloud.adapter.metadata.Column column) throws AdapterException
	{
		builder.append(column.getName());
		builder.append(" ");
		
		SforceFieldSpec fieldSpec = (SforceFieldSpec)column.getDefinition();
		int typeCode = fieldSpec.getTypeCode();
		
		if (typeCode == SforceTypes.DOUBLE || typeCode == SforceTypes.INT)
			typeCode = SforceTypes.NUMBER;
		
		builder.append(SforceTypes.typeName(typeCode));
		builder.append(" ");
		
		com.sforce.soap._2006._04.metadata.FieldType fieldType;
		boolean isLookup = fieldSpec.isLookup();
		boolean isNotNull = !fieldSpec.isNullable();
		
		// a required lookup is written as a master-detail relationship
		if (isLookup)
		{
			if (isNotNull)
			{
				fieldType = com.sforce.soap._2006._04.metadata.FieldType.MASTER_DETAIL;
				builder.append("T_MASTERDETAIL");
			}
			else
			{
				fieldType = com.sforce.soap._2006._04.metadata.FieldType.LOOKUP;
				builder.append("T_LOOKUP");
			}
			
			builder.append(" ");
			
			com.obvivio.cloud.adapter.metadata.Relationship relationshipDef = column.getTable(
				).getMap().findRelationshipForColumn(column);

			if (relationshipDef != null)
				builder.append(relationshipDef.getPkTable().getName());
			else
				throw ErrorCodes.error(265, column.getName());
		}
		else
		{
			fieldType = SforceTypes.fieldType(typeCode);
			
			if (fieldType == null)
				throw ErrorCodes.error(16, fieldSpec.getColumnName());
		}
		
		boolean isNumeric = isNumeric(fieldType);
		boolean isBoolean = typeCode == SforceTypes.CHECKBOX;
		
		// Lookup and master-detail accept no length and are not requirable, so a relationship
		// column gets no parentheses and no REQUIRED.
		if (!isBoolean && acceptsLength(fieldType))
		{
			builder.append("(");
			int length = fieldSpec.getLength();
			
			if (isNumeric)
				length = fieldSpec.getPrecision();
			
			builder.append(length);
			
			if (hasScale(fieldType))
			{
				builder.append(",");
				builder.append(fieldSpec.getScale());
			}
			
			builder.append(")");
		}
		
		if (isNotNull && isRequirable(fieldType))
		{
			builder.append(" ");
			builder.append(requiredKeyword);
		}
		
		if (fieldSpec.isUnique() && isUniquable(fieldType))
		{
			builder.append(" ");
			builder.append(uniqueKeyword);
		}
		
		if (fieldSpec.isExternalId() && isExternalIdCapable(fieldType))
		{
			builder.append(" ");
			builder.append("EXT_ID");
		}
		
		String strValue = fieldSpec.getDefaultValue();
		
		if (strValue != null)
		{
			builder.append(" ");
			builder.append("DEFAULT");
			builder.append(" ");
			builder.append(strValue);
		}
	}
	

	@Override
	public boolean isCustomField()
	{
		return isCustom;
	}
	
	/**
	 * The error names the declared type; customField is not touched.
	 */
	@Override
	public void validateCustom() throws AdapterException
	{
		if (!isCustom)
			throw ErrorCodes.error(16, SforceTypes.typeName(typeCode));
	}

	/**
	 * Sets referenceTo and the relationship name and label for the object referenced. A TEXT field
	 * of length 18 is converted into a relationship type; any type other than LOOKUP or
	 * MASTER_DETAIL fails with error 16. The name is the object name without "__c" plus the field
	 * label, cut to 40 characters; for example "Invoice__c" with label "Customer" gives
	 * "InvoiceCustomer".
	 */
	@Override
	public void linkReference(com.obvivio.cloud.adapter.metadata.MetadataObject object) throws AdapterException
	{
		parent = object;
		
		com.sforce.soap._2006._04.metadata.FieldType fieldType = customField.getType();
		com.sforce.soap._2006._04.metadata.FieldType referentType;
		
		// an id-length text field becomes a lookup, or a master-detail when required
		if (fieldType == com.sforce.soap._2006._04.metadata.FieldType.TEXT &&
				customField.getLength().intValue() == idLength)
		{
			customField.setLength(null);
			
			Boolean required = customField.isRequired();
			
			if (required != null && required.booleanValue() == true)
			{
				// Required becomes master-detail with relationship order 0, and required is then
				// cleared because isRequirable refuses relationship types.
				customField.setRelationshipOrder(0);
				referentType = com.sforce.soap._2006._04.metadata.FieldType.MASTER_DETAIL;
			}
			else
				referentType = com.sforce.soap._2006._04.metadata.FieldType.LOOKUP;
			
			customField.setRequired(null);
			customField.setType(referentType);
		}
		else
		{
			if (fieldType != com.sforce.soap._2006._04.metadata.FieldType.MASTER_DETAIL &&
					fieldType != com.sforce.soap._2006._04.metadata.FieldType.LOOKUP)
				throw ErrorCodes.error(16, fieldType.toString());
		}
		
		customField.setReferenceTo(parent.getName());
		
		String label = objectName;
		
		if (label.endsWith("__c"))
			label = label.substring(0, label.length() - 3);
		
		label += getLabel();
		
		if (label.length() > 40)
			label = label.substring(0, 40);
		
		customField.setRelationshipName(label);
		customField.setRelationshipLabel(label);
	}
	
	/**
	 * Long-text fields are skipped silently rather than failing.
	 */
	@Override
	public void applyUnique() throws AdapterException
	{
		if (isUniquable(customField.getType()))
			customField.setUnique(true);
	}

	@Override
	public com.obvivio.cloud.adapter.metadata.MetadataObject getParent()
	{
		return parent;
	}

	/**
	 * Converts only while parent is null, that is, before any linkReference, and leaves
	 * type-checked columns as references. The TEXT of idLength that it leaves is the shape
	 * linkReference later turns back into a lookup.
	 */
	@Override
	public void prepareLookup(AbstractAdapter adapter) throws AdapterException
	{
		// an unresolved reference column is kept as plain id text
		if (typeCode == SforceTypes.REFERENCE && parent == null && !isTypeChecked)
		{
			customField.setType(com.sforce.soap._2006._04.metadata.FieldType.TEXT);
			// typeCode changes too, so getTypeCode and validateCustom report TEXT from here on.
			typeCode = SforceTypes.TEXT;
			customField.setLength(SforceFieldMetadata.idLength);
		}
	}
}
