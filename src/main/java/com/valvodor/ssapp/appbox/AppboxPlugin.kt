/*
 * Bridges the Flutter app to the Appbox SDK. Dart calls on the method channel are dispatched by
 * onMethodCall to an AppboxAccessor, and replies go back through MethodChannel.Result. The
 * accessor and the current activity are set when an activity attaches, so calls made before then
 * fail with error "500". An intent that carries a message id, whether it is the launch intent or a
 * later one, starts a message lookup whose result is pushed to Dart over an event stream. Activity
 * detach clears the activity and the intent listener but keeps the accessor.
 */
package com.valvodor.ssapp.appbox

import android.app.Activity
import android.content.Intent
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import jp.quavalor.appbox.core.sdk.AppboxCoreUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The messenger passed in is used only for the event stream; the method channel is created in
 * registerWith.
 */
class AppboxPlugin(messenger: BinaryMessenger) :
    FlutterPlugin,
    MethodChannel.MethodCallHandler,
    ActivityAware,
    PluginRegistry.NewIntentListener {

    /**
     * Created with the plugin, so it exists before any activity attaches; handleIntent sends each
     * looked-up message to it.
     */
    internal val appboxMessageOpenedAppStream: EventStream<Map<String, Any>> =
        EventStream(messenger, EventChannelName.OnAppboxMessageOpenedApp)

    internal var currentActivity: Activity? = null
    /**
     * Kept so that the new-intent listener can be removed from the same binding on detach.
     */
    private var currentBinding: ActivityPluginBinding? = null
    /**
     * Null until the first activity attach. Detach does not clear it, so later calls pass the null
     * check and fail only where they need currentActivity.
     */
    internal var appboxAccessor: AppboxAccessor? = null

    // コルーチン
    private val job = Job()
    /**
     * All coroutines launched here share this one Job and run on the main thread.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + job)

    companion object {
        @JvmStatic
        fun registerWith(flutterEngine: FlutterEngine) {
            val plugin = AppboxPlugin(flutterEngine.dartExecutor.binaryMessenger)
            // onAttachedToEngine does nothing, so this is the only place the method channel is
            // created and bound to the handler.
            val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannel)
            channel.setMethodCallHandler(plugin)
            // Adds a new plugin implementation to this collection, and notifies the plugin that
            // it has been attached to an engine.
            flutterEngine.plugins.add(plugin)
        }
        private const val TAG = "AppboxPlugin"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    }

    /**
     * Argument casts and currentActivity!! throw on bad input or a detached activity; the catch
     * below turns these into error "500" with the exception message.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (appboxAccessor == null) {
            result.error("500", "accessor not found", null)
            return
        }
        try {
            when (call.method) {
                MethodChannelName.SetPushEnabled.methodName -> {
                    // onMethodCall returns first and the reply is sent later, on the main thread
                    // as the channel requires. A detached activity fails here, as error "500".
                    val activity = currentActivity!!
                    mainScope.launch {
                        result.success(appboxAccessor?.setPushEnabled(activity))
                    }
                }
                // Replies synchronously, unlike SetPushEnabled.
                MethodChannelName.IsPushEnabled.methodName -> {
                    result.success(appboxAccessor?.isPushEnabled(currentActivity!!))
                }
                // GetUserId and SetToken do not touch currentActivity, so they still work after
                // the activity detaches.
                MethodChannelName.GetUserId.methodName -> {
                    result.success(appboxAccessor?.getUserId())
                }
                MethodChannelName.IsLocationEnabled.methodName -> {
                    result.success(appboxAccessor?.isLocationEnabled(currentActivity!!))
                }
                MethodChannelName.SetLocationEnabled.methodName -> {
                    val activity = currentActivity!!
                    mainScope.launch {
                        result.success(appboxAccessor?.setLocationEnabled(activity))
                    }
                }
                MethodChannelName.SetToken.methodName -> {
                    // A non-String argument throws ClassCastException, which is reported as error
                    // "500".
                    val token = call.arguments as String
                    appboxAccessor?.setToken(token)
                    result.success(true)
                }
                MethodChannelName.GetAppboxAllMessages.methodName -> {
                    // The reply is sent from one of two callbacks. The first reports either
                    // success with the messages or a plain failure, and the second carries the SDK
                    // error's code, title and detail.
                    appboxAccessor?.getAppboxAllMessages(currentActivity!!, { success, value ->
                        if (success) {
                            result.success(value)
                        } else {
                            result.error(
                                "method channel error",
                                "Failed to update appbox messages.",
                                null
                            )
                        }
                    }, { error ->
                        result.error(
                            "method channel error",
                            "Failed to update appbox messages. " +
                                "(APPBOX SDK error code: ${error.code}, title: ${error.title})",
                            error.detail
                        )
                    })
                }
                MethodChannelName.ChangeMessageToRead.methodName -> {
                    // Number covers both Integer and Long, since the Flutter codec sends small
                    // Dart ints as Integer; for example, 42 arrives as Integer and becomes 42L.
                    val messageId = (call.arguments as Number).toLong()
                    appboxAccessor?.changeMessageToRead(currentActivity!!, messageId)
                    result.success(true)
                }
                MethodChannelName.LogListAppear.methodName -> {
                    appboxAccessor?.logListAppear(currentActivity!!)
                    result.success(true)
                }
                MethodChannelName.LogListDisappear.methodName -> {
                    appboxAccessor?.logListDisappear(currentActivity!!)
                    result.success(true)
                }
                MethodChannelName.LogDetailAppear.methodName -> {
                    // Expects a map with numeric messageId and patternId; a missing key yields
                    // null, and the cast then throws.
                    val args = call.arguments as Map<*, *>
                    val messageId = (args["messageId"] as Number).toLong()
                    val patternId = (args["patternId"] as Number).toLong()
                    appboxAccessor?.logDetailAppear(currentActivity!!, messageId, patternId)
                    result.success(true)
                }
                MethodChannelName.LogDetailDisappear.methodName -> {
                    val args = call.arguments as Map<*, *>
                    val messageId = (args["messageId"] as Number).toLong()
                    val patternId = (args["patternId"] as Number).toLong()
                    appboxAccessor?.logDetailDisappear(currentActivity!!, messageId, patternId)
                    result.success(true)
                }
                MethodChannelName.LogOpenUrl.methodName -> {
                    val args = call.arguments as Map<*, *>
                    val url = args["url"] as String
                    val messageId = (args["messageId"] as Number).toLong()
                    val patternId = (args["patternId"] as Number).toLong()
                    appboxAccessor?.logOpenUrl(currentActivity!!, messageId, patternId, url)
                    result.success(true)
                }
                else -> {
                    // Unknown method names get notImplemented rather than an error.
                    result.notImplemented()
                }
            }
        } catch (e: Exception) {
            result.error("500", e.message, null)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onAttachedToActivity(activityBinding: ActivityPluginBinding) {
        currentBinding = activityBinding
        currentActivity = activityBinding.activity
        // A new accessor is built for each attached activity and replaces any earlier one.
        appboxAccessor = AppboxAccessor(currentActivity!!)
        activityBinding.addOnNewIntentListener(this)

        // 初回起動時のIntentを検査
        handleIntent(currentActivity!!.intent)
    }
    
    override fun onReattachedToActivityForConfigChanges(activityBinding: ActivityPluginBinding) {
        currentBinding = activityBinding
        currentActivity = activityBinding.activity
        appboxAccessor = AppboxAccessor(currentActivity!!)
        activityBinding.addOnNewIntentListener(this)
    }

    /**
     * Only the activity and the listener are released; appboxAccessor keeps the old activity's
     * accessor until the next attach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        currentActivity = null
        currentBinding?.removeOnNewIntentListener(this)
        currentBinding = null
    }
    
    override fun onDetachedFromActivity() {
        currentActivity = null
        currentBinding?.removeOnNewIntentListener(this)
        currentBinding = null
    }

    override fun onNewIntent(intent: Intent): Boolean {
        handleIntent(intent)
        // The intent is reported as not handled.
        return false
    }

    private fun handleIntent(intent: Intent) {
        // A missing extra, a non-numeric string or "0" all give 0L, and nothing is fetched; for
        // example, "42" gives 42L and starts a lookup.
        val messageId = intent.getStringExtra(OPEN_APPBOX_MESSAGE_ID)?.toLongOrNull() ?: 0L
        if (messageId == 0L) {
            return
        }

        // The lookup runs on the UI thread. On success the messages are sent to Dart on the
        // OnAppboxMessageOpenedApp stream, and on failure only a log line is written.
        AppboxCoreUtil.runOnUiThread {
            appboxAccessor?.getAppboxMessageById(currentActivity!!, messageId, { messages ->
                appboxMessageOpenedAppStream.send(messages)
            }, { errorResult ->
                Log.e(TAG, "method channel ${errorResult.title}, ${errorResult.detail}")
            })
        }
    }
}
