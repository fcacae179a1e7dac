/*
 * Calls the "descartarCoincidenciaPizarra" callable function in us-central1 with the board id and
 * student uid, then turns its reply into a short operator message.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.tasks.await

// Devuelve un mensaje corto para el operador.
suspend fun descartarCoincidenciaPlanilla(
    pizarraId: String,
    fila: VinculoAlumnoPlanilla
): String {
    val functions = Firebase.functions("us-central1")
    val result = functions.getHttpsCallable("descartarCoincidenciaPizarra").call(
        mapOf(
            "pizarraId" to pizarraId,
            "alumnoUid" to fila.alumnoUid
        )
    ).await()
    val data = result.data as? Map<*, *>
    // A missing or non-numeric filasCreadas counts as 0; any positive count means the student was
    // added as new.
    val creadas = (data?.get("filasCreadas") as? Number)?.toInt() ?: 0
    return if (creadas > 0) {
        "${fila.nombre} se agregó a la planilla como un alumno nuevo."
    } else {
        "Listo: esa coincidencia no se vuelve a sugerir."
    }
}
