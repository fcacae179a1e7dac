/*
 * The screen of a read-only student: "Mis pizarras". On the boards' home it lists the boards the
 * student joined, joins a new one with the teacher's code and leaves one after a confirmation;
 * opening a board shows its posts until the student goes back. The other sections a student can
 * reach (Mi cuenta, Calendario, Mensajes, Más) are the dashboard's, which already serves students.
 * Every action goes to the view model; only the typed code and the board being left live here.
 */
package com.valdaro.xq.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Pantalla del alumno: sus pizarras y la pizarra abierta. Fuera de Inicio y Pizarra muestra el
 * tablero, que ya atiende al alumno de solo lectura.
 */
@Composable
fun AlumnoScreen(
    state: XqDashboardState,
    model: MainScreenViewModel,
    modifier: Modifier = Modifier,
) {
    if (state.activeSection != DashboardSection.INICIO && state.activeSection != DashboardSection.PIZARRA) {
        XqDashboardScreen(state, model, modifier)
        return
    }
    var codigo by rememberSaveable(state.uid) { mutableStateOf("") }
    var salirDe by remember { mutableStateOf<PizarraAlumno?>(null) }

    if (state.ofrecerAvisosAlumno) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Avisos de tus pizarras") },
            text = { Text("¿Querés recibir una notificación cuando tus docentes publiquen? Podés cambiarlo en Mis pizarras.") },
            confirmButton = { Button(onClick = { model.toggleAvisosAlumno(true) }) { Text("Recibir avisos") } },
            dismissButton = { TextButton(onClick = { model.rechazarAvisosAlumno() }) { Text("Ahora no") } },
        )
    }
    salirDe?.let { pizarra ->
        AlertDialog(
            onDismissRequest = { salirDe = null },
            title = { Text("Salir de la pizarra") },
            text = { Text("Para volver a entrar vas a necesitar el código vigente de tu docente.") },
            confirmButton = {
                TextButton(onClick = {
                    salirDe = null
                    model.salirDePizarra(pizarra)
                }) { Text("Salir") }
            },
            dismissButton = { TextButton(onClick = { salirDe = null }) { Text("Cancelar") } },
        )
    }

    val abierta = state.pizarraCurso
    // Back from an open board returns to the list instead of leaving the app.
    BackHandler(enabled = abierta != null) { model.volverAMisPizarras() }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(Nandu50)
            .systemBarsPadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (abierta == null) {
            item(key = "encabezado") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Mis pizarras", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Nandu950)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { model.selectSection(DashboardSection.MI_CUENTA) }) { Text("Mi cuenta") }
                        OutlinedButton(onClick = { model.selectSection(DashboardSection.CALENDARIO) }) {
                            Icon(Iconos.calendario, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Calendario: fechas y entregas")
                        }
                    }
                }
            }
            item(key = "unirse") {
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Joining needs the DNI on the account; the view model refuses without it.
                        if (!state.datosPerfil.dniAlumnoRegistrado) {
                            Text("Cargá tu DNI en Mi cuenta para unirte a la pizarra.", fontSize = 13.sp, color = Nandu900)
                            OutlinedButton(onClick = { model.selectSection(DashboardSection.MI_CUENTA) }) { Text("Cargar DNI") }
                        }
                        OutlinedTextField(
                            value = codigo,
                            onValueChange = { codigo = it },
                            label = { Text("Código de tu docente") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Button(
                            onClick = { model.unirseAPizarra(codigo.trim()) { codigo = "" } },
                            enabled = codigo.isNotBlank() && !state.actualizandoMembresia,
                            colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                        ) { Text("Unirme a la pizarra") }
                    }
                }
            }
            if (!state.pizarrasAlumnoCargadas || state.actualizandoMembresia) {
                item(key = "cargando") { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            }
            state.pizarrasAlumnoError?.let { error ->
                item(key = "error") { Text(error, fontSize = 13.sp, color = RojoBloqueo) }
            }
            // Joining answers through the feedback message (a wrong or expired code, a missing DNI).
            state.feedbackMessage?.let { aviso ->
                item(key = "aviso") { Text(aviso, fontSize = 13.sp, color = if (state.isFeedbackError) RojoBloqueo else Nandu800) }
            }
            if (state.pizarrasAlumnoCargadas && state.pizarrasAlumno.isEmpty()) {
                item(key = "vacio") {
                    Text("Ingresá el código que te dio tu docente para ver sus avisos y entregar trabajos prácticos.", color = Nandu800)
                }
            }
            items(state.pizarrasAlumno, key = { it.id }) { pizarra ->
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(pizarra.curso.divisionLabel, fontWeight = FontWeight.Bold, color = Nandu950)
                        Text("Turno ${pizarra.curso.turno} · ${pizarra.curso.institucion}", fontSize = 12.sp, color = Nandu800)
                        Text(pizarra.docenteNombre, fontSize = 12.sp, color = Nandu700)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Button(
                                onClick = { model.abrirPizarraAlumno(pizarra) },
                                colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
                            ) { Text("Abrir pizarra") }
                            TextButton(onClick = { salirDe = pizarra }, enabled = !state.actualizandoMembresia) {
                                Text("Salir", color = Nandu700)
                            }
                        }
                    }
                }
            }
        } else {
            item(key = "pizarra") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { model.volverAMisPizarras() }) { Text("Volver") }
                        OutlinedButton(onClick = { model.refrescarPizarraAlumno() }, enabled = !state.isLoadingPizarra) {
                            Text("Actualizar pizarra")
                        }
                    }
                    Text(abierta.divisionLabel, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Nandu950)
                    Text("Turno ${abierta.turno} · ${abierta.institucion}", fontSize = 12.sp, color = Nandu800)
                    OutlinedButton(onClick = { model.selectSection(DashboardSection.EVALUATIVOS_MULTIPLE) }) { Text("Evaluativos") }
                }
            }
            if (state.isLoadingPizarra) {
                item(key = "cargando") { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            }
            state.pizarraError?.let { error ->
                item(key = "error") { Text(error, fontSize = 13.sp, color = RojoBloqueo) }
            }
            if (!state.isLoadingPizarra && state.publicacionesPizarra.isEmpty()) {
                item(key = "vacio") { Text("Todavía no hay publicaciones.", color = Nandu800) }
            }
            items(state.publicacionesPizarra, key = { it.id }) { post ->
                PublicacionPizarraCard(post)
            }
        }
    }
}
