/*
 * Converts billing-library values for Dart: each BillingProduct becomes a ProductWrapper, SUBS
 * only for "subs", and PluginResult(7, "Item already owned") becomes [7, "Item already owned"].
 */
package conversion

import billing.ProductType
import billing.ProductWrapper
import purchases.BillingProduct
import purchases.PluginResult

object ResultConverter {
  // Sent to Dart as [response code, debug message].
  fun convertResult(result: PluginResult): Any? {
    return listOf(result.responseCode, result.debugMessage)
  }

  fun convertList(list: List<Any?>): List<ProductWrapper> {
    return list.map {
      val product = it as BillingProduct
      ProductWrapper(product.id, product.label, if (product.type == "subs") ProductType.SUBS else ProductType.INAPP)
    }
  }
}
