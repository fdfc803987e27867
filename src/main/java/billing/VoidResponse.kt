/*
 * Converted billing result plus text; the tests expect it empty.
 */
package billing

data class VoidResponse(val result: Any?, val text: String)
