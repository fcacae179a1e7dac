/*
 * Listens to usuarios/{uid}/notificaciones, newest createdAt first, and sends the mapped list on
 * every snapshot. Documents without titulo are dropped, and other missing fields get defaults or
 * stay null. Errors are ignored, so the channel only ends when the collector stops.
 */
package com.valdaro.xq.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Escucha usuarios/{uid}/notificaciones ordenadas por createdAt descendente.
 * Las notificaciones sin titulo se descartan.
 */
internal suspend fun ProducerScope<List<NotificacionRecord>>.observeNotificacionesProducer(
    firestore: FirebaseFirestore,
    uid: String,
) {
    // Firestore omits documents that lack the ordered field, so notifications without createdAt
    // never appear.
    val reg = firestore
        .collection("usuarios").document(uid).collection("notificaciones")
        .orderBy("createdAt", Query.Direction.DESCENDING)
        .addSnapshotListener { snap, err ->
            if (err != null || snap == null) return@addSnapshotListener
            val notifs = snap.documents.mapNotNull { d ->
                val titulo = d.getString("titulo") ?: return@mapNotNull null
                NotificacionRecord(
                    id           = d.id,
                    tipo         = d.getString("tipo")         ?: "aviso",
                    titulo       = titulo,
                    mensaje      = d.getString("mensaje")      ?: "",
                    leida        = d.getBoolean("leida")       ?: false,
                    createdAt    = d.getString("createdAt")    ?: "",
                    invitacionId = d.getString("invitacionId"),
                    estado       = d.getString("estado"),
                    modo         = d.getString("modo"),
                    fromNombre   = d.getString("fromNombre"),
                    fromEmail    = d.getString("fromEmail"),
                    pizarraId    = d.getString("pizarraId"),
                    esAltaAlumnoPizarra = (d.get("data") as? Map<*, *>)?.get("tipo") == "alta_alumno_pizarra",
                )
            }
            trySend(notifs)
        }
    // Removes the listener once the channel closes.
    awaitClose { reg.remove() }
}
