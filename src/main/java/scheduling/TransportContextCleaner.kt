/*
 * Carries the store and the scheduler that contexts with events go to.
 */
package scheduling

import persistence.LogStoreDatabase

class TransportContextCleaner(val store: LogStoreDatabase, val scheduler: SchedulerInterface)
