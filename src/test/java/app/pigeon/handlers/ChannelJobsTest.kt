/*
 * Checks the webview and key-event paths: instances Dart creates land in PigeonApi's map, a reused
 * identifier gets an error reply, and key-event replies complete the ResultSink. It also checks
 * that failed strong-reference removals and pigeon_newInstance calls are logged or reported.
 * Replies are collected in order, and logs are read from ShadowLog by tag.
 */
package app.pigeon.handlers

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import replies.ReplyCallback
import webview.InstanceHolder
import webview.KeyEventChannelHolder
import webview.PigeonApi
import webview.PigeonException
import webview.PigeonHostApi
import webview.PigeonRegistrar
import webview.ResultCallbackAdapter
import webview.StringResultCallbackAdapter
import webview.StrongReferenceHolder

@RunWith(RobolectricTestRunner::class)
class ChannelJobsTest {
  private val api = PigeonApi()
  /**
   * holder reaches api through the registrar, so the tests can inspect what the handler stored.
   */
  private val holder = InstanceHolder(PigeonRegistrar(api))
  private val replies = ArrayList<Any?>()
  private val reply = object : ReplyCallback {
    override fun reply(response: Any?) {
      replies.add(response)
    }
  }

  /**
   * Only the message text of each log entry under the tag, in order.
   */
  private fun messages(tag: String): List<String> {
    return ShadowLog.getLogsForTag(tag).map { it.msg }
  }

  @Test
  fun dartCreatesNativeInstances() {
    // Kind 21 with [7] stores a ResultCallbackAdapter under 7; kind 5 with [8, "channel"] stores a
    // StringResultCallbackAdapter under 8.
    PigeonMessageHandler(21, holder).onMessage(listOf(7L), reply)
    PigeonMessageHandler(5, holder).onMessage(listOf(8L, "channel"), reply)

    // A successful creation answers [null].
    assertEquals(listOf(listOf(null), listOf(null)), replies)
    assertSame(holder, (api.instances[7L] as ResultCallbackAdapter).holder)
    assertEquals("channel", (api.instances[8L] as StringResultCallbackAdapter).text)
  }

  @Test
  fun identifierInUseGetsErrorReply() {
    PigeonMessageHandler(21, holder).onMessage(listOf(7L), reply)
    val first = api.instances[7L]
    // PigeonApi refuses a second instance for 7 by throwing IllegalArgumentException.
    PigeonMessageHandler(21, holder).onMessage(listOf(7L), reply)

    // The error reply holds the exception's class name, its text, and its cause and stack trace.
    val error = replies[1] as List<*>
    assertEquals("IllegalArgumentException", error[0])
    assertEquals("java.lang.IllegalArgumentException: Identifier already holds an instance: 7", error[1])
    assertTrue((error[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
    // The check throws before storing, so the first instance stays.
    assertSame(first, api.instances[7L])
  }

  @Test
  fun keyEventReplyCompletesSink() {
    val handled = ArrayList<Boolean>()
    val handler = PigeonMessageHandler(0, KeyEventChannelHolder { handled.add(it) })
    // The reply's "handled" value goes straight to the sink.
    handler.reply(JSONObject("{\"handled\": true}"))
    handler.reply(JSONObject("{\"handled\": false}"))
    assertEquals(listOf(true, false), handled)
    assertEquals(emptyList<String>(), messages("KeyEventChannel"))
  }

  @Test
  fun keyEventReplyWithoutHandledCompletesFalse() {
    val handled = ArrayList<Boolean>()
    val handler = PigeonMessageHandler(0, KeyEventChannelHolder { handled.add(it) })
    // A null reply completes the sink with false and logs nothing.
    handler.reply(null)
    assertEquals(emptyList<String>(), messages("KeyEventChannel"))
    // A reply without "handled" logs a JSONException and still completes false.
    handler.reply(JSONObject("{}"))
    assertEquals(listOf(false, false), handled)
    assertTrue(messages("KeyEventChannel").single().startsWith("Unable to unpack JSON message: org.json.JSONException"))
  }

  @Test
  fun removeStrongReferenceErrorIsReported() {
    val handler = PigeonMessageHandler(14, StrongReferenceHolder(42))
    // [null] is success, so neither tag logs anything.
    handler.reply(listOf(null))
    assertEquals(emptyList<String>(), messages("ErrorReporter") + messages("PigeonProxyApiRegistrar"))

    handler.reply(listOf("code", "message", "details"))
    // A non-list answer means no handler; each of the two failures logs once under each tag.
    handler.reply("no handler")
    // A channel-error has empty details, so its line ends in "details: ".
    assertEquals(
      listOf(
        "code: message, details: details",
        "channel-error: Unable to establish connection on channel: " +
          "'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'., details: "
      ),
      messages("ErrorReporter")
    )
    // List(2) builds the same message twice, once for each failure.
    assertEquals(
      List(2) { "Failed to remove Dart strong reference with identifier: 42" },
      messages("PigeonProxyApiRegistrar")
    )
  }

  @Test
  fun newInstanceErrorFailsCallback() {
    val results = ArrayList<Result<Unit>>()
    val handler = PigeonMessageHandler(19, PigeonHostApi { results.add(it) })
    // Success leaves the callback uncalled.
    handler.reply(listOf(null))
    assertEquals(0, results.size)

    handler.reply(listOf("code", "message", "details"))
    // A null answer fails with channel-error; the error list keeps its code, message and details.
    handler.reply(null)
    val errors = results.map { it.exceptionOrNull() as PigeonException }
    assertEquals(listOf("code", "channel-error"), errors.map { it.code })
    assertEquals(
      listOf(
        "message",
        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'."
      ),
      errors.map { it.message }
    )
    assertEquals(listOf("details", ""), errors.map { it.details })
    assertNull(results.firstOrNull { it.isSuccess })
  }
}
