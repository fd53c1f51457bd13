/*
 * Forwards Firebase Cloud Messaging callbacks to AppboxMarketing: each refreshed registration
 * token is registered with it, and each received message's data map is handed to its handler.
 */
package com.valvodor.ssapp.appbox

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.quavalor.appbox.marketing.sdk.AppboxMarketing

class MainFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        AppboxMarketing.setToken(this, newToken)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        AppboxMarketing.fcmMessageHandler(this, remoteMessage.data)
    }
}
