/*
 * Wraps the Appbox SDKs for push and location settings, message retrieval, read flags and screen
 * tracking. Construction registers the current Firebase messaging token with Appbox. The two
 * setting calls are suspend functions that call the SDK on the UI thread. They resume with "{}" on
 * completion or with the error serialized by Gson. Message queries first refresh messages from the
 * server, then read them locally and flatten each one with toMap.
 */
package com.valvodor.ssapp.appbox

import android.app.Activity
import android.content.Context

import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import jp.quavalor.appbox.core.sdk.AppboxCore
import jp.quavalor.appbox.core.sdk.callback.AppboxAsyncCallback
import jp.quavalor.appbox.core.sdk.model.AppboxError
import jp.quavalor.appbox.core.sdk.tracking.AppboxTrackEventMarketing
import jp.quavalor.appbox.marketing.sdk.AppboxMarketing
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtils
import jp.quavalor.appbox.marketing.sdk.AppboxMarketingUtilsAsync
import jp.quavalor.appbox.marketing.sdk.AppboxSettingUtils
import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class AppboxAccessor(private val context: Context) {

    init {
        // Fetching the token is asynchronous, and a failed task is dropped without reporting. The
        // token reaches Appbox only when the task succeeds, or when setToken is called later.
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }
                // Get new FCM registration token
                val token = task.result

                AppboxMarketing.setToken(context, token)
            }
    }

    companion object {
        val TAG = "AppboxAccessor"
    }

    //region Settings

    suspend fun setPushEnabled(activity: Activity): String = suspendCancellableCoroutine { cont ->
            activity.runOnUiThread  {
                // Always passes true, so this only turns push on. The callback's Boolean is
                // ignored. Errors arrive as JSON text, not as an exception, so callers tell them
                // apart from "{}" by the string itself.
                AppboxSettingUtils.setPushEnabled(activity, true, object : AppboxAsyncCallback<Boolean?> {
                    override fun onComplete(result: Boolean?) {
                        cont.resume("{}")
                    }

                    override fun onError(appboxError: AppboxError) {
                        cont.resume(Gson().toJson(appboxError))
                    }
                })
            }
        }

    fun isPushEnabled(activity: Activity) : Boolean {
        return AppboxSettingUtils.isPushEnabled(activity)
    }

    suspend fun setLocationEnabled(activity: Activity): String = suspendCancellableCoroutine { cont ->
        activity.runOnUiThread {
            // Same pattern as setPushEnabled: it only enables location and resumes with "{}" or
            // with the Gson-serialized AppboxError.
            AppboxSettingUtils.setLocationEnabled(
                    activity,
                    true,
                    object : AppboxAsyncCallback<Boolean?> {
                        override fun onComplete(result: Boolean?) {
                            cont.resume("{}")
                        }

                        override fun onError(appboxError: AppboxError) {
                            cont.resume(Gson().toJson(appboxError))
                        }
                    })
        }
    }

    /**
     * Sends a replacement token through the same call the init block uses for the token fetched at
     * construction.
     */
    fun setToken(token: String) {
        AppboxMarketing.setToken(context, token)
    }

    fun isLocationEnabled(activity: Activity) : Boolean {
        return AppboxSettingUtils.isLocationEnabled(activity)
    }

    fun getUserId(): String? {
        // Nullable result; callers must handle a missing id.
        return AppboxCore.getUserId(context)
    }

    fun getAppboxAllMessages(activity: Activity,  onComplete: (Boolean, List<Map<String, Any>>) -> Unit,  onError: (AppboxError) -> Unit) {
        // Refreshes from the server before reading the local list. The refresh's Boolean, with
        // null treated as false, is passed to onComplete together with the list.
        AppboxMarketingUtilsAsync.updateMessages(activity, object : AppboxAsyncCallback<Boolean?> {
            override fun onComplete(result: Boolean?) {
                val messageList =
                    AppboxMarketingUtils.getAppboxAllMessages(activity)

                // Each message is converted with toMap so that the list holds only plain key/value
                // maps.
                val list: ArrayList<Map<String, Any>> = ArrayList<Map<String, Any>>()
                for (message in messageList) {
                    list.add(message.toMap())
                }
                onComplete(result ?: false, list)
            }

            override fun onError(error: AppboxError) {
                onError(error)
            }
        })
    }

    fun getAppboxMessageById(activity: Activity,  id: Long, onComplete: (Map<String, Any>) -> Unit,  onError: (AppboxError) -> Unit) {
        AppboxMarketingUtilsAsync.updateMessages(activity, object : AppboxAsyncCallback<Boolean?> {
            override fun onComplete(result: Boolean?) {
                val message =
                    AppboxMarketingUtils.getAppboxMessage(context, id)
                onComplete(message.toMap())
            }

            override fun onError(error: AppboxError) {
                onError(error)
            }
        })
    }

    fun changeMessageToRead(activity: Activity, messageId: Long) {
        // Sets the read flag by id with no callback, so the caller gets no confirmation.
        AppboxMarketingUtils.updateReadFlag(activity, messageId)
    }

    /**
     * Each logging method forwards one screen or URL event to AppboxTrackEventMarketing with the
     * ids it was given.
     */
    fun logListAppear(activity: Activity) {
        AppboxTrackEventMarketing.listAppear(activity)
    }

    fun logListDisappear(activity: Activity) {
        AppboxTrackEventMarketing.listDisappear(activity)
    }

    fun logDetailAppear(activity: Activity, messageId: Long, patternId: Long) {
        AppboxTrackEventMarketing.detailAppear(activity, messageId, patternId)
    }

    fun logDetailDisappear(activity: Activity, messageId: Long, patternId: Long) {
        AppboxTrackEventMarketing.detailDisappear(activity, messageId, patternId)
    }

    fun logOpenUrl(activity: Activity, messageId: Long, patternId: Long, url: String) {
        // Records the opened url together with its message and pattern ids.
        AppboxTrackEventMarketing.openUrlHtml(activity, messageId, patternId, url)
    }
}

/**
 * Flattens a message into key/value pairs. The property sentTime is stored under the key
 * "sendTime", so consumers must read that key.
 */
internal fun AppboxMessage.toMap(): Map<String, Any> {
    return mutableMapOf<String, Any>(
        "id" to id,
        "title" to title,
        "content" to content,
        "sendTime" to sentTime,
        "category" to category,
        "read" to read,
        "contentType" to contentType,
        "patternId" to patternId
    )
}
