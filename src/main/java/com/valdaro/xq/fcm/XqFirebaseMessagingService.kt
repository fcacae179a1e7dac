package com.valdaro.xq.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.valdaro.xq.MainActivity
import com.valdaro.xq.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

class XqFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid != null && FcmCourseManager.studentNotificationsEnabled(applicationContext, uid)) {
            // This blocks the callback thread for up to 15 s. The sync is capped by the timeout,
            // and runCatching swallows any failure so a new token never crashes the service.
            runBlocking {
                withTimeoutOrNull(15_000L) {
                    runCatching {
                        FcmCourseManager.syncStudentBoards(
                            context = applicationContext,
                            uid = uid,
                            newToken = token
                        )
                    }
                }
            }
        } else {
            // Sin sesión o con las notificaciones del alumno apagadas sólo se reaplican los
            // tópicos que quedaron guardados localmente.
            FcmCourseManager.resubscribeSavedTopics(applicationContext)
            // Con sesión iniciada igual se registra el equipo de la cuenta.
            if (uid != null) {
                runBlocking {
                    withTimeoutOrNull(15_000L) {
                        runCatching { FcmCourseManager.registrarEquipoCuenta(applicationContext, token) }
                    }
                }
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        // Un mensaje con `destinatarioUid` sólo se muestra si es para la cuenta local.
        val destinatario = data["destinatarioUid"]
        // A message counts as payment or account when `tipo` starts with "pago_" or `deCuenta` is
        // exactly "1".
        val esPago = data["tipo"]?.startsWith("pago_") == true ||
            data["deCuenta"] == "1"
        if (destinatario != null) {
            val uid = FirebaseAuth.getInstance().currentUser?.uid
            // With no signed-in user, uid is null, so every addressed message is dropped.
            if (uid != destinatario) return   // no es para la cuenta en esta sesión
            // Los avisos de pago y de cuenta se muestran aunque estén apagadas las
            // notificaciones del alumno; el resto respeta esa preferencia.
            if (!esPago && !FcmCourseManager.studentNotificationsEnabled(applicationContext, destinatario)) return
        }
        // Si la notification no trae texto se cae a la data; el curso viaja en `cursoLabel`.
        val notif = remoteMessage.notification
        val title = notif?.title ?: data["titulo"] ?: "Nuevo mensaje del curso"
        val baseBody = notif?.body ?: data["cuerpo"] ?: ""
        val contexto = data["cursoLabel"].orEmpty()
        // This skips the prefix when the body already starts with it. For example, "3°A" plus "Hoy
        // no hay clase" gives "3°A — Hoy no hay clase". An empty body still gets "3°A — ".
        val body = if (contexto.isNotBlank() && !baseBody.startsWith(contexto)) "$contexto — $baseBody"
                   else baseBody
        // Clave única por mensaje para que los avisos no se pisen en la bandeja.
        val notificationId = remoteMessage.messageId ?: UUID.randomUUID().toString()
        showNotification(notificationId, title, body, data)
    }

    private fun showNotification(id: String, title: String, body: String, data: Map<String, String>) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        ensureChannel(notificationManager)

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            // Deep link con el id de la notificación; los datos de ruteo viajan como extras.
            this.data = Uri.Builder().scheme("xq").authority("notificacion")
                .appendPath(id)
                .build()
            // Only these keys are forwarded, and any key missing from the data is left out.
            listOf("tipo", "institucion", "turno", "division", "pizarraId").forEach { clave ->
                data[clave]?.let { putExtra(clave, it) }
            }
        }
        // The per-message data URI makes each intent distinct, because extras alone don't separate
        // PendingIntents. With request code 0 and FLAG_UPDATE_CURRENT, tapping an older
        // notification would otherwise open with the newest message's extras. FLAG_IMMUTABLE is
        // required on API 31 and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Tag = el id de esta notificación, así cada aviso ocupa su propia entrada.
        notificationManager.notify(id, 0, notification)
    }

    private fun ensureChannel(notificationManager: NotificationManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Mensajes de cursos",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notificaciones emitidas por docentes para los alumnos del curso."
            }
            // Recreating an existing channel is harmless, but it can't raise or lower its
            // importance once created.
            notificationManager.createNotificationChannel(channel)
        }
    }

    companion object {
        const val CHANNEL_ID = "mensajes_cursos"
    }
}
