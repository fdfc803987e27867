package io.flutter.plugin.editing

import org.json.JSONObject
import purchases.BillingProduct

// The user's choice of alternative billing, as the billing library reports it.
class AlternativeBillingChoice(val json: JSONObject, val products: ArrayList<BillingProduct>)
