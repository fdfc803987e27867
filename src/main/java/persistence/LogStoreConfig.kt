/*
 * Maximum event age in milliseconds and maximum storage size in bytes.
 */
package persistence

data class LogStoreConfig(val maxAgeMs: Long, val maxStorageSizeInBytes: Long)
