/*
 * Sent to Dart by Java serialization; originalTransactionId may be null.
 */
package billing

import java.io.Serializable

data class PurchaseParams(val originalTransactionId: String?, val token: String, val products: List<ProductWrapper>) : Serializable
