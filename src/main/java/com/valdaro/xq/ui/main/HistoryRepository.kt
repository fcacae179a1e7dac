package com.valdaro.xq.ui.main

import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** Historial de búsquedas de alumnos de cada cuenta, en usuarios/{uid}/historialBusquedas. */
class HistoryRepository {
    suspend fun guardarBusqueda(uid: String, consulta: String) {
        // A failed write only loses this history entry; the search itself is not affected.
        runCatching {
            FirebaseFirestore.getInstance("default")
                .collection("usuarios").document(uid)
                .collection("historialBusquedas")
                .add(mapOf("consulta" to consulta, "createdAt" to System.currentTimeMillis()))
                .await()
        }
    }
}
