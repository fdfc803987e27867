/*
 * Converted billing result plus a token; the tests expect it empty.
 */
package billing

data class TokenResponse(val result: Any?, val token: String)
