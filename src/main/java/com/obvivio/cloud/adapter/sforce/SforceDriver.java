package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.AdapterContext;
import com.obvivio.cloud.adapter.AdapterDriver;
import com.obvivio.cloud.adapter.ExecutionContext;
import com.obvivio.cloud.adapter.metadata.MetadataContext;
import com.obvivio.cloud.error.AdapterException;

import java.util.logging.Logger;

/**
 * The Salesforce adapter driver: it creates the adapters of a connection and logs them in
 * through the partner API version it holds.
 */
public class SforceDriver implements AdapterDriver
{
	/**
	 * The partner API version, part of the default login address and of the bulk request paths.
	 */
	static final String API_VERSION = "28.0";

	final FaultTranslator faultTranslator = new FaultTranslator(
			Logger.getLogger("com.obvivio.cloud.adapter"));

	/**
	 * No capability restrictions: stale caches may be refreshed.
	 */
	public int getLevel()
	{
		return 0;
	}

	/**
	 * Creates a (not yet connected) adapter from the connection property string.
	 */
	public SforceAdapter createAdapter(AdapterContext context, String properties,
			MetadataContext metadataContext)
	{
		return new SforceAdapter(this, context, new SforceSettings(properties), metadataContext);
	}

	/**
	 * Logs in and returns the client of the new session.
	 */
	final PartnerClient connect(Logger logger, SforceSettings settings,
			ExecutionContext executionContext) throws AdapterException
	{
		PartnerClient client = new PartnerClient(logger, faultTranslator, settings);
		client.login(settings, executionContext);
		return client;
	}
}
