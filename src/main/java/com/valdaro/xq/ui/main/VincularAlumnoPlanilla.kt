/*
 * Calls Cloud Functions in us-central1 to link or unlink a student account and a row of the board
 * given by pizarraId. Each function awaits the callable and returns a fixed Spanish confirmation.
 * A failed call surfaces as an exception to the caller.
 */
package com.valdaro.xq.ui.main

import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.tasks.await

internal suspend fun vincularAlumnoPlanilla(
    pizarraId: String,
    alumno: VinculoAlumnoPlanilla
): String {
    val data = mapOf(
        "pizarraId" to pizarraId,
        "alumnoUid" to alumno.alumnoUid,
        "registroId" to alumno.registroId,
        "espacioId" to alumno.espacioId,
        "coincidencia" to alumno.coincidencia,
        "dniDistinto" to alumno.dniDistinto
    )
    // Linking also sends coincidencia and dniDistinto, which the unlink call omits.
    Firebase.functions("us-central1")
        .getHttpsCallable("vincularAlumnoPizarra")
        .call(data)
        .await()
    // The callable's returned data is ignored, so reaching this line means only that the call
    // completed.
    return "La cuenta se vinculó a la fila del alumno."
}

/** Quita la cuenta del alumno de su fila; la fila conserva sus notas y asistencias. */
internal suspend fun desvincularAlumnoPlanilla(
    pizarraId: String,
    alumno: VinculoAlumnoPlanilla
): String {
    Firebase.functions("us-central1")
        .getHttpsCallable("desvincularAlumnoPizarra")
        .call(
            mapOf(
                "pizarraId" to pizarraId,
                "alumnoUid" to alumno.alumnoUid,
                "registroId" to alumno.registroId,
                "espacioId" to alumno.espacioId
            )
        )
        .await()
    return "La cuenta se desvinculó de la fila del alumno."
}
