/*
 * Current database size in bytes against the configured maximum.
 */
package metrics

data class GlobalMetrics(val currentCacheSizeBytes: Long, val maxCacheSizeBytes: Long)
