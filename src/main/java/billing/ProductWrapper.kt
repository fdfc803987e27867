/*
 * Serializable, so BillingMethodCodec's Java serialization can send it to Dart.
 */
package billing

import java.io.Serializable

data class ProductWrapper(val id: String, val label: String?, val type: ProductType) : Serializable
