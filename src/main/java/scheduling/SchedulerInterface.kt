package scheduling

import runtime.TransportContext

// The host's job scheduler, handed in.
interface SchedulerInterface {
  fun schedule(context: TransportContext, attemptNumber: Int, force: Boolean)
}
