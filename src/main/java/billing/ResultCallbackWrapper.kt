/*
 * Routes a Result to EmptyResponse: success goes to success(), any failure to error(), which logs
 * it.
 */
package billing

class ResultCallbackWrapper(val response: EmptyResponse, val kind: Int) : (Result<Unit>) -> Unit {
  override fun invoke(result: Result<Unit>) {
    val error = result.exceptionOrNull()
    if (error == null) {
      response.success()
    } else {
      response.error(error)
    }
  }
}
