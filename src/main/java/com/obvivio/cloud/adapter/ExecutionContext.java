package com.obvivio.cloud.adapter;

import com.obvivio.cloud.error.AdapterException;

/**
 * The statement being run: it counts the work units the adapter announces and collects its
 * warnings.
 */
public interface ExecutionContext extends CallListener
{
	void addWorkUnits(int count);
	
	void addWarning(AdapterException warning);
}
