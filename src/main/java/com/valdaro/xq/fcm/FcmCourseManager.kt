package com.valdaro.xq.fcm

import android.content.Context

import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.functions.functions
import com.google.firebase.messaging.FirebaseMessaging

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

/**
 * Administra la suscripción a los topics de FCM de cada curso y el registro
 * del dispositivo en las funciones del backend.
 *
 * El topic se construye como:
 *   "curso_" + sha256(norm(i)|norm(t)|norm(d)).take(32)
 */
object FcmCourseManager {

    private const val PREFS_NAME = "xq_fcm_prefs"
    private const val KEY_STUDENT_UID = "student_notifications_uid"
    private const val KEY_STUDENT_CHOICE = "student_notifications_choice_"
    private const val KEY_TOPICS = "subscribed_topics"

    /** Normaliza cada parte: trim + minúsculas + sin tildes/diacríticos + espacios colapsados. */
    fun normalizeCoursePart(value: String): String {
        // Descomponer los caracteres acentuados
        val normalizado = Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
        // Eliminar caracteres de combinación (tildes, diacríticos)
        val sinAcentos = normalizado.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        // Minúsculas y colapsar espacios múltiples a uno solo
        return sinAcentos.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")
    }

    /**
     * Construye el identificador de topic del curso.
     *
     * topic = "curso_" + SHA256(
     *   normalize(i) + "|" + normalize(t) + "|" + normalize(d)
     * ).take(32)
     */
    fun buildCourseTopic(institucion: String, turno: String, division: String): String {
        // The order and separator of the parts, and the normalization, decide every topic name;
        // changing any of them makes new names stop matching topics already saved.
        val clave = listOf(
            normalizeCoursePart(institucion),
            normalizeCoursePart(turno),
            normalizeCoursePart(division)
        ).joinToString("|")

        val digest = MessageDigest.getInstance("SHA-256")
            .digest(clave.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        val sha256Hex = digest.joinToString("") { "%02x".format(it) }

        // Keeps the first 16 digest bytes, so the topic is always "curso_" plus 32 lowercase hex
        // digits, 38 characters in all.
        return "curso_${sha256Hex.take(32)}"
    }

    /**
     * Suscribe (o desuscribe) al curso actual usando el SDK de FCM.
     *
     * @param context   Contexto de la app
     * @param institucion  Valor de la institución
     * @param turno        Valor del turno
     * @param division     Valor de la división
     * @param subscribe    true = suscribir, false = desuscribir
     * @return Result con el topic usado
     */
    suspend fun subscribeCourse(
        context: Context,
        institucion: String,
        turno: String,
        division: String,
        subscribe: Boolean
    ): Result<String> {
        return runCatching {
            val topic = buildCourseTopic(institucion, turno, division)
            val messaging = FirebaseMessaging.getInstance()

            // A failed subscribe or unsubscribe ends the block here, so the topic is neither saved
            // nor sent to the backend.
            if (subscribe) {
                messaging.subscribeToTopic(topic).await()
            } else {
                messaging.unsubscribeFromTopic(topic).await()
            }

            // Persistir localmente el topic suscripto
            saveTopicLocally(context, topic, subscribe)

            // Registrar el dispositivo en el backend; un fallo aquí no anula la suscripción.
            runCatching {
                val token = messaging.token.await()
                // With a blank token the backend call is skipped, and the topic is still returned
                // as a success.
                if (token.isNotBlank()) {
                    Firebase.functions("us-central1")
                        .getHttpsCallable("suscribirCursoFcm")
                        .call(
                            mapOf(
                                "token" to token,
                                "institucion" to institucion,
                                "turno" to turno,
                                "division" to division,
                                "suscribir" to subscribe,
                                "plataforma" to "android"
                            )
                        )
                        .await()
                }
            }

            topic
        }
    }

    /**
     * Registra el token FCM del equipo con la cuenta autenticada.
     * Si no se indica un token, se obtiene el actual de FirebaseMessaging.
     */
    suspend fun registrarEquipoCuenta(context: Context, token: String? = null) {
        val vigente = token ?: FirebaseMessaging.getInstance().token.await()
        // A blank token returns without calling the backend.
        if (vigente.isBlank()) return
        Firebase.functions("us-central1")
            .getHttpsCallable("registrarEquipoCuenta")
            .call(mapOf("token" to vigente))
            .await()
    }

    /** Las notificaciones de alumno están activas solo para la cuenta guardada. */
    fun studentNotificationsEnabled(context: Context, uid: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only one uid is stored, so enabling for one account disables it for any other.
        return prefs.getString(KEY_STUDENT_UID, null) == uid
    }

    fun setStudentNotificationsEnabled(
        context: Context,
        uid: String,
        enabled: Boolean
    ) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (enabled) {
            prefs.edit().putString(KEY_STUDENT_UID, uid).apply()
        } else if (studentNotificationsEnabled(context, uid)) {
            prefs.edit().remove(KEY_STUDENT_UID).apply()
        }
    }

