package com.obvivio.cloud.adapter;

/**
 * A native table (object) that the adapter reads and writes.
 */
public interface Table
{
}
