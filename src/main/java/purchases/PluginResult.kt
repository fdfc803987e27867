package purchases

// The billing library's result of a call.
data class PluginResult(val responseCode: Int, val debugMessage: String)
