/*
 * Checks the billing paths through FlutterEngineStub: results sent back to Dart,
 * alternative-billing choices sent on the callback channel, and how Dart's answers end. Any
 * failure shows up as one PigeonException logged under the EmptyResponse tag and read back from
 * ShadowLog.
 */
package app.pigeon.handlers

import billing.InAppPurchaseHandler
import billing.ProductDetailsResponse
import billing.ProductType
import billing.ProductWrapper
import billing.PurchaseParams
import billing.TokenResponse
import billing.VoidResponse
import flutter.FlutterEngineStub
import io.flutter.plugin.editing.AlternativeBillingChoice
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import purchases.BillingProduct
import purchases.PluginResult
import replies.ReplyCallback
import results.PigeonResultChannel
import webview.PigeonException

@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
  /**
   * Must equal the channel the handler sends on, or the stub finds no Dart handler.
   */
  private val channelName = "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling"
  /**
   * JUnit builds a new test object for each test, so handlers set here never carry over between
   * tests.
   */
  private val engine = FlutterEngineStub()
  private val products = arrayListOf(BillingProduct("p1", "First", "inapp"), BillingProduct("p2", null, "subs"))
  /**
   * The expected conversion of products: "inapp" gives INAPP, "subs" gives SUBS, and a null label
   * stays null.
   */
  private val wrappers = listOf(ProductWrapper("p1", "First", ProductType.INAPP), ProductWrapper("p2", null, ProductType.SUBS))

  private fun choose(originalId: String) {
    val json = JSONObject().put("originalExternalTransactionId", originalId).put("externalTransactionToken", "token")
    PigeonMessageHandler(0, InAppPurchaseHandler(engine)).onUserSelectedAlternativeBilling(AlternativeBillingChoice(json, products))
  }

  private fun loggedError(): PigeonException {
    // single() fails the test unless exactly one error was logged.
    return ShadowLog.getLogsForTag("EmptyResponse").single().throwable as PigeonException
  }

  @Test
  fun billingResultsAnswerDart() {
    val replies = ArrayList<Any?>()
    val handler = PigeonMessageHandler(0, PigeonResultChannel(object : ReplyCallback {
      override fun reply(response: Any?) {
        replies.add(response)
      }
    }))
    val result = PluginResult(7, "Item already owned")
    handler.sendResult(result)
    handler.sendVoidResponse(result)
    handler.sendTokenResponse(result)
    handler.sendProductDetails(result, products)

    val converted = listOf(7, "Item already owned")
    // Each send answers once, as a one-element list, in call order, and every reply carries [7,
    // "Item already owned"].
    assertEquals(
      listOf(
        listOf(converted),
        listOf(VoidResponse(converted, "")),
        listOf(TokenResponse(converted, "")),
        listOf(ProductDetailsResponse(converted, wrappers))
      ),
      replies
    )
  }

  @Test
  fun alternativeBillingChoiceReachesDart() {
    val received = ArrayList<Any?>()
    engine.setMessageHandler(channelName) {
      received.add(it)
      // A one-element answer counts as success, so nothing is logged.
      listOf(null)
    }
    choose("original")
    // An empty original ID must reach Dart as null.
    choose("")

    assertEquals(
      listOf(listOf(PurchaseParams("original", "token", wrappers)), listOf(PurchaseParams(null, "token", wrappers))),
      received
    )
    assertEquals(0, ShadowLog.getLogsForTag("EmptyResponse").size)
  }

  @Test
  fun dartErrorIsLogged() {
    // A three-element answer is read as code, message and details.
    engine.setMessageHandler(channelName) { listOf("code", "message", "details") }
    choose("")
    val error = loggedError()
    assertEquals(listOf("code", "message", "details"), listOf(error.code, error.message, error.details))
  }

  @Test
  fun missingDartHandlerIsLogged() {
    // No handler is set, so the stub answers null, which becomes a channel-error.
    choose("")
    val error = loggedError()
    assertEquals("channel-error", error.code)
    assertEquals("Unable to establish connection on channel: '" + channelName + "'.", error.message)
  }
}
