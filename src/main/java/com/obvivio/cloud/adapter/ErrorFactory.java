package com.obvivio.cloud.adapter;

import com.obvivio.cloud.error.AdapterException;
import com.obvivio.cloud.error.ErrorCodes;

import javax.xml.stream.XMLStreamException;

/**
 * Creates the adapter's AdapterExceptions. The static methods serve the metadata and value
 * classes; an instance (kept by the adapter) creates the errors of table definitions.
 */
public class ErrorFactory {

	/**
	 * Wraps an unexpected exception; the cause is kept.
	 */
	public static AdapterException createException(Throwable cause) {
		AdapterException e = ErrorCodes.error(320, cause.getMessage());
		e.initCause(cause);
		return e;
	}

	/**
	 * A double that Salesforce cannot hold, such as an infinity.
	 */
	public static AdapterException createException(double value) {
		return ErrorCodes.error(321, Double.toString(value));
	}

	/**
	 * A timestamp with a fraction of a millisecond, which Salesforce does not accept.
	 */
	public static AdapterException createNanosException() {
		return ErrorCodes.error(322);
	}

	/**
	 * A failure reading or writing an XML document; the cause is kept.
	 */
	public static AdapterException createStreamError(XMLStreamException cause) {
		AdapterException e = ErrorCodes.error(323, cause.getMessage());
		e.initCause(cause);
		return e;
	}

	/**
	 * A schema or map file whose version is not the expected one.
	 */
	public static AdapterException createVersionError(String filename, int found, int expected) {
		return ErrorCodes.error(324, filename, found, expected);
	}

	/**
	 * A relationship of an object names an object that the schema does not have.
	 */
	public static AdapterException createObjectNotFoundError(String objectName,
			String relationshipName, String missingObjectName) {
		return ErrorCodes.error(325, objectName, relationshipName, missingObjectName);
	}

	/**
	 * A relationship of an object names a field that its object does not have.
	 */
	public static AdapterException createFieldNotFoundError(String objectName,
			String relationshipName, String missingFieldName) {
		return ErrorCodes.error(326, objectName, relationshipName, missingFieldName);
	}

	/**
	 * PRIMARY KEY on a field of an object that is not custom.
	 */
	public AdapterException primaryKeyNotAllowed(String objectName) {
		return ErrorCodes.error(330, objectName);
	}

	/**
	 * A scale that is not below the precision.
	 */
	public AdapterException precisionScaleInvalid() {
		return ErrorCodes.error(331);
	}

	/**
	 * A column option that the column's type does not take.
	 */
	public AdapterException invalidOption(String option, String typeName) {
		return ErrorCodes.error(332, option, typeName);
	}

	/**
	 * A name field that is neither an auto number nor TEXT(80).
	 */
	public AdapterException nameFieldRequired() {
		return ErrorCodes.error(333);
	}

	/**
	 * A field defined with another type than the one the object records for it.
	 */
	public AdapterException typeMismatch(String fieldName, String typeName) {
		return ErrorCodes.error(334, fieldName, typeName);
	}
}
