package com.obvivio.cloud.adapter;

import com.obvivio.cloud.error.AdapterException;

/**
 * Told just before each call to the server; it may refuse the call by throwing.
 */
public interface CallListener
{
	void beforeCall() throws AdapterException;
}
