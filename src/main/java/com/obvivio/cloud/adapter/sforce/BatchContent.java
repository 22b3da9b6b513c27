package com.obvivio.cloud.adapter.sforce;

import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.RequestEntity;

import java.nio.charset.StandardCharsets;

/**
 * The rows of one Bulk API batch, as the CSV text that is posted to the job.
 */
class BatchContent
{
	private final String text;

	BatchContent(String text)
	{
		this.text = text;
	}

	final String getText()
	{
		return text;
	}

	/**
	 * The text as UTF-8, with the content type of a CSV batch.
	 */
	final RequestEntity getRequestEntity()
	{
		return new ByteArrayRequestEntity(text.getBytes(StandardCharsets.UTF_8),
				"text/csv; charset=UTF-8");
	}
}
