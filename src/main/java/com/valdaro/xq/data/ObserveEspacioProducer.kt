/*
 * Opens one Firestore snapshot listener for each kind in SHARED_KINDS under espacios/{espacioId}.
 * All listeners write to one running ShareBundle, and every snapshot replaces only its own kind's
 * list. After each snapshot the whole bundle is sent, so collectors always receive every list
 * together. A listener error closes the channel, and closing removes all registrations.
 */
package com.valdaro.xq.data

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Escucha las colecciones SHARED_KINDS de un espacio y emite el bundle
 * completo cada vez que cambia cualquiera de ellas.
 * Cualquier colección que no sea divisiones, asignaturas, turnos o
 * instituciones se interpreta como alumnos.
 */
internal suspend fun ProducerScope<ShareBundle>.observeEspacioProducer(
    firestore: FirebaseFirestore,
    espacioId: String,
) {
    // Shared by every listener callback, so early emissions still hold empty lists for kinds whose
    // first snapshot has not arrived.
    var current = ShareBundle()
    val espacioRef = firestore.collection("espacios").document(espacioId)
    val regs = mutableListOf<ListenerRegistration>()
    SHARED_KINDS.forEach { kind ->
        regs += espacioRef.collection(kind).addSnapshotListener { snap, err ->
            if (err != null) { close(err); return@addSnapshotListener }
            if (snap != null) {
                val docs = snap.documents ?: return@addSnapshotListener
                // A document with null data is parsed as an empty map, and a document whose parser
                // returns null is dropped.
                current = when (kind) {
                    "divisiones"    -> current.copy(divisiones    = docs.mapNotNull { parseDivision(it.id, it.data ?: emptyMap(), espacioId) })
                    "asignaturas"   -> current.copy(asignaturas   = docs.mapNotNull { parseAsignatura(it.id, it.data ?: emptyMap(), espacioId) })
                    "turnos"        -> current.copy(turnos        = docs.mapNotNull { parseTurno(it.id, it.data ?: emptyMap(), espacioId) })
                    "instituciones" -> current.copy(instituciones = docs.mapNotNull { parseInstitucion(it.id, it.data ?: emptyMap(), espacioId) })
                    else            -> current.copy(alumnos       = docs.mapNotNull { parseAlumno(it.id, it.data ?: emptyMap(), espacioId) })
                }
                trySend(current)
            }
        }
    }
    // Keeps the producer suspended until the channel closes or the collector cancels, then removes
    // each registration.
    awaitClose { regs.forEach { it.remove() } }
}
