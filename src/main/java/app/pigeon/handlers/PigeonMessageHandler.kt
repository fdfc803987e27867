/*
 * Runs one of several unrelated jobs, picked by the constructor's `kind`, against a `target` that
 * each branch casts to the type it needs. onMessage unpacks an incoming argument list, calls the
 * holder's API, and always replies with either a one-element success list or a three-element error
 * list. execute runs SQLite work on dropped-log counters and transport contexts inside
 * transactions, and returns a result that depends on the branch. reply reads answers coming back
 * from the Dart side, and the send methods and onUserSelectedAlternativeBilling turn plugin
 * results into channel messages. The only state is `kind` and `target`, both fixed at
 * construction.
 */
package app.pigeon.handlers

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import billing.BasicMessageReplier
import billing.EmptyResponse
import billing.InAppPurchaseHandler
import billing.ProductDetailsResponse
import billing.ProductType
import billing.ProductWrapper
import billing.PurchaseCallbackAdapter
import billing.PurchaseParams
import billing.ResultCallbackWrapper
import billing.TokenResponse
import billing.VoidResponse
import conversion.ResultConverter
import io.flutter.plugin.editing.AlternativeBillingChoice
import mapping.LogEventDroppedMapper
import messaging.ChannelHandlerInterface
import messaging.PigeonHandlerInterface
import metrics.LogEventDroppedBuilder
import metrics.LogEventDroppedResult
import naming.ChannelNames
import org.json.JSONException
import org.json.JSONObject
import persistence.LogDroppedCountCallable
import persistence.LogStoreDatabase
import priority.PriorityMapper
import purchases.PluginResult
import replies.ReplyCallback
import reporting.ErrorReporter
import results.PigeonResultChannel
import runtime.TransportContext
import scheduling.LogStoreTransaction
import scheduling.TransportContextCleaner
import synchronization.PigeonCallbackInterface
import transport.TransportContextBuilder
import webview.InstanceHolder
import webview.KeyEventChannelHolder
import webview.PigeonException
import webview.PigeonHostApi
import webview.ResultCallbackAdapter
import webview.StringResultCallbackAdapter
import webview.StrongReferenceHolder

/**
 * A branch whose `kind` does not match the runtime type of `target` fails at its `as` cast with an
 * exception, so each instance must be built with a matching pair. Any `kind` not listed in a
 * `when` falls into that method's else branch.
 */
class PigeonMessageHandler(val kind: Int, val target: Any?) : PigeonHandlerInterface, PigeonCallbackInterface, ChannelHandlerInterface {
  /**
   * Kind 21 reads only an identifier, and every other kind also reads a string. Both paths call
   * `reply.reply` exactly once, unless the argument casts themselves throw.
   */
  override fun onMessage(message: Any?, reply: ReplyCallback) {
    when (kind) {
      21 -> {
        val holder = target as InstanceHolder
        val args = message as List<Any?>
        // The casts sit outside the try, so an argument list of the wrong shape throws out of
        // onMessage rather than becoming an error reply.
        val identifier = args[0] as Long
        // On success the reply is `[null]`, a one-element list holding null.
        val wrapped: List<Any?> = try {
          holder.registrar.api.execute(identifier, ResultCallbackAdapter(holder))
          listOf(null)
        } catch (exception: Throwable) {
          // A PigeonException keeps its own code, message and details. Any other Throwable becomes
          // its simple class name, its toString, and a cause-plus-stack-trace string. For example,
          // IllegalStateException("x") becomes ["IllegalStateException",
          // "java.lang.IllegalStateException: x", "Cause: null, Stacktrace: …"].
          if (exception is PigeonException) {
            listOf(exception.code, exception.message, exception.details)
          } else {
            listOf(
              exception.javaClass.simpleName,
              exception.toString(),
              "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
            )
          }
        }
        // The reply is sent after the try, so the caller receives the success and failure shapes
        // through the same call.
        reply.reply(wrapped)
      }
      else -> {
        val holder = target as InstanceHolder
        val args = message as List<Any?>
        val identifier = args[0] as Long
        // The second argument is handed to StringResultCallbackAdapter together with the holder,
        // and the first argument goes to execute just as in kind 21.
        val text = args[1] as String
        val wrapped: List<Any?> = try {
          holder.registrar.api.execute(identifier, StringResultCallbackAdapter(text, holder))
          listOf(null)
        } catch (exception: Throwable) {
          if (exception is PigeonException) {
            listOf(exception.code, exception.message, exception.details)
          } else {
            listOf(
              exception.javaClass.simpleName,
              exception.toString(),
              "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
            )
          }
        }
        reply.reply(wrapped)
      }
    }
  }

