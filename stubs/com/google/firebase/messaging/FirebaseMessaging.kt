// Stand-in for Firebase Cloud Messaging's client: this install's token and the topics it follows, in memory.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class FirebaseMessaging private constructor() {
    @Volatile
    private var current = newToken()
    private val followed = ConcurrentHashMap.newKeySet<String>()

    val token: Task<String> get() = Tasks.forResult(current)

    fun subscribeToTopic(topic: String): Task<Void> {
        followed += topic
        return Tasks.forResult(null)
    }

    fun unsubscribeFromTopic(topic: String): Task<Void> {
        followed -= topic
        return Tasks.forResult(null)
    }

    /** Test hook: the topics this install follows. */
    val topics: Set<String> get() = followed.toSet()

    /** Test hook: drops the topics and issues a new token, as a fresh install would have. */
    fun reset() {
        followed.clear()
        current = newToken()
    }

    private fun newToken() = "fcm-" + UUID.randomUUID()

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = shared
    }
}
