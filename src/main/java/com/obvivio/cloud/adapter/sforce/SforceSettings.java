/*
 * Parses the connection property string into package-visible fields that the adapter reads through
 * the getters. A key that appears twice takes its last value.
 */
package com.obvivio.cloud.adapter.sforce;

import com.obvivio.cloud.adapter.AdapterSettings;

import java.util.Locale;

/**
 * Connection settings, parsed from the connection property string "Key=Value;Key=Value". Keys are
 * case-insensitive; unknown keys are ignored and absent keys keep their defaults.
 */
public class SforceSettings implements AdapterSettings
{
	String user;

	String password;

	/**
	 * The default ends in the API version, for example ".../Soap/u/28.0"; a LoginURL key replaces
	 * the whole address.
	 */
	String loginUrl = "https://login.salesforce.com/services/Soap/u/" + SforceDriver.API_VERSION;

	String schemaMap;

	int batchSize;

	int bulkThreshold = 1000;

	boolean enableBulkLoad;

	int retryCount = 2;

	/**
	 * Read and connect timeout of each call, and the longest wait for a metadata request.
	 */
	int timeoutMillis = 60000;

	int enableTestProcs;

	int chunkMode;

	int compressMode;

	int logSoap;

	int maxDescribeObjects = 100;

	public SforceSettings(String properties)
	{
		// A null string keeps every default.
		if (properties == null)
			return;
		for (String pair : properties.split(";"))
		{
			// Pieces without '=', including the empty ones from ";;" or a trailing ";", are
			// skipped.
			int eq = pair.indexOf('=');
			if (eq < 0)
				continue;
			// Locale.ROOT keeps the lower-casing independent of the default locale. Only the key
			// is split at the first '=', so "Password=a=b" gives "a=b", and the value keeps its
			// case.
			String key = pair.substring(0, eq).trim().toLowerCase(Locale.ROOT);
			String value = pair.substring(eq + 1).trim();
			// Numeric keys use parseInt, so a non-numeric value throws NumberFormatException from
			// the constructor. EnableBulkLoad is on only for "true" in any case or "1", and
			// EnableTestProcs maps true and false to 1 and 0.
			if (key.equals("user"))
				user = value;
			else if (key.equals("password"))
				password = value;
			else if (key.equals("loginurl"))
				loginUrl = value;
			else if (key.equals("schemamap"))
				schemaMap = value;
			else if (key.equals("batchsize"))
				batchSize = Integer.parseInt(value);
			else if (key.equals("bulkthreshold"))
				bulkThreshold = Integer.parseInt(value);
			else if (key.equals("enablebulkload"))
				enableBulkLoad = value.equalsIgnoreCase("true") || value.equals("1");
			else if (key.equals("retrycount"))
				retryCount = Integer.parseInt(value);
			else if (key.equals("timeout"))
				timeoutMillis = Integer.parseInt(value);
			else if (key.equals("enabletestprocs"))
				enableTestProcs = value.equalsIgnoreCase("true") ? 1 : value.equalsIgnoreCase("false") ? 0 : Integer.parseInt(value);
			else if (key.equals("chunkmode"))
				chunkMode = Integer.parseInt(value);
			else if (key.equals("compressmode"))
				compressMode = Integer.parseInt(value);
			else if (key.equals("logsoap"))
				logSoap = Integer.parseInt(value);
			else if (key.equals("maxdescribeobjects"))
				maxDescribeObjects = Integer.parseInt(value);
		}
	}

	public String getUser() { return user; }
	public String getLoginUrl() { return loginUrl; }
	public int getBatchSize() { return batchSize; }
	public int getBulkThreshold() { return bulkThreshold; }
	public boolean isEnableBulkLoad() { return enableBulkLoad; }
	public int getRetryCount() { return retryCount; }
	public int getEnableTestProcs() { return enableTestProcs; }
	public int getChunkMode() { return chunkMode; }
	public int getCompressMode() { return compressMode; }
	public int getLogSoap() { return logSoap; }
	public int getMaxDescribeObjects() { return maxDescribeObjects; }

	/**
	 * The settings for the log, without the password.
	 */
	public String getConnectDescription()
	{
		// Fields that were never set appear as "null".
		return "User=" + user + ";LoginURL=" + loginUrl + ";SchemaMap=" + schemaMap;
	}
}
