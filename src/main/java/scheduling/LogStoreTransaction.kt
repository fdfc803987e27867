/*
 * Carries the store; the tests hand it over to reset the metrics.
 */
package scheduling

import persistence.LogStoreDatabase

class LogStoreTransaction(val store: LogStoreDatabase)
