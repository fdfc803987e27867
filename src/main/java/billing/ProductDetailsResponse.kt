/*
 * A converted billing result together with the products converted for Dart.
 */
package billing

data class ProductDetailsResponse(val result: Any?, val products: List<ProductWrapper>)
