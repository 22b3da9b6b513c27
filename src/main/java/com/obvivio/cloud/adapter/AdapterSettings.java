package com.obvivio.cloud.adapter;

/**
 * The connection settings of an adapter.
 */
public interface AdapterSettings
{
}