    /** Null indica que esta cuenta todavía no eligió una preferencia. */
    fun studentNotificationsChoice(
        context: Context,
        uid: String,
    ): Boolean? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = KEY_STUDENT_CHOICE + uid
        // The contains check separates a false choice from no choice; the default false is never
        // returned for a missing key.
        return if (prefs.contains(key)) prefs.getBoolean(key, false) else null
    }

    fun saveStudentNotificationsChoice(
        context: Context,
        uid: String,
        enabled: Boolean,
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_STUDENT_CHOICE + uid, enabled)
            .apply()
    }

    /** Desuscribe todos los topics guardados y los borra de las preferencias. */
    suspend fun clearCourseTopics(context: Context) {
        // Topics are read before the key is removed.
        val topics = getSubscribedTopics(context)
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_TOPICS)
            .apply()
        // The unsubscribe tasks are not awaited, so this returns before they finish and their
        // failures are not reported.
        topics.forEach { FirebaseMessaging.getInstance().unsubscribeFromTopic(it) }
    }

    /**
     * Suscribe (o desuscribe) el dispositivo a las pizarras de la cuenta.
     * Si no se indican boardIds, se leen de Firestore.
     */
    suspend fun syncStudentBoards(
        context: Context,
        uid: String,
        boardIds: List<String>? = null,
        subscribe: Boolean = true,
        newToken: String? = null,
    ): Unit = studentSync.withLock {
        // Comprueba dentro del Mutex que la cuenta sigue activa y, al suscribir,
        // que tenga las notificaciones habilitadas.
        val cuentaVigente = {
            FirebaseAuth.getInstance().currentUser?.uid == uid &&
                (!subscribe || studentNotificationsEnabled(context, uid))
        }
        if (!cuentaVigente()) return@withLock
        // Source.SERVER makes the read fail when offline instead of using cached boards.
        val ids = boardIds ?: FirebaseFirestore.getInstance("default")
            .collection("usuarios")
            .document(uid)
            .collection("pizarras")
            .get(Source.SERVER)
            .await()
            .documents
            .map { it.id }
        // With no boards, no token is fetched and no call is made.
        if (ids.isEmpty()) return@withLock

        val token = newToken ?: FirebaseMessaging.getInstance().token.await()
        val callable = Firebase.functions("us-central1")
            .getHttpsCallable("suscribirCursoFcm")
        var firstError: Exception? = null
        // Duplicate ids get a single call each.
        for (pizarraId in ids.distinct()) {
            // The account check runs again before each board, because sign-out or disabling can
            // happen during the awaits; returning here stops quietly and drops any error already
            // collected.
            if (!cuentaVigente()) return@withLock
            try {
                callable.call(
                    mapOf(
                        "token" to token,
                        "pizarraId" to pizarraId,
                        "suscribir" to subscribe,
                        "plataforma" to "android",
                    ),
                ).await()
            } catch (cancelado: CancellationException) {
                // La cancelación se propaga de inmediato, sin seguir con las pizarras restantes.
                throw cancelado
            } catch (error: Exception) {
                // Later boards are still attempted after a failure; only the first error is kept,
                // and later ones are discarded.
                if (firstError == null) firstError = error
            }
        }
        // The error is rethrown only after every distinct board has been tried.
        firstError?.let { throw it }
    }

    /**
     * Vuelve a suscribir a todos los topics guardados en SharedPreferences.
     */
    fun resubscribeSavedTopics(context: Context) {
        val messaging = FirebaseMessaging.getInstance()
        // The subscribe tasks are not awaited.
        getSubscribedTopics(context).forEach { topic ->
            messaging.subscribeToTopic(topic)
        }
    }

    fun getSubscribedTopics(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // toSet copies the returned set, since the one SharedPreferences returns must not be
        // modified.
        return prefs.getStringSet(KEY_TOPICS, emptySet())?.toSet() ?: emptySet()
    }

    private fun saveTopicLocally(context: Context, topic: String, subscribe: Boolean) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val topics = getSubscribedTopics(context).toMutableSet()
        if (subscribe) topics.add(topic) else topics.remove(topic)
        prefs.edit().putStringSet(KEY_TOPICS, topics).apply()
    }

    /**
     * Serializes syncStudentBoards; the Mutex is not reentrant, so calling it again from inside
     * the lock would suspend forever.
     */
    private val studentSync = Mutex()
}
