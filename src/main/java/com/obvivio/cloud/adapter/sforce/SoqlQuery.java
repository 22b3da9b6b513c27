package com.obvivio.cloud.adapter.sforce;

/**
 * A built SOQL text and the row positions of the IsDeleted and LastModifiedDate columns (-1 when
 * not selected).
 */
final class SoqlQuery
{
	String soql;

	int isDeletedIndex = -1;

	int lastModifiedIndex = -1;
}
