package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException

@Composable
fun EvaluativosAlumnoView(
    pizarraId: String,
    clave: String,
    modifier: Modifier = Modifier,
    destacadoId: String? = null,
) {
    val api = remember(pizarraId) { EvaluativosMultipleApi(pizarraId) }
    // El evaluativo abierto y el número de intento sobreviven a las recreaciones de la Activity.
    var activoId by rememberSaveable(pizarraId) { mutableStateOf<String?>(null) }
    var intentoNumero by rememberSaveable(pizarraId) { mutableIntStateOf(1) }
    // These use plain remember, so dialogs, the loaded list and errors are lost on recreation and
    // the list is fetched again.
    var confirmar by remember(pizarraId) { mutableStateOf<EvaluativoMultiple?>(null) }
    var resolucion by remember(pizarraId) { mutableStateOf<EvaluativoMultiple?>(null) }
    var lista by remember(pizarraId) { mutableStateOf<List<EvaluativoMultiple>?>(null) }
    var error by remember(pizarraId) { mutableStateOf<String?>(null) }
    var cargando by remember(pizarraId) { mutableStateOf(false) }
    var recargas by remember(pizarraId) { mutableStateOf(0) }
    val desplazamiento = rememberLazyListState()

    LaunchedEffect(api, recargas) {
        cargando = true
        error = null
        try {
            lista = api.listar()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.localizedMessage ?: "No se pudieron cargar los evaluativos."
        } finally {
            cargando = false
        }
    }

    confirmar?.let { evaluativo ->
        val reintento = evaluativo.intento?.reintentoHabilitado == true
        AlertDialog(
            onDismissRequest = { confirmar = null },
            confirmButton = {
                Button(
                    onClick = {
                        // Un reintento abre el intento siguiente al último registrado.
                        intentoNumero = if (reintento) (evaluativo.intento?.numeroIntento ?: 1) + 1 else 1
                        activoId = evaluativo.id
                        confirmar = null
                    },
                ) { Text("Comenzar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmar = null }) { Text("Cancelar") }
            },
            title = { Text(if (reintento) "Reintentar evaluativo" else "Comenzar evaluativo") },
            text = {
                Text("Tenés ${evaluativo.duracionMinutos} minutos para este intento. El tiempo empieza al confirmar y sigue corriendo si salís o perdés la conexión.")
            },
        )
    }

    resolucion?.let { evaluativo ->
        ResolucionEvaluativoAlumno(
            api = api,
            evaluativo = evaluativo,
            modifier = modifier,
            onVolver = { resolucion = null },
        )
        // Returning here shows only the resolution screen while the list and attempt state stay
        // remembered underneath.
        return
    }

    // This stays null until the list loads or when the restored activoId is no longer in the list,
    // so the list is shown instead.
    val activo = lista?.firstOrNull { it.id == activoId }
    if (activo == null) {
        LaunchedEffect(lista, destacadoId) {
            val indice = lista?.indexOfFirst { it.id == destacadoId } ?: -1
            if (indice >= 0) {
                // Index 0 holds the header item, so the evaluativo at list position indice sits at
                // item indice + 1.
                desplazamiento.scrollToItem(indice + 1)
            }
        }

        LazyColumn(
            modifier = modifier.fillMaxSize(),
            state = desplazamiento,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                TextButton(onClick = { recargas += 1 }, enabled = !cargando) {
                    Text("Reintentar")
                }
                if (cargando) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                if (lista?.isEmpty() == true) Text("Todavía no hay evaluativos disponibles.")
            }
            // Ids serve as LazyColumn keys, so they must be unique within the list.
            itemsIndexed(lista.orEmpty(), key = { _, evaluativo -> evaluativo.id }) { _, evaluativo ->
                Column(modifier = Modifier.fillMaxWidth()) {
                    if (evaluativo.id == destacadoId) {
                        Text("Destacado", color = MaterialTheme.colorScheme.primary)
                    }
                    Text("Duración: ${evaluativo.duracionMinutos} minutos")
                    val intento = evaluativo.intento
                    if (intento == null || intento.reintentoHabilitado) {
                        Button(onClick = { confirmar = evaluativo }) {
                            Text(if (intento == null) "Comenzar" else "Reintentar")
                        }
                    }
                    // Continue and resolution stay available for any registered attempt, even when
                    // a retry is not enabled.
                    if (intento != null) {
                        TextButton(
                            onClick = {
                                intentoNumero = intento.numeroIntento
                                activoId = evaluativo.id
                            },
                        ) { Text("Continuar") }
                        TextButton(onClick = { resolucion = evaluativo }) { Text("Ver resolución") }
                    }
                }
            }
        }
    } else {
        // Keying on both the id and the attempt number discards the remembered state of
        // IntentoEvaluativoAlumno whenever either changes, so a retry starts from a fresh attempt
        // screen.
        key(activo.id, intentoNumero) {
            IntentoEvaluativoAlumno(
                api = api,
                evaluativo = activo,
                clave = clave,
                intentoNumero = intentoNumero,
                modifier = modifier,
                onVerResolucion = { resolucion = activo },
                onComenzarIntento = { intento ->
                    confirmar = activo.copy(intento = intento)
                },
                onVolver = {
                    activoId = null
                    recargas += 1
                },
            )
        }
    }
}
