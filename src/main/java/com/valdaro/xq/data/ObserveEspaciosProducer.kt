/*
 * Listens to every espacio whose miembros array contains uid and sends the full, freshly mapped
 * list on each snapshot. Espacios with estado "cerrado" are left out. Errors and null snapshots
 * are skipped without closing the channel, so the listener stays active. Loosely typed fields fall
 * back to empty values instead of failing.
 */
package com.valdaro.xq.data

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Escucha todos los espacios donde el usuario es miembro y emite la lista actualizada.
 * Excluye espacios con estado="cerrado".
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun ProducerScope<List<EspacioInfo>>.observeEspaciosProducer(
    firestore: FirebaseFirestore,
    uid: String,
) {
    val reg = firestore.collection("espacios")
        .whereArrayContains("miembros", uid)
        .addSnapshotListener { snap, err ->
            if (err != null || snap == null) return@addSnapshotListener
            val espacios = snap.documents.mapNotNull { d ->
                if (d.getString("estado") == "cerrado") return@mapNotNull null
                // The lambda's uid shadows the function parameter. Entries whose value is not a
                // map are dropped, and missing names or emails become "". For example, {"a":
                // {"nombre": "Ana"}, "b": 5} becomes {"a": Ana with an empty email}.
                val participantes = ((d.get("participantes") as? Map<String, Any?>) ?: emptyMap())
                    .mapNotNull { (uid, v) ->
                        val m = v as? Map<*, *> ?: return@mapNotNull null
                        uid to EspacioParticipante(
                            nombre = (m["nombre"] as? String) ?: "",
                            email = (m["email"]  as? String) ?: "",
                        )
                    }.toMap()
                // Only invitations whose value is a String are kept, as participant uid to mode.
                val invitaciones = ((d.get("invitaciones") as? Map<String, Any?>) ?: emptyMap())
                    .mapNotNull { (uid, v) ->
                        val modo = v as? String ?: return@mapNotNull null
                        uid to modo
                    }.toMap()
                EspacioInfo(
                    id            = d.id,
                    ownerUid      = d.getString("ownerUid") ?: "",
                    miembros      = (d.get("miembros")  as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                    invitados     = (d.get("invitados") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                    nombre        = d.getString("nombre")      ?: "",
                    institucion   = d.getString("institucion") ?: "",
                    participantes = participantes,
                    invitaciones  = invitaciones,
                )
            }
            trySend(espacios)
        }
    awaitClose { reg.remove() }
}
