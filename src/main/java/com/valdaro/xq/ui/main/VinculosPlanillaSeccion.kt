// Student links view moved from MainScreen.kt.
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu900
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu950
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import com.valdaro.xq.R
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.State
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.key
import com.valdaro.xq.data.ShareMode
import androidx.compose.material3.OutlinedButton
import com.valdaro.xq.data.AlumnoRecord
import com.valdaro.xq.data.ColumnVisibilityConfig
import com.valdaro.xq.data.ConfiguracionNotas
import com.valdaro.xq.ui.theme.Nandu700
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import com.valdaro.xq.ui.theme.Nandu200
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.foundation.border
import com.valdaro.xq.ui.theme.Nandu500
import com.valdaro.xq.ui.theme.Nandu400
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.mapSaver
import androidx.compose.runtime.saveable.SaverScope
import com.valdaro.xq.seguridad.CuentaConHuella
import com.valdaro.xq.seguridad.EstadoBloqueo
import com.valdaro.xq.seguridad.PedidoFirma

/*
 * Renders a course's student list: a search field, a button to reload planilla links, any load
 * error, an empty-state card, and then a lazy list with one row per student. Links are grouped
 * once by (espacioId, registroId), and each row looks up its own links using the student's
 * espacioId and id. The function keeps no state of its own beyond that remembered grouping; it
 * reads everything from XqDashboardState and sends every action out through the callbacks. While
 * state.vinculandoAlumno is set or links are loading, every row's link buttons are disabled.
 */

/**
 * numeros is keyed by student id alone, so two students with the same id in different espacios
 * show the same number.
 */
@Composable
internal fun AlumnosSectionView(
    state: XqDashboardState,
    vinculos: List<VinculoAlumnoPlanilla>,
    numeros: Map<String, Int>,
    onSearchChange: (String) -> Unit,
    onActualizarVinculos: () -> Unit,
    onVincular: (VinculoAlumnoPlanilla) -> Unit,
    onOtraPersona: (VinculoAlumnoPlanilla) -> Unit,
    onDesvincular: (VinculoAlumnoPlanilla) -> Unit
) {
    // Vínculos agrupados por (espacio, registro) para ubicarlos por alumno.
    val vinculosPorClave =
        remember(vinculos) {
            // The grouping is rebuilt only when vinculos changes. Several links with the same key
            // land in one list, and each of them later gets its own button.
            vinculos.groupBy { Pair(it.espacioId, it.registroId) }
        }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = onSearchChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar alumno") },
            singleLine = true
        )
        // Disabled while links are loading or while any student's link operation is running, so a
        // reload can't start in the middle of one.
        TextButton(
            onClick = onActualizarVinculos,
            enabled = !state.cargandoVinculosPlanilla && state.vinculandoAlumno == null
        ) {
            Text(
                if (state.cargandoVinculosPlanilla) {
                    "Consultando vínculos…"
                } else {
                    "Actualizar vínculos"
                }
            )
        }
        // The error text is shown only when it is non-null, and it stays above the list.
        state.errorVinculosPlanilla?.let { err ->
            Text(
                err,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(8.dp))
        // The card is drawn above the LazyColumn, which still lays out but with no items. A blank
        // query means the course has no students; a non-blank one means the filter matched
        // nothing.
        if (state.alumnos.isEmpty()) {
            Card(
                modifier = Modifier.padding(top = 12.dp).width(340.dp),
                colors = CardDefaults.cardColors(containerColor = Nandu50)
            ) {
                Text(
                    text =
                        if (state.searchQuery.isBlank()) {
                            "Todavía no hay alumnos en este curso. Tocá «Alumno» para agregar el primero."
                        } else {
                            "No hay alumnos que coincidan con la búsqueda."
                        },
                    modifier = Modifier.padding(16.dp),
                    color = Nandu900,
                    fontSize = 13.sp
                )
            }
        }
        // El relleno inferior deja libre el espacio del botón flotante.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = EspacioBotonFlotante)
        ) {
            // espacioId falls back to an empty string in the key, so students that share an id but
            // belong to different espacios still get different keys.
            items(
                count = state.alumnos.size,
                key = { i -> "${state.alumnos[i].espacioId.orEmpty()}/${state.alumnos[i].id}" }
            ) { index ->
                AlumnosSectionItemContent(state.alumnos, index, numeros, state, vinculosPorClave, onVincular, onOtraPersona, onDesvincular)
            }
        }
    }
}
