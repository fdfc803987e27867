/*
 * A billing-library product; ResultConverter reads type "subs" as SUBS.
 */
package purchases

data class BillingProduct(val id: String, val label: String?, val type: String)
