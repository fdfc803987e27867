// Stand-in for the host's job scheduler: keeps each context, attempt number and force flag that it is given.
package scheduling

import runtime.TransportContext

class JobSchedulerStub : SchedulerInterface {
  val scheduled = ArrayList<Triple<TransportContext, Int, Boolean>>()

  override fun schedule(context: TransportContext, attemptNumber: Int, force: Boolean) {
    scheduled.add(Triple(context, attemptNumber, force))
  }
}
