/*
 * Records one pointer stroke from first press until that pointer lifts, then passes a copy to the
 * callback currently held in the state; the shared list is cleared at start and end, even when an
 * exception escapes, so it holds only the stroke in progress.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Graba un trazo continuo desde el primer toque hasta que se levanta el puntero. */
internal suspend fun AwaitPointerEventScope.entradaLienzoTp(
    enCurso: SnapshotStateList<MuestraTp>,
    lapiz: LapizTp,
    publicarTrazo: State<(TrazoTp) -> Unit>,
) {
    val primero = awaitFirstDown()
    primero.consume()
    enCurso.clear()
    enCurso.add(primero.muestraTp(size))
    try {
        var evento = awaitPointerEvent()
        while (true) {
            // If the first pointer is missing from an event, the loop ends without publishing a
            // stroke.
            val cambio = evento.changes.firstOrNull { it.id == primero.id } ?: break
            cambio.consume()
            // Caps a stroke at 3000 samples; events without movement add nothing but still reach
            // the lift check.
            if (enCurso.size < 3000 && cambio.position != cambio.previousPosition) {
                enCurso.add(cambio.muestraTp(size))
            }
            if (!cambio.pressed) {
                publicarTrazo.value(TrazoTp(lapiz, enCurso.toList()))
                break
            }
            evento = awaitPointerEvent()
        }
        enCurso.clear()
    } catch (e: Throwable) {
        enCurso.clear()
        throw e
    }
}
