package com.obvivio.cloud.adapter.metadata;

/**
 * Describes the key that a keyed table operation looks rows up by.
 */
public class KeySpec
{
}
