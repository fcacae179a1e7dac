/*
 * Submits a practical-work delivery: it reads each chosen file, base64-encodes it, sends it to the
 * "gestionarEntregaTp" callable function and stores the returned delivery in the dashboard state.
 * Photo deliveries send a list of attachments that share one byte budget, while other deliveries
 * send a single attachment's fields merged with the tp id. Results are written only if the
 * signed-in uid (and, for the delivery, the board) still match, and tpEnProceso is cleared at the
 * end.
 */
package com.valdaro.xq.ui.main

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.google.firebase.Firebase
import com.google.firebase.functions.functions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import java.util.concurrent.CancellationException

internal suspend fun MainScreenViewModel.entregarTrabajoPracticoBody(
    archivos: List<Uri>,
    uid: String,
    tp: TrabajoPracticoRecord,
    state: XqDashboardState,
    context: Context
) {
    try {
        // Running total of bytes read; each photo gets only what remains of the limit, so after a
        // 5 MB photo the next may use the limit minus 5 MB.
        var totalBytes = 0
        val adjuntos = archivos.map { archivo ->
            val leido = if (tp.entregaConFotos) {
                // Las fotos comparten un límite de 20 MB en total.
                leerArchivo(context, archivo, LIMITE_BYTES_ENTREGA_TP - totalBytes, "Las fotos pueden pesar hasta 20 MB en total.")
            } else {
                leerArchivo(context, archivo)
            }
            require(!tp.entregaConFotos || leido.mime in TIPOS_IMAGEN_ENTREGA_TP) {
                "Elegí imágenes JPEG, PNG o WebP."
            }
            totalBytes += leido.bytes.size
            // Encoding is CPU work, so it runs on Default.
            val base64 = withContext(Dispatchers.Default) {
                Base64.encodeToString(leido.bytes, Base64.NO_WRAP)
            }
            mapOf(
                "archivoBase64" to base64,
                "fileName" to leido.nombre.take(260),
                "contentType" to leido.mime.take(150)
            )
        }
        verificarCuota(totalBytes.toLong())
        // If the user changed while the files were read, nothing is sent.
        if (getAuth()?.currentUser?.uid != uid) return
        val datos = if (tp.entregaConFotos) {
            mapOf(
                "tpId" to tp.id,
                "archivos" to adjuntos
            )
        } else {
            // single() throws unless exactly one file was picked; the catch below reports that as
            // a failed delivery.
            adjuntos.single() + ("tpId" to tp.id)
        }
        val result = Firebase.functions("us-central1")
            .getHttpsCallable("gestionarEntregaTp")
            .call(datos)
            .await()
        val entregaData = (result.data as? Map<*, *>)?.get("entrega") as? Map<*, *>
        // A missing or malformed "entrega" raises here and ends in the generic error path.
        val entrega = entregaData?.let { parseEntrega(it) }
            ?: error("No se recibió la confirmación de la entrega.")
        _dashboardState.update { actual ->
            if (actual.uid != uid || actual.pizarraCurso != state.pizarraCurso) {
                actual
            } else {
                actual.copy(
                    entregasPropias = actual.entregasPropias + (tp.id to entrega)
                )
            }
        }
        if (_dashboardState.value.uid == uid) {
            refreshStorageQuota(3000L)
            setFeedback("Entregaste ${tp.titulo}.", false)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        mostrarErrorEntrega(state, error, "No se pudo enviar tu entrega.")
    } finally {
        // Runs after success, errors and the early return.
        _dashboardState.update { actual ->
            if (actual.uid != uid) {
                actual
            } else {
                actual.copy(
                    tpEnProceso = null
                )
            }
        }
    }
}
