package com.obvivio.cloud.error;

/**
 * The error type of the back end: a message, the SQLSTATE reported to the driver and a vendor
 * code (the ErrorCodes number when the error comes from the message bundle).
 */
public class AdapterException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String sqlState;
	private final int vendorCode;

	public AdapterException(String message, String sqlState, int vendorCode) {
		super(message);
		this.sqlState = sqlState;
		this.vendorCode = vendorCode;
	}

	/**
	 * Returns the five-character SQLSTATE.
	 */
	public String getSqlState() {
		return sqlState;
	}

	/**
	 * Returns the vendor code.
	 */
	public int getVendorCode() {
		return vendorCode;
	}

	/**
	 * Same as getVendorCode.
	 */
	public int getCode() {
		return vendorCode;
	}
}
