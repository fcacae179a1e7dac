// Stand-in for Firebase Cloud Functions' client: a callable call goes, as JSON-like data, to the backend stand-in.
package com.google.firebase.functions

import backend.Funciones
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class FirebaseFunctions private constructor(private val region: String) {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(region, name)

    companion object {
        private val instances = ConcurrentHashMap<String, FirebaseFunctions>()

        @JvmStatic
        fun getInstance(): FirebaseFunctions = getInstance("us-central1")

        @JvmStatic
        fun getInstance(region: String): FirebaseFunctions = instances.getOrPut(region) { FirebaseFunctions(region) }
    }
}

fun Firebase.functions(regionOrCustomDomain: String): FirebaseFunctions =
    FirebaseFunctions.getInstance(regionOrCustomDomain)

class HttpsCallableReference internal constructor(private val region: String, private val name: String) {
    fun call(): Task<HttpsCallableResult> = call(null)

    /** The caller is whoever is signed in; a callable that needs someone answers UNAUTHENTICATED. */
    fun call(data: Any?): Task<HttpsCallableResult> = try {
        val token = FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.takeIf { it.isSuccessful }?.result
        val answer = Funciones.llamar(region, name, asJson(data), token?.claims?.get("sub") as? String, token?.claims.orEmpty())
        Tasks.forResult(HttpsCallableResult(asJson(answer)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** Calls complete at once here, so there is nothing to time out. */
    @Suppress("UNUSED_PARAMETER")
    fun withTimeout(timeout: Long, units: TimeUnit): HttpsCallableReference = this
}

class HttpsCallableResult internal constructor(val data: Any?)

/** Copies a value as the wire carries it: maps, lists, strings, numbers, booleans and null only. */
private fun asJson(value: Any?): Any? = when (value) {
    null, is String, is Boolean, is Number -> value
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to asJson(v) }
    is Iterable<*> -> value.map(::asJson)
    is Array<*> -> value.map(::asJson)
    else -> throw IllegalArgumentException("No se puede enviar un valor de tipo ${value.javaClass.name}")
}
