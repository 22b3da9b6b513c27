package com.obvivio.cloud.sql;

/**
 * The condition that a cache definition's FILTER clause puts on the rows it caches.
 */
class CacheCondition {
}
