package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.ErrorFactory;
import com.obvivio.cloud.adapter.RowError;
import com.obvivio.cloud.error.AdapterException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Logger;

/**
 * Turns SOAP faults, transport errors and server error results into AdapterExceptions with their
 * SQLSTATEs. 08S01 (communication failure, or an invalid session) makes the adapter log in again,
 * HYT00 (timeout) makes read calls retry; 01000 is used for warnings.
 */
public class FaultTranslator extends ErrorFactory
{
	final Logger logger;

	FaultTranslator(Logger logger)
	{
		this.logger = logger;
	}

	final AdapterException alreadyConnected()
	{
		return new AdapterException("The connection is already open", "08002", 0);
	}

	final AdapterException notConnected()
	{
		return new AdapterException("The connection is not open", "08003", 0);
	}

	final AdapterException queryTooLong(int maxLength)
	{
		return new AdapterException("The SOQL query is longer than " + maxLength + " characters",
				"54000", 0);
	}

	final AdapterException retrySucceeded(int retryCount)
	{
		return new AdapterException("The operation succeeded after " + retryCount + " retries",
				"01000", 0);
	}

	final AdapterException failoverSucceeded()
	{
		return new AdapterException("The connection was lost and has been reestablished", "01000", 0);
	}

	final AdapterException metadataTimeout()
	{
		return new AdapterException("Timed out waiting for a metadata request", "HYT00", 0);
	}

	final AdapterException metadataError(Object statusCode, String message)
	{
		return new AdapterException("Metadata request failed: " + statusCode + ": " + message,
				"HY000", 0);
	}

	final AdapterException configurationError(Exception cause)
	{
		AdapterException e = new AdapterException("Configuration error: " + cause.getMessage(),
				"HY000", 0);
		e.initCause(cause);
		return e;
	}

	final AdapterException loginError()
	{
		return new AdapterException("The session is not logged in", "28000", 0);
	}

	final AdapterException missingUrl()
	{
		return new AdapterException("The report page names no URL to post to", "HY000", 0);
	}

	final AdapterException invalidValue(String label, String value)
	{
		return new AdapterException("Invalid value for parameter " + label + ": " + value,
				"22023", 0);
	}

	/**
	 * An HTTP status other than 200 from a bulk or report request.
	 */
	final AdapterException errorForStatus(int status)
	{
		String state = (status == 401) ? "08S01" : (status == 408) ? "HYT00" : "HY000";
		return new AdapterException("The server answered with HTTP status " + status, state, 0);
	}

	final AdapterException ioError(IOException error)
	{
		return wrapError(error);
	}

	/**
	 * Wraps an exception from a call that is not a SOAP call, such as an HTTP request.
	 */
	final AdapterException wrapError(Exception error)
	{
		if (error instanceof AdapterException)
			return (AdapterException) error;
		AdapterException e = new AdapterException(String.valueOf(error.getMessage()),
				stateOf(error), 0);
		e.initCause(error);
		return e;
	}

	/**
	 * Translates a fault or WebServiceException of a SOAP call. A login fault gives 28000, an
	 * invalid session 08S01 (the adapter then logs in again, unless this was the login itself).
	 */
	final AdapterException translate(Exception error, boolean login)
	{
		String message = String.valueOf(error.getMessage());
		String state;
		if (login && error.getClass().getSimpleName().equals("LoginFault"))
			state = "28000";
		else if (!login && message.indexOf("INVALID_SESSION_ID") != -1)
			state = "08S01";
		else if (error.getClass().getName().startsWith("com.sforce."))
			state = "HY000";
		else
			state = stateOf(error);
		logger.fine("SOAP ERROR: " + state + " " + message);
		AdapterException e = new AdapterException(message, state, 0);
		e.initCause(error);
		return e;
	}

	/**
	 * HYT00 for a timeout anywhere in the cause chain, 08S01 for other transport failures, HY000
	 * otherwise.
	 */
	private static String stateOf(Throwable error)
	{
		for (Throwable t = error; t != null; t = t.getCause())
		{
			if (t instanceof SocketTimeoutException || t instanceof InterruptedIOException)
				return "HYT00";
			if (t instanceof ConnectException || t instanceof SocketException
					|| t instanceof UnknownHostException || t instanceof IOException)
				return "08S01";
		}
		return "HY000";
	}

	/**
	 * The first error of a row's result as the row's error.
	 */
	final RowError translateError(int statementIndex, int rowIndex,
			com.sforce.soap.partner.Error error)
	{
		String message = error.getStatusCode() + ": " + error.getMessage();
		return new RowError(statementIndex, rowIndex, message, "HY000", 0);
	}
}