  /**
   * Kind 1 returns a LogEventDroppedResult, kind 2 returns an Int, and kind 3 and the else branch
   * return null after their side effects.
   */
  override fun execute(): Any? {
    return when (kind) {
      1 -> {
        val store = target as LogStoreDatabase
        // The builder starts with no window, an empty source-metrics list, no global metrics and
        // an empty namespace. The mapper then fills it from the query rows.
        val builder = LogEventDroppedBuilder(0)
        builder.window = null
        builder.sourceMetrics = ArrayList<Any?>()
        builder.globalMetrics = null
        builder.namespace = ""
        // Empty scratch map handed to the mapper together with the store and builder.
        val map = HashMap<Any?, Any?>()
        val database: SQLiteDatabase = store.getDatabase()
        // If setTransactionSuccessful is not reached, endTransaction in the finally rolls the
        // transaction back. An exception from the mapper therefore propagates with nothing
        // committed.
        database.beginTransaction()
        val result: LogEventDroppedResult
        try {
          // tryWithCursor passes the cursor over (log_source, reason, events_dropped_count) rows
          // to the mapper, and its return value is cast to the result type.
          result = LogStoreDatabase.tryWithCursor(
            database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", arrayOf<String>()),
            LogEventDroppedMapper(store, map, builder, 3)
          ) as LogEventDroppedResult
          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }
        result
      }
      2 -> {
        val store = target as LogStoreDatabase
        // Cutoff is the current wall-clock time minus the configured maximum age. For example, now
        // = 10000 and maxAgeMs = 3000 give 7000. The callable runs inside the store's transaction
        // helper, and its result is cast to Int.
        val cutoff = store.wallClock.getTime() - store.config.maxAgeMs
        store.inTransaction(LogDroppedCountCallable(store, cutoff)) as Int
      }
      3 -> {
        // Kind 3 reaches the store through the LogStoreTransaction held as target.
        val store = (target as LogStoreTransaction).store
        val database: SQLiteDatabase = store.getDatabase()
        database.beginTransaction()
        try {
          // The delete and the timestamp update share one transaction, so clearing the counters
          // and stamping last_metrics_upload_ms either both commit or neither does.
          database.compileStatement("DELETE FROM log_event_dropped").execute()
          // The timestamp is read once, at this moment, and written directly into the SQL text.
          database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.wallClock.getTime())
            .execute()
          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }
        null
      }
      else -> {
        // The else branch collects contexts under a transaction and only schedules them after the
        // transaction ends.
        val cleaner = target as TransportContextCleaner
        val database: SQLiteDatabase = cleaner.store.getDatabase()
        database.beginTransaction()
        val list: ArrayList<TransportContext>
        try {
          // The join combined with `distinct` yields each transport context that has at least one
          // row in events exactly once. Contexts with no events are not returned.
          val cursor: Cursor = database.rawQuery(
            "SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id",
            arrayOf<String>()
          )
          try {
            list = ArrayList()
            while (cursor.moveToNext()) {
              val builder: TransportContextBuilder = TransportContext.builder()
              // Only columns 1 to 3 (backend name, priority, extras) feed the builder.
              builder.setBackendName(cursor.getString(1))
              // The stored integer priority is converted back through PriorityMapper.
              builder.priority = PriorityMapper.valueOf(cursor.getInt(2))
              val extras = cursor.getString(3)
              // Extras are stored as Base64 text and decoded with DEFAULT flags. A NULL column
              // stays null instead of becoming an empty array.
              builder.extras = if (extras == null) null else Base64.decode(extras, Base64.DEFAULT)
              list.add(builder.build())
            }
          } finally {
            // The cursor is closed in its own finally, before the transaction ends, even if
            // building a context throws.
            cursor.close()
          }
          database.setTransactionSuccessful()
        } finally {
          database.endTransaction()
        }
        // Scheduling runs after endTransaction, so scheduler work happens outside the database
        // transaction. Each collected context is scheduled with the arguments 1 and false.
        for (context in list) {
          cleaner.scheduler.schedule(context, 1, false)
        }
        null
      }
    }
  }

  /**
   * Converts the plugin result and sends it as the whole message on the channel held in target.
   */
  fun sendResult(result: PluginResult) {
    val channel = target as PigeonResultChannel
    BasicMessageReplier.reply(ResultConverter.convertResult(result), channel)
  }

  /**
   * Kind 0 completes a key-event callback, and kind 14 handles a strong-reference removal answer.
   * The other branches handle pigeon_newInstance answers, each tagged with the type name shown in
   * its call.
   */
  override fun reply(response: Any?) {
    when (kind) {
      0 -> {
        val holder = target as KeyEventChannelHolder
        // `handled` stays false when the response is null or its JSON cannot be read, and the
        // callback is completed exactly once in every case.
        var handled = false
        if (response != null) {
          try {
            // getBoolean throws JSONException when "handled" is missing or not a boolean. That
            // case is logged and the false default is kept.
            handled = (response as JSONObject).getBoolean("handled")
          } catch (e: JSONException) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e)
          }
        }
        holder.callback.complete(handled)
      }
      14 -> {
        val identifier = (target as StrongReferenceHolder).identifier
        // A list with more than one element is treated as an error triple. A list of zero or one
        // element counts as success and does nothing. Any non-list response, including null,
        // counts as a failed channel.
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            // Details may be null, while code and message are cast as non-null strings.
            val details = response[2] as String?
            ErrorReporter.report(PigeonException(code, message, details))
            // The error is reported first and then logged with the identifier whose removal
            // failed.
            Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: " + identifier)
          }
        } else {
          // A channel failure is reported under code "channel-error" with empty details.
          ErrorReporter.report(
            PigeonException(
              "channel-error",
              "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
              ""
            )
          )
          Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: " + identifier)
        }
      }
      15 -> {
        // Same reply shape as kind 14, but errors go to PigeonCallbackHelper together with the
        // type name and the host API's callback instead of ErrorReporter.
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "AndroidMessage", callback)
          }
        } else {
          // A non-list reply is passed on as a channel error tagged "AndroidMessage", with empty
          // details.
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.",
            "", "AndroidMessage", callback
          )
        }
      }
      // Same handling as kind 15, tagged "Certificate".
      16 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "Certificate", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.",
            "", "Certificate", callback
          )
        }
      }
      // Same handling as kind 15, tagged "ClientCertRequest".
      17 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "ClientCertRequest", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.",
            "", "ClientCertRequest", callback
          )
        }
      }
      // Same handling as kind 15, tagged "ConsoleMessage".
      18 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "ConsoleMessage", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.",
            "", "ConsoleMessage", callback
          )
        }
      }
      // Same handling as kind 15, tagged "CookieManager".
      19 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "CookieManager", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.",
            "", "CookieManager", callback
          )
        }
      }
      // Same handling as kind 15, tagged "CustomViewCallback".
      20 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "CustomViewCallback", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.",
            "", "CustomViewCallback", callback
          )
        }
      }
      // Same handling as kind 15, tagged "FileChooserParams".
      22 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "FileChooserParams", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.",
            "", "FileChooserParams", callback
          )
        }
      }
      23 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "FlutterAssetManager", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.",
            "", "FlutterAssetManager", callback
          )
        }
      }
      // Same handling as kind 15, tagged "GeolocationPermissionsCallback".
      24 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "GeolocationPermissionsCallback", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance'.",
            "", "GeolocationPermissionsCallback", callback
          )
        }
      }
      25 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "HttpAuthHandler", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.",
            "", "HttpAuthHandler", callback
          )
        }
      }
      // Same handling as kind 15, tagged "PermissionRequest".
      27 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "PermissionRequest", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PermissionRequest.pigeon_newInstance'.",
            "", "PermissionRequest", callback
          )
        }
      }
      28 -> {
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "PrivateKey", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PrivateKey.pigeon_newInstance'.",
            "", "PrivateKey", callback
          )
        }
      }
      else -> {
        // Any kind not matched above, such as 26, 29 or 21, lands here and is handled as
        // "SslCertificate".
        val callback = (target as PigeonHostApi).callback
        if (response is List<*>) {
          if (response.size > 1) {
            val code = response[0] as String
            val message = response[1] as String
            val details = response[2] as String?
            PigeonCallbackHelper.reportError(PigeonException(code, message, details), "SslCertificate", callback)
          }
        } else {
          PigeonCallbackHelper.reportChannelError(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslCertificate.pigeon_newInstance'.",
            "", "SslCertificate", callback
          )
        }
      }
    }
  }

  /**
   * Wraps the converted result in a VoidResponse, with an empty string as its second field.
   */
  fun sendVoidResponse(result: PluginResult) {
    val channel = target as PigeonResultChannel
    BasicMessageReplier.reply(VoidResponse(ResultConverter.convertResult(result), ""), channel)
  }

  /**
   * Same as sendVoidResponse, but wrapped in a TokenResponse.
   */
  fun sendTokenResponse(result: PluginResult) {
    val channel = target as PigeonResultChannel
    BasicMessageReplier.reply(TokenResponse(ResultConverter.convertResult(result), ""), channel)
  }

  fun sendProductDetails(result: PluginResult, list: List<Any?>) {
    val channel = target as PigeonResultChannel
    // Both the result and the product list are converted before they are combined into one
    // response.
    BasicMessageReplier.reply(ProductDetailsResponse(ResultConverter.convertResult(result), ResultConverter.convertList(list)), channel)
  }

  /**
   * Builds PurchaseParams from the choice's JSON and products, then sends them to the Dart
   * callback API on a fixed channel.
   */
  fun onUserSelectedAlternativeBilling(choice: AlternativeBillingChoice) {
    val handler = target as InAppPurchaseHandler
    val json = choice.json
    val rawOriginalId = json.optString("originalExternalTransactionId")
    // An empty id means there is no original transaction.
    val originalTransactionId: String? = if (rawOriginalId.isEmpty()) null else rawOriginalId
    // optString returns "" for a missing key, so the token is never null. Unlike the original id,
    // an empty token is passed on unchanged.
    val token: String = json.optString("externalTransactionToken")
    val products = choice.products
    // Sized to the product count, so adding one wrapper per product needs no resizing.
    val wrappers = ArrayList<ProductWrapper>(products.size)
    for (product in products) {
      // Only the exact type "subs" maps to SUBS. Any other value, for example "inapp", stays
      // INAPP.
      var productType = ProductType.INAPP
      if (product.type == "subs") {
        productType = ProductType.SUBS
      }
      wrappers.add(ProductWrapper(product.id, product.label, productType))
    }
    val params = PurchaseParams(originalTransactionId, token, wrappers)
    val callback = ResultCallbackWrapper(EmptyResponse(0), 0)
    // The base channel name is combined with an empty suffix.
    val channelName = ChannelNames.withSuffix(
      "dev.flutter.pigeon.in_app_purchase_android.InAppPurchaseCallbackApi.userSelectedalternativeBilling",
      ""
    )
    // The params travel as a single-element list through the handler's messenger and codec, and
    // the adapter receives the callback and the channel name.
    LogEventDroppedBuilder(handler.messenger, channelName, InAppPurchaseHandler.codec.value, null).send(listOf(params), PurchaseCallbackAdapter(callback, channelName, 2))
  }
}
