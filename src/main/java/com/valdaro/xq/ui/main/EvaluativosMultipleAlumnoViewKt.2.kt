package com.valdaro.xq.ui.main

import android.annotation.SuppressLint
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.google.firebase.functions.FirebaseFunctionsException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("AutoboxingStateCreation")
@Composable
private fun IntentoEvaluativoAlumno(
    evaluativo: EvaluativoMultiple,
    clave: String,
    api: EvaluativosMultipleApi,
    mostrarNotas: Boolean,
    onSalir: () -> Unit,
) {
    val numeroIntento = evaluativo.intentos + 1
    val scope = rememberCoroutineScope()
    var intento by remember { mutableStateOf<IntentoMultiple?>(null) }
    var notasPublicadasEn by remember { mutableStateOf<Long?>(null) }
    var preguntas by remember { mutableStateOf<List<PreguntaMultiple>>(emptyList()) }
    var vencimiento by remember { mutableLongStateOf(0L) }
    // Stays at Long.MAX_VALUE until the first reply, so the attempt never looks expired before it
    // loads.
    var tiempoRestante by remember { mutableLongStateOf(Long.MAX_VALUE) }
    var pendiente by remember { mutableStateOf<Pair<String, Int>?>(null) }
    var conectado by remember { mutableStateOf(true) }
    var ocupado by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf<String?>(null) }
    var intentoCambio by remember { mutableStateOf(false) }
    var confirmarEntrega by remember { mutableStateOf(false) }
    var salida by remember { mutableStateOf(false) }

    fun ejecutar(
        accion: String,
        respuesta: Pair<String, Int>? = null,
        conservarMensaje: Boolean = false,
    ) {
        // Only one request runs at a time; calls from the timer or the poller while busy are
        // dropped, not queued.
        if (ocupado) return
        // Once the server has returned an attempt, its number wins over intentos + 1.
        val numero = intento?.numeroIntento ?: numeroIntento
        ocupado = true
        if (!conservarMensaje) mensaje = null
        scope.launch {
            try {
                val resultado = api.intento(accion, evaluativo.id, clave, numero, respuesta)
                intento = resultado.intento
                notasPublicadasEn = resultado.notasPublicadasEn
                if (resultado.preguntas.isNotEmpty()) preguntas = resultado.preguntas
                vencimiento =
                    resultado.recibidoEn + (resultado.intento.venceEn - resultado.ahora).coerceAtLeast(0)
                tiempoRestante = (vencimiento - SystemClock.elapsedRealtime()).coerceAtLeast(0)
                conectado = resultado.intento.enCurso
                if (!conectado) confirmarEntrega = false
                // A snapshot alone keeps the unsaved change pending; it clears only when an answer
                // was sent or the attempt ended.
                if (respuesta != null || !resultado.intento.enCurso) pendiente = null
                if (pendiente == null) mensaje = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val original = e as? FirebaseFunctionsException
                intentoCambio =
                    (original?.details as? Map<*, *>)?.get("motivo") == "intento-cambio"
                // Codes treated as a transient connection failure
                val temporal = original?.code in setOf(
                    FirebaseFunctionsException.Code.UNAVAILABLE,
                    FirebaseFunctionsException.Code.DEADLINE_EXCEEDED,
                    FirebaseFunctionsException.Code.INTERNAL,
                    FirebaseFunctionsException.Code.UNKNOWN,
                    null,
                )
                // Transient failures keep the attempt usable, except on "iniciar", where nothing
                // was loaded yet.
                if (!temporal || accion == "iniciar") conectado = false
                mensaje =
                    if (temporal && respuesta != null) "El guardado quedó pendiente de confirmación. Reintentá cuando tengas conexión." else
                        e.localizedMessage ?: "No se pudo conectar con el evaluativo."
            } finally {
                ocupado = false
            }
        }
    }

    fun solicitarSalida() {
        if (ocupado) return
        if (intento?.enCurso == true) {
            salida = true
            return
        }
        onSalir()
    }

    BackHandler(enabled = true) {
        solicitarSalida()
    }

    LaunchedEffect(evaluativo.id, clave) { ejecutar("iniciar") }
    // Restarts whenever the deadline moves. At zero it keeps calling "entregar" every 250 ms until
    // one call gets through and the attempt stops being in progress.
    LaunchedEffect(intento?.id, vencimiento) {
        while (intento?.enCurso == true && vencimiento > 0) {
            delay(250)
            tiempoRestante = (vencimiento - SystemClock.elapsedRealtime()).coerceAtLeast(0)
            if (tiempoRestante == 0L && !ocupado)
                ejecutar("entregar")
        }
    }
    LaunchedEffect(
        intento?.id,
        intento?.estado
    ) {
        // Polls every 5 s and keeps the current message, so a pending-save notice is not wiped by
        // a routine snapshot.
        while (intento?.enCurso == true) {
            delay(5_000)
            if (!ocupado) ejecutar("snapshot", conservarMensaje = true)
        }
    }

    @Composable
    fun alertaSalida() {
        // The dialog ignores outside taps; only its buttons close it.
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    salida = false
                    ocupado = true
                    mensaje = null
                    scope.launch {
                        try {
                            api.intento(
                                "snapshot",
                                evaluativo.id,
                                clave,
                                intento?.numeroIntento ?: 1,
                                null
                            )
                            // Leaves only after the server has confirmed the snapshot.
                            onSalir()
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            conectado = false
                            mensaje = "No se pudo confirmar tu salida. Reintentá desde el banner fijo."
                        } finally {
                            ocupado = false
                        }
                    }
                }) {
                    Text("Salir igual")
                }
            },
            dismissButton = { TextButton(onClick = { salida = false }) { Text("Seguir acá") } },
            title = { Text("Saliendo del evaluativo en curso") },
            text = {
                Text(
                    if (pendiente == null)
                        "El tiempo del examen seguirá corriendo. Podés reanudar con las respuestas guardadas."
                    else
                        "El tiempo seguirá corriendo y está pendiente de guardar tu último cambio."
                )
            },
        )
    }

    if (salida) alertaSalida()
}
