/*
 * Connects a Flutter method channel to the RPCManager login SDK. "showLogin" opens the SDK's login
 * screen, and the reply waits until onActivityResult. That method answers with an empty string if
 * the user is still logged out, and otherwise fetches the barcode number without cache. "logout"
 * answers true or false. The latest channel Result is kept in a field so that these later
 * callbacks can reply to it.
 */
package com.valvodor.ssapp

import android.content.Intent

import com.valvodor.ssapp.appbox.AppboxPlugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import jp.co.valvilio.pointpartner.partnersdk.RPCBarcodeListener
import jp.co.valvilio.pointpartner.partnersdk.RPCLogoutListener
import jp.co.valvilio.pointpartner.partnersdk.RPCManager
import jp.co.valvilio.pointpartner.partnersdk.RPCNotLoggedInException

class MainActivity: FlutterActivity() {
    private lateinit var channel: MethodChannel
    /**
     * Reply handle of the most recent channel call. The handler sets it before any branch runs, so
     * onActivityResult and the SDK listeners reply to whichever call arrived last.
     */
    private lateinit var result: MethodChannel.Result

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        channel.setMethodCallHandler { call, result ->
            this.result = result
            when (call.method) {
                METHOD_SHOW_LOGIN -> {
                    val i = RPCManager.newLoginIntent(this@MainActivity)
                    // Nothing is replied here; the pending result is answered from
                    // onActivityResult once the login screen closes.
                    startActivityForResult(i, RPSDK_REQUEST_CODE)
                }
                METHOD_LOGOUT -> {
                    logout()
                }
                else -> result.notImplemented()
            }
        }

        // Registers the Appbox plugin on the same engine, independently of this channel.
        AppboxPlugin.registerWith(flutterEngine)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        when (requestCode) {
            // Other request codes fall through to an empty branch and send no reply.
            RPSDK_REQUEST_CODE -> {
                // Login was not completed: report an empty barcode number
                if (!RPCManager.isLoggedIn()) {
                    return result.success("")
                }

                // When logged in, the reply is sent later from fetchBarcodeNumber's listener.
                fetchBarcodeNumber()
            }
            else -> {}
        }
    }

    private fun fetchBarcodeNumber() {
        val listener = object : RPCBarcodeListener {
            override fun onSuccess(string: String?) {
                // A null barcode is mapped to an empty string, which Dart sees the same way as an
                // unfinished login.
                result.success(string ?: "")
            }

            override fun onError() {
                result.error("FETCH_BARCODE_ERROR", "Failed to fetch the barcode number from server", null)
            }
        }

        try {
            RPCManager.getCurrentBarcodeNumberWithoutCache(listener)
        } catch (exception: RPCNotLoggedInException) {
            result.error("NOT_LOGGED_IN_ERROR", "Not logged in", null)
        }
    }

    private fun logout() {
        RPCManager.logout(object : RPCLogoutListener {
            override fun onLoggedOut() {
                result.success(true)
            }

            override fun onError() {
                // A logout failure is returned as success(false) rather than a channel error, so
                // Dart must check the boolean.
                result.success(false)
            }
        })
    }

    companion object {
        /**
         * Must match the code passed to startActivityForResult so that onActivityResult can
         * recognise the login result.
         */
        private const val RPSDK_REQUEST_CODE = 0x01
        private const val CHANNEL = "com.valvodor.ss/rakuten"
        private const val METHOD_SHOW_LOGIN = "showLogin"
        private const val METHOD_LOGOUT = "logout"
    }
}
