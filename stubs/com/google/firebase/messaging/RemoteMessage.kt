// Stand-in for an FCM RemoteMessage as the app reads it; tests build one with the constructor.
package com.google.firebase.messaging

class RemoteMessage(
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
    val messageId: String? = null,
) {
    class Notification(val title: String?, val body: String?)
}
