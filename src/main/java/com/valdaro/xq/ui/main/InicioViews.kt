/*
 * Builds the Compose screens and dialogs of a teaching dashboard: the Inicio grid of institutions
 * (or a read-only course view for a student), the lists of materias, turnos and grados for the
 * current selection, a panel of course tools, and dialogs that add an institution, a subject or a
 * student, or rename a grade. Each section view reads XqDashboardState, asks MainScreenViewModel
 * for its filtered list, and hands every row to an item composable that also gets the viewModel,
 * so a tap can change the selection. The dialogs keep their field text in remembered state and
 * pass it to onConfirm only when the confirm button is pressed. Several dialog helpers share
 * MutableState holders, so their chips, dropdowns and text fields read and write the same values.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableChipColors
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.data.InstitucionRecord
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu500
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950

/**
 * CursoSectionView compares activeMateria against this same text, ignoring case, to decide that no
 * subject is chosen. It repeats the text as a literal and does not refer to this constant.
 */
private const val SIN_ASIGNATURA = "Sin asignatura seleccionada"
/**
 * CursoSectionView compares activeDivision against this same text, ignoring case, to decide that
 * no grado/curso is chosen.
 */
private const val SIN_DIVISION = "Sin grado/curso seleccionado"
/**
 * InicioSectionView and the Materias, Turnos and Grados lists use this as bottom content padding,
 * so each of them can scroll 96dp past its last item. The student view and the course panel set
 * their own padding instead.
 */
val EspacioBotonFlotante = 96.dp

// Looks up the institution whose "nivel - nombre" label matches and returns only its name.
fun institucionCorta(state: XqDashboardState, etiqueta: String): String =
    state.instituciones.firstOrNull { "${it.nivel} - ${it.nombre}".equals(etiqueta, true) }?.nombre ?: etiqueta

/**
 * Any count other than 1 takes the plural word, zero and negative counts included. For example,
 * plural(0, "alumno", "alumnos") gives "0 alumnos", plural(1, …) gives "1 alumno" and plural(3, …)
 * gives "3 alumnos". CursoSectionView uses it for the subtitle of the Alumnos tool.
 */
internal fun plural(cantidad: Int, singular: String, plural: String) =
    "$cantidad ${if (cantidad != 1) plural else singular}"

/**
 * A full-width card that can be tapped and that switches its whole colour set on activa: a
 * Nandu700 fill with white text when active, and a white fill with dark text when not. The
 * optional parts are stacked and centred in a fixed order: icon, upper label, title, detail,
 * footer, extra content, then a row of actions. Any part passed as null is left out entirely, so
 * it takes no space and no spacing. The title is the only text that always appears.
 */
@Composable
fun TarjetaSeleccionable(
    titulo: String,
    activa: Boolean,
    onClick: () -> Unit,
    icono: ImageVector? = null,
    etiquetaSuperior: String? = null,
    detalle: String? = null,
    pie: String? = null,
    extra: (@Composable () -> Unit)? = null,
    acciones: (@Composable RowScope.(Boolean) -> Unit)? = null
) {
    // A single shape serves clip, border and Card, so the outline, the background and the click
    // ripple all follow the same 12dp corners.
    val forma = RoundedCornerShape(12.dp)
    // Both text colours depend on activa, so the text keeps its contrast when the container
    // changes between Nandu700 and white.
    val colorTexto = if (activa) Color.White else Nandu950
    val colorSecundario = if (activa) Nandu100 else Nandu700
    // clip comes before clickable in the chain, which keeps the press ripple inside the rounded
    // corners. The border grows from 1dp to 2dp and turns darker while the card is active, so the
    // active card also stands out by its outline and not only by its fill.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .border(
                width = if (activa) 2.dp else 1.dp,
                color = if (activa) Nandu800 else Nandu200,
                shape = forma
            )
            .clickable(role = Role.Button, onClick = onClick),
        shape = forma,
        colors = CardDefaults.cardColors(
            containerColor = if (activa) Nandu700 else Color.White
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon takes the main text colour, so it turns white together with the title on an
            // active card.
            if (icono != null) {
                Icon(imageVector = icono, contentDescription = null, tint = colorTexto)
            }
            // The upper label is held to one line and cut with an ellipsis, so a long label cannot
            // push the title down.
            if (etiquetaSuperior != null) {
                Text(
                    text = etiquetaSuperior,
                    style = MaterialTheme.typography.labelLarge,
                    color = colorSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The title may wrap to two lines before it is cut with an ellipsis. It is centred to
            // match the Column's horizontal alignment.
            Text(
                text = titulo,
                style = MaterialTheme.typography.titleMedium,
                color = colorTexto,
                lineHeight = MaterialTheme.typography.titleMedium.lineHeight,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
            // The detail and the footer use the secondary colour. Each is left out when null and
            // does not hold its place in the layout.
            if (detalle != null) {
                Text(
                    text = detalle,
                    style = MaterialTheme.typography.labelMedium,
                    color = colorSecundario,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            if (pie != null) {
                Text(
                    text = pie,
                    style = MaterialTheme.typography.labelSmall,
                    color = colorSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center
                )
            }
            // The extra content goes in as it is given, under the texts and above the actions, and
            // it gets no colour information from the card.
            if (extra != null) {
                extra()
            }
            // acciones runs in a RowScope and receives activa, so the buttons the caller adds can
            // pick colours that match the card's current fill.
            if (acciones != null) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = { acciones(activa) }
                )
            }
        }
    }
}

/**
 * Lays out a row with a circular icon badge at the start and a bold title over a smaller subtitle.
 * titleFontSize is a plain Int that becomes sp, so a caller passing 16 gets 16.sp. The badge, the
 * icon tint and both texts switch colours with selected.
 */
@Composable
private fun InicioCardContent(
    selected: Boolean,
    titleFontSize: Int,
    iconVector: ImageVector,
    content: CardContent,
) {
    val titleColor = if (selected) Color.White else Nandu900
    val subtitleColor = if (selected) Nandu200 else Nandu600

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 36dp circle is clipped before its background is drawn, so the background fills only
        // the circle and not the square around it.
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (selected) Nandu800 else Nandu50),
            contentAlignment = Alignment.Center,
        ) {
            // An icon set in content overrides the iconVector the caller passes. The parameter
            // only serves as the fallback when CardContent has no customIconVector.
            Icon(
                imageVector = content.customIconVector ?: iconVector,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = if (selected) Color.White else Nandu700,
            )
        }

        Spacer(Modifier.width(12.dp))

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = content.title,
                color = titleColor,
                fontSize = titleFontSize.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = content.subtitle,
                color = subtitleColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * A compact list row made of a title, an optional subtitle and an optional trailing icon. When
 * onClick is null the row gets no clickable modifier at all, so it shows no ripple and is not
 * announced as something that can be tapped.
 */
@Composable
private fun TarjetaSeleccionableFila(
    title: String,
    subtitle: String?,
    selected: Boolean,
        onClick: (() -> Unit)?,
    trailingIcon: ImageVector? = null,
) {
    val titleColor = if (selected) Color.White else Nandu900
    val subtitleColor = if (selected) Nandu200 else Nandu600
    // The clickable modifier is added only when a handler exists. It sits before padding in the
    // chain, so the tap area covers the padding as well as the text.
    val mod = Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
    Row(
        modifier = mod
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts all the width the trailing icon leaves free, so a long title
        // is cut with an ellipsis and the icon is never pushed off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title,
                color = titleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With a null subtitle only the title stays, and the row becomes shorter.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = subtitleColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The trailing icon is 14dp and uses a lighter tint on a selected row, to match the other
        // selected-state colours.
        if (trailingIcon != null) {
            Icon(
                imageVector = trailingIcon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (selected) Nandu100 else Nandu600,
            )
        }
    }
}

/** Title, subtitle and an optional icon that replaces the default one of InicioCardContent. */
private class CardContent(val title: String, val subtitle: String, val customIconVector: ImageVector? = null)

/** What TarjetaSeleccionableContent shows, top to bottom; each null part is left out. */
private class InicioSelectableCardModel(
    val selected: Boolean,
    val title: String,
    val iconVector: ImageVector? = null,
    val pillText: String? = null,
    val subtitle: String? = null,
    val expandedContent: (@Composable () -> Unit)? = null,
    val bottomLabel: String? = null,
    val bottomIndicator: (@Composable RowScope.(Boolean) -> Unit)? = null,
)

/**
 * Draws an InicioSelectableCardModel as a row: an optional icon disc on the left, and on the right
 * a column that goes pill text, title, subtitle, expanded content, then a bottom row. The colours
 * switch with model.selected in the same way as in the other card helpers of this file.
 */
@Composable
private fun TarjetaSeleccionableContent(model: InicioSelectableCardModel) {
    val titleColor = if (model.selected) Color.White else Nandu900
    val subtitleColor = if (model.selected) Nandu200 else Nandu600
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon disc and the 12dp spacer after it are added together. Without an icon, the text
        // column starts right at the card's inner padding.
        if (model.iconVector != null) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                                        .clip(CircleShape)
                    .background(if (model.selected) Nandu800 else Nandu50),
                contentAlignment = Alignment.Center,
            ) {
                Icon(model.iconVector, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (model.selected) Color.White else Nandu700)
            }
            Spacer(Modifier.width(12.dp))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The pill text is shown in capitals at 10sp above the title. For example,
            // "matemática" is shown as "MATEMÁTICA".
            if (model.pillText != null) Text(model.pillText.uppercase(), color = subtitleColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(model.title, color = titleColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The title has no line limit, but the subtitle stops at two lines with an ellipsis.
            if (model.subtitle != null) Text(model.subtitle, color = subtitleColor, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            model.expandedContent?.invoke()
            // The bottom row appears when either the label or the indicator is set. If only the
            // indicator is given, the label Text still gets weight(1f) with no text in it, which
            // pushes the indicator to the far end.
            if (model.bottomLabel != null || model.bottomIndicator != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = model.bottomLabel ?: "",
                        color = if (model.selected) Color.White else Nandu600,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    // The indicator gets this Row as its RowScope receiver together with the
                    // selected flag, so it can use weight or alignment and match the card's
                    // colours.
                    model.bottomIndicator?.invoke(this, model.selected)
                }
            }
        }
    }
}

// Bloque de estado vacío: icono en círculo, título, mensaje y, si hay acción, un botón.
@Composable
fun EstadoVacio(
    icono: ImageVector,
    titulo: String,
    mensaje: String,
    accion: String? = null,
    onAccion: (() -> Unit)? = null
) {
    // Centres a 64dp icon disc, a title and a message with 32dp of vertical padding, which makes
    // it usable both as the only item of a lazy list and as the body of a whole screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(Nandu50),
            contentAlignment = Alignment.Center
        ) {
            Icon(icono, null, Modifier.size(32.dp), tint = Nandu600)
        }
        Text(titulo, color = Nandu950, fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(mensaje, color = Nandu700, fontSize = 13.sp, textAlign = TextAlign.Center)
        // The button appears only when both a label and a handler are given. Callers hide it for
        // users who cannot edit by passing accion = null, even when they still pass onAgregar as
        // the handler.
        if (accion != null && onAccion != null) {
            Spacer(Modifier.height(4.dp))
            // Iconos.agregar is always the button's icon, whatever the action text says.
            Button(onClick = onAccion, colors = ButtonDefaults.buttonColors(containerColor = Nandu600)) {
                Icon(Iconos.agregar, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(accion)
            }
        }
    }
}

// Texto de indicación sobre una lista.
@Composable
internal fun IndicacionLista(texto: String) {
    // Uses small top and bottom padding only, so it sits right above the first card that follows
    // it.
    Text(
        texto,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
        color = Nandu700,
        fontSize = 13.sp
    )
}

/**
 * Chooses between two layouts. A read-only student gets InicioAlumno and the function returns at
 * once. Otherwise it builds a lazy grid: an empty-state or hint header, one item per institution,
 * then, if there are any, a header and full-width rows for the shared espacios. onCompartir
 * reaches every institution item, and onDejarDeCompartir reaches every espacio row.
 */
@Composable
fun InicioSectionView(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    puedeEditar: Boolean,
    usarCuadricula: Boolean,
    onAgregar: () -> Unit,
    onCompartir: (InstitucionRecord) -> Unit,
    onDejarDeCompartir: (String) -> Unit,
) {
    // The early return means a student never sees the institution grid, the add action or the
    // sharing callbacks.
    if (state.isAlumnoReadOnly) {
        InicioAlumno(state, viewModel)
        return
    }

    // Con cuadrícula, columnas adaptativas de al menos 300dp; si no, una sola columna.
    val columnas = if (usarCuadricula) GridCells.Adaptive(300.dp) else GridCells.Fixed(1)

    // The bottom content padding keeps the last card scrollable past EspacioBotonFlotante. The
    // vertical spacing of 10dp is the same as in the single-column lists elsewhere in this file.
    LazyVerticalGrid(
        columns = columnas,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = EspacioBotonFlotante),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Estados de cabecera/vacío ocupan todo el ancho de la grilla.
        if (state.instituciones.isEmpty()) {
            // span = maxLineSpan makes the empty state fill a whole row even when the adaptive
            // grid shows several columns.
            item(key = "vacio", span = { GridItemSpan(maxLineSpan) }) {
                EstadoVacio(
                    icono = Iconos.institucion,
                    titulo = "Agregá tu primera institución",
                    mensaje = "Cargá la escuela donde enseñás. Después vas a sumar tus materias, turnos y grados/cursos.",
                    accion = if (puedeEditar) "Agregar institución" else null,
                    onAccion = onAgregar,
                )
            }
        } else {
            // The hint takes the empty state's place once at least one institution exists. Exactly
            // one of the two header items is present at a time.
            item(key = "indicacion", span = { GridItemSpan(maxLineSpan) }) {
                IndicacionInicial()
            }
        }

        // Institutions are keyed by id. Lazy grid keys must be unique, so two records with the
        // same id in state.instituciones would make the grid throw an error.
        items(state.instituciones, key = { it.id }) { institucion ->
            InstitucionGridItem(institucion, viewModel, state, onCompartir)
        }

        // The "esp-" prefix keeps the espacio keys apart from the institution ids and from the
        // fixed header keys, even when an espacio and an institution have the same id.
        if (state.espacios.isNotEmpty()) {
            item(key = "espacios-header", span = { GridItemSpan(maxLineSpan) }) {
                EncabezadoEspacios()
            }
            // Every espacio row spans the full width, so espacios stay a single column under the
            // institution cards whatever the column count is.
            items(state.espacios, key = { "esp-${it.id}" }, span = { GridItemSpan(maxLineSpan) }) { espacio ->
                EspacioGridItem(espacio, state, onDejarDeCompartir)
            }
        }
    }
}

/**
 * Inicio del alumno: su curso arriba y, debajo, el listado de asignaturas.
 */
@Composable
private fun InicioAlumno(state: XqDashboardState, viewModel: MainScreenViewModel) {
    // Builds the course descriptor from the active selection together with the student's division
    // section. The header only uses its divisionLabel.
    val curso = CursoDestinoOption(
        institucion = state.activeInstitucion,
        turno = state.activeTurno,
        division = state.activeDivision,
        divisionSeccion = state.alumnoDivisionSeccion,
    )
    // The student list uses a plain 24dp bottom padding instead of EspacioBotonFlotante.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "curso") {
            // The subtitle joins the active turno with the short institution name. For example, a
            // label "Secundario - Escuela 5" that matches a record turns into "Turno Mañana ·
            // Escuela 5". If no record matches, the full label is shown.
            EncabezadoCurso("TU CURSO", curso.divisionLabel, "Turno ${state.activeTurno} · ${institucionCorta(state, state.activeInstitucion)}")
        }
        // Exactly one of the empty label and the hint is shown, depending on whether the student
        // has any asignaturas.
        if (state.asignaturas.isEmpty()) {
            item(key = "vacio") { EtiquetaVacioAsignaturas() }
        } else {
            item(key = "indicacion") { IndicacionAsignaturas() }
        }
        // Each row is keyed by the subject's name string, so two asignaturas with the same name
        // would give the list duplicate keys. InicioAlumnoItem returns a builder that is then run
        // with the LazyItemScope and the row index.
        items(state.asignaturas.size, key = { state.asignaturas[it] }) { indice ->
            InicioAlumnoItem(state.asignaturas, state, viewModel)(this, indice)
        }
    }
}

// ───── MATERIAS — materias de la institución activa ───────────────────────────

@Composable
fun MateriasSectionView(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    puedeEditar: Boolean,
    onAgregar: () -> Unit,
) {
    // The list is asked for again from the viewModel on every recomposition of this section. It is
    // not remembered here.
    val materias = viewModel.materiasDeInstitucion()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = EspacioBotonFlotante),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (materias.isEmpty()) {
            item(key = "vacio") {
                // The message names the active institution in short form, and the action button
                // appears only when puedeEditar is true.
                EstadoVacio(
                    Iconos.materia,
                    "Todavía no cargaste materias",
                    "Agregá la primera materia que enseñás en ${institucionCorta(state, state.activeInstitucion)}: indicá su nombre, el turno y el grado/curso donde la dictás.",
                    if (puedeEditar) "Agregar materia" else null,
                    onAgregar,
                )
            }
        } else {
            item(key = "indicacion") {
                // The hint appears only when there is at least one materia, in the place where the
                // empty state would otherwise be.
                Text(
                    "Estas materias ya las dictan tus compañeros. Tocá una para ingresar sus turnos.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Nandu700,
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
        }
        // Rows are keyed by materia name, so names must be unique within the active institution.
        // Each row is built by the builder that MateriasItemContent returns, and it gets the whole
        // list plus its index.
        items(materias.size, key = { materias[it].nombre }) { indice ->
            MateriasItemContent(materias, state, viewModel)(this, indice)
        }
    }
}

// ───── TURNOS ─────────────────────────────────────────────────────────────────
// Los turnos son por MATERIA: se listan los de la materia seleccionada.

@Composable
fun TurnosSectionView(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    puedeEditar: Boolean,
    onAgregar: () -> Unit,
) {
    // With no materia selected the name is empty, and that empty name reaches the texts and the
    // cards below.
    val materia = state.materiaSeleccionada.orEmpty()
    // turnosDeMateria lists the turnos of the currently selected materia. If that selection is
    // missing, the texts below show an empty subject name.
    val turnos = viewModel.turnosDeMateria()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = EspacioBotonFlotante),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (turnos.isEmpty()) {
            item(key = "vacio") {
                // The title and the message put in the selected materia's name, for example "Sin
                // turnos para Historia".
                EstadoVacio(
                    Iconos.turno,
                    "Sin turnos para $materia",
                    "Agregá el turno y el grado/curso donde dictás $materia.",
                    if (puedeEditar) "Agregar turno" else null,
                    onAgregar,
                )
            }
        } else {
            item(key = "indicacion") {
                Text(
                    "Turnos donde dictás $materia. Tocá uno para ver sus grados y actividades; los agregás o editás acá.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Nandu700,
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
        }
        // Turnos are keyed by name. The materia name goes to every row, so a row can act on the
        // turno of this subject.
        items(turnos.size, key = { turnos[it].nombre }) { indice ->
            TurnosItemContent(turnos, materia, state, viewModel)(this, indice)
        }
    }
}

// ───── GRADOS / CURSOS — para la materia en el turno activado ─────────────────
// Lista los grados/cursos de la materia seleccionada dentro del turno activado.

@Composable
fun GradosSectionView(
    state: XqDashboardState,
    viewModel: MainScreenViewModel,
    puedeEditar: Boolean,
    onAgregar: () -> Unit,
    onRenombrar: (String) -> Unit,
) {
    // Same empty-name fallback as in Turnos.
    val materia = state.materiaSeleccionada.orEmpty()
    // gradosDeMateriaEnTurno depends on two selections, the materia and the active turno, and the
    // empty-state message names both of them.
    val grados = viewModel.gradosDeMateriaEnTurno()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = EspacioBotonFlotante),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (grados.isEmpty()) {
            item(key = "vacio") {
                EstadoVacio(
                    Iconos.grado,
                    "Sin grados/cursos en este turno",
                    "Agregá el grado/curso donde dictás $materia en el turno ${state.activeTurno}.",
                    if (puedeEditar) "Agregar grado/curso" else null,
                    onAgregar,
                )
            }
        } else {
            item(key = "indicacion") {
                Text(
                    "Pulsá la tarjeta del grado/curso donde dictás $materia en ${state.activeTurno} para ver sus actividades y encomiendas. Los con un chip los dejaron tus compañeros y ya están compartidos; si falta uno tuyo, agregalo con «Agregar grado/curso».",
                    style = MaterialTheme.typography.bodySmall,
                    color = Nandu700,
                    modifier = Modifier.padding(bottom = 2.dp),
                )
            }
        }
        // Grades are keyed by name. puedeEditar and onRenombrar go down to each row, which is
        // where a rename of a grade is started.
        items(grados.size, key = { grados[it].nombre }) { indice ->
            GradosSectionItem(grados, materia, state, viewModel, puedeEditar, onRenombrar)(this, indice)
        }
    }
}

// ── Encabezado de curso ───────────────────────────────────────────────────────

@Composable
private fun EncabezadoCurso(
    etiqueta: String,
    titulo: String,
    subtitulo: String
) {
    // A filled Nandu700 card with a small label, a 24sp title and a subtitle, all in light
    // colours. InicioAlumno uses it for "TU CURSO".
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Nandu700)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                etiqueta,
                color = Nandu100,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                titulo,
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                subtitulo,
                color = Nandu100,
                fontSize = 12.sp
            )
        }
    }
}

// Panel de herramientas del curso para la división y la materia seleccionadas.
@Composable
fun CursoSectionView(
    state: XqDashboardState,
    model: MainScreenViewModel
) {
    // Validamos que tenga un curso seleccionado
    val noHayCursoSeleccionado = state.activeDivision.equals("Sin grado/curso seleccionado", ignoreCase = true) ||
            state.activeMateria.equals("Sin asignatura seleccionada", ignoreCase = true)

    // If either placeholder is matched, ignoring case, the screen shows only the empty state, with
    // no action button, and returns before any tools are built.
    if (noHayCursoSeleccionado) {
        EstadoVacio(
            Iconos.grado,
            "Elegí un curso",
            "Desde Inicio, tocá la institución, la materia, el turno y el grado/curso."
        )
        return
    }

    // Calculamos el promedio de asistencia para la tarjeta
    val promedioAsistencia = state.alumnos.takeIf { it.isNotEmpty() }?.let { lista ->
        val promedio = lista.map { it.asisTot }.average()
        // Math.round on a Double gives a Long, which is then turned to Int. For example, asisTot
        // values of 80, 91 and 95 average to 88.67, and the card shows "Promedio 89%". An empty
        // list of students gives null through takeIf, and the card shows "Tomar y consultar"
        // instead.
        Math.round(promedio).toInt()
    }
    val descAsistencia = promedioAsistencia?.let { "Promedio $it%" } ?: "Tomar y consultar"

    // The order in which tools are added is the order of the grid. Alumnos is left out for a
    // read-only student. "Opción múltiple" is added only when userRole is exactly "docente", a
    // case-sensitive check.
    val herramientas = buildList {
        if (!state.isAlumnoReadOnly) {
            add(HerramientaCurso("Alumnos", plural(state.alumnos.size, "alumno", "alumnos"), Iconos.alumnos) { model.selectSection(DashboardSection.ALUMNOS) })
        }
        add(HerramientaCurso("Asistencia", descAsistencia, Iconos.asistencia) { model.selectSection(DashboardSection.ASISTENCIA) })
        add(HerramientaCurso("Calificaciones", "Evaluativos y notas", Iconos.calificaciones) { model.selectSection(DashboardSection.CALIFICACIONES) })
        if (state.userRole == "docente") {
            add(HerramientaCurso("Opción múltiple", "Evaluativos del plan docente", Iconos.calificaciones) { model.selectSection(DashboardSection.EVALUATIVOS_MULTIPLE) })
        }
        add(HerramientaCurso("Pizarra", "Avisos para todo el curso", Iconos.pizarra) { model.abrirPizarraDelCurso() })
        add(HerramientaCurso("Calendario", "Fechas y entregas", Iconos.calendario) { model.abrirCalendarioDelCurso() })
        // The tab is set to 0 before the section changes, so Documentos always opens on its first
        // tab, whatever tab it showed last time.
        add(HerramientaCurso("Documentos", "Material y trabajos prácticos", Iconos.documentos) { model.setDocumentosTab(0); model.selectSection(DashboardSection.DOCUMENTOS) })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // chunked(2) gives rows of two tools. A teacher who is not a read-only student has seven
        // tools, which makes rows of 2, 2, 2 and 1. A read-only student whose role is not
        // "docente" has five tools, which makes rows of 2, 2 and 1.
        herramientas.chunked(2).forEach { filaHerramientas ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each card has weight(1f), so the two cards of a row share the width equally. The
                // card is clipped before clickable, so the ripple keeps the 14dp corners.
                filaHerramientas.forEach { herramienta ->
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(14.dp))
                            .border(1.dp, Nandu200, RoundedCornerShape(14.dp))
                            .clickable(role = Role.Button, onClick = herramienta.abrir),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.Top
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(Nandu50),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(herramienta.icono, contentDescription = null, modifier = Modifier.size(22.dp), tint = Nandu700)
                            }
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                text = herramienta.titulo,
                                color = Nandu950,
                                fontWeight = FontWeight.Bold,
                                fontSize = 15.sp
                            )
                            Text(
                                text = herramienta.descripcion,
                                color = Nandu700,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // A row with a single tool gets a weighted spacer, so the lone card keeps half the
                // width and does not stretch across the whole row.
                if (filaHerramientas.size == 1) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A dialog that adds an institution, with a name field and a modality field that starts with a
 * default value. Both values go to onConfirm exactly as typed, untrimmed. The button is enabled
 * only when the name has some non-blank character.
 */
@Composable
fun AgregarInstitucionDialog(
    onDismiss: () -> Unit,
    onConfirm: (institucion: String, secundario: String) -> Unit
) {
    // The field text lives in remember, with no keys, inside the dialog's composition, so it
    // starts over each time the dialog enters composition again.
    var institucion by remember { mutableStateOf("") }
    var secundario by remember { mutableStateOf("Secundario - Común") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agregar institución") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = institucion,
                    onValueChange = { institucion = it.take(120) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Institución") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters)
                )
                OutlinedTextField(
                    value = secundario,
                    onValueChange = { secundario = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Modalidad") }
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(institucion, secundario) },
                enabled = institucion.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600)
            ) { Text("Agregar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

/**
 * Shows a dialog to add a subject. When materiaFija is set, the subject is shown fixed; when
 * turnoFijo is set, the turno picker is hidden and only the grado is picked. onConfirm gets
 * (materia, turno, grado) in that order.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgregarMateriaDialog(
    titulo: String,
    materiaFija: String?,
    turnoFijo: String?,
    turnosSugeridos: List<String>,
    gradosSugeridos: (String) -> List<String>,
    materiasExtras: Collection<String> = emptyList(),
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit,
) {
    // Every field starts from the fixed values when they are given. The remember calls have no
    // keys, so if materiaFija or turnoFijo change while the dialog is open, the entered values are
    // not reset.
    var materia by remember { mutableStateOf(materiaFija ?: "") }
    var sugerenciasMateriaAbiertas by remember { mutableStateOf(false) }
    var buscarMateria by remember { mutableStateOf(false) }
    // The turno starts as turnoFijo, or else as the first suggested turno, or else as an empty
    // string.
    var turno by remember { mutableStateOf(turnoFijo ?: turnosSugeridos.firstOrNull().orEmpty()) }
    var turnoExpandido by remember { mutableStateOf(false) }
    // grado is only set from the grade dropdown.
    var grado by remember { mutableStateOf("") }
    // The grade list is computed again only when turno changes, so gradosSugeridos is not called
    // on every recomposition.
    val gradosDelTurno = remember(turno) { gradosSugeridos(turno) }
    val catalogoMaterias = remember(materiasExtras) { catalogoMaterias(materiasExtras) }
    // Suggestions follow what is typed in the materia field. With a fixed materia there is no text
    // field, and the list stays empty.
    val sugerencias = remember(materia, materiasExtras) {
        if (materiaFija == null) sugerirMaterias(materia, materiasExtras) else emptyList()
    }
    // Only the selected-state colours are changed here. Unselected chips keep the default
    // FilterChip colours.
    val etiquetaSelector = FilterChipDefaults.filterChipColors(
        selectedContainerColor = Nandu700,
        selectedLabelColor = Color.White,
    )
    // Confirm needs non-blank materia and turno; an empty grado is refused by the caller. The typed
    // text is sent as-is and need not match any suggestion.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(materia, turno, grado) },
                enabled = materia.isNotBlank() && turno.isNotBlank(),
                shape = RoundedCornerShape(18.dp),
            ) {
                Text("Agregar")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text(titulo, color = Nandu950, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("Materia", color = Nandu950, fontWeight = FontWeight.SemiBold)
                    // The fixed materia is shown as a selected chip whose tap does nothing, so the
                    // subject cannot be changed.
                    if (materiaFija != null) {
                        FilterChip(
                            selected = true,
                            onClick = {},
                            label = { Text(materiaFija) },
                            colors = etiquetaSelector,
                            leadingIcon = {
                                Icon(Icons.Rounded.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                            },
                        )
                    } else {
                        // Every keystroke sets the open flag again, so the menu comes back after
                        // the user has closed it and starts typing.
                        ExposedDropdownMenuBox(
                            expanded = sugerenciasMateriaAbiertas,
                            onExpandedChange = { sugerenciasMateriaAbiertas = it },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The field shows an error while the menu is open, the text is not
                            // blank and no suggestion matches. The supporting text then changes to
                            // the "No existe" hint.
                            OutlinedTextField(
                                value = materia,
                                onValueChange = {
                                    materia = it
                                    sugerenciasMateriaAbiertas = true
                                },
                                modifier = Modifier.menuAnchor().fillMaxWidth(),
                                singleLine = true,
                                label = { Text("Escribi la materia") },
                                isError = sugerenciasMateriaAbiertas && materia.isNotBlank() && sugerencias.isEmpty(),
                                supportingText = {
                                    Text(
                                        if (sugerenciasMateriaAbiertas && sugerencias.isEmpty()) {
                                            "No existe. Revisa la ortografia o busca la materia."
                                        } else {
                                            "Acepta nombres cercanos si no coinciden exactamente."
                                        }
                                    )
                                },
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(
                                        expanded = sugerenciasMateriaAbiertas && materia.isNotBlank(),
                                    )
                                },
                            )
                            // The menu needs both the open flag and non-blank text. Clearing the
                            // field hides the menu even though the flag stays true.
                            ExposedDropdownMenu(
                                expanded = sugerenciasMateriaAbiertas && materia.isNotBlank(),
                                onDismissRequest = { sugerenciasMateriaAbiertas = false },
                            ) {
                                // When nothing matches, one disabled "No encontre esa materia"
                                // entry takes the place of the suggestion list, so the open menu
                                // is never empty.
                                if (sugerenciasMateriaAbiertas && materia.isNotBlank() && sugerencias.isEmpty()) {
                                    DropdownMenuItem(
                                        text = {
                                            Text("No encontre esa materia")
                                        },
                                        leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                                        onClick = {},
                                        enabled = false,
                                    )
                                } else {
                                    // Picking a suggestion replaces what was typed with the exact
                                    // suggestion text and closes the menu.
                                    sugerencias.forEach { opcion ->
                                        DropdownMenuItem(
                                            text = { Text(opcion, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                            onClick = {
                                                materia = opcion
                                                sugerenciasMateriaAbiertas = false
                                            },
                                        )
                                    }
                                }
                            }
                        }
                        OutlinedButton(
                            onClick = { buscarMateria = true },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                        ) {
                            Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text("Buscar materia")
                        }
                    }
                }
                // With a fixed turno, its label stands in place of the turno selector.
                if (turnoFijo != null) {
                    // With a fixed turno, this line also shows the grade picked so far, for
                    // example "Tarde - 2B", and it changes as soon as a grade is chosen.
                    Text("$turnoFijo - $grado", color = Nandu700, fontWeight = FontWeight.SemiBold)
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                        Text("Turno", color = Nandu950, fontWeight = FontWeight.SemiBold)
                        // Picking another turno clears grado, because the grade list comes from
                        // the turno, and remember(turno) then reloads gradosDelTurno.
                        ScrollSelector(items = turnosSugeridos, selected = turno, onSelect = { turno = it; grado = "" })
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("Grado", color = Nandu950, fontWeight = FontWeight.SemiBold)
                    // The grade dropdown is opened and closed by the turnoExpandido flag. Its text
                    // field is read-only, so a grade can only be set by picking from
                    // gradosDelTurno.
                    ExposedDropdownMenuBox(
                        expanded = turnoExpandido,
                        onExpandedChange = { turnoExpandido = it },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        OutlinedTextField(
                            value = grado,
                            onValueChange = {},
                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                            readOnly = true,
                            singleLine = true,
                            label = { Text("Seleccioná el grado") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = turnoExpandido) },
                        )
                        ExposedDropdownMenu(
                            expanded = turnoExpandido,
                            onDismissRequest = { turnoExpandido = false },
                        ) {
                            gradosDelTurno.forEach { opcion ->
                                DropdownMenuItem(
                                    text = { Text(opcion) },
                                    onClick = { grado = opcion; turnoExpandido = false },
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}

/** One sideways-scrolling row of chips; the chip equal to selected is marked and a tap picks it. */
@Composable
internal fun ScrollSelector(items: List<String>, selected: String, onSelect: (String) -> Unit) {
    // The row scrolls sideways, so a long list of items is never wrapped. A chip is marked when
    // its text is exactly equal to selected, case included, so two equal items would both be
    // marked.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { item ->
            FilterChip(selected = item == selected, onClick = { onSelect(item) }, label = { Text(item) })
        }
    }
}

/**
 * Lays out the subject, turno and grade fields using state that the caller owns and passes in as
 * MutableState holders. The caller can read the values when it confirms. This function and the
 * chip helpers below write those values directly. A non-null materia or turno is shown read-only
 * through DatoFijo instead of its picker.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun AgregarMateriaDialogContent(
    materia: String?,
    opcionesAsignatura: List<String>,
    turno: String?,
    filterChipColors: SelectableChipColors,
    usaDropdownState: MutableState<Boolean>,
    expandidoState: MutableState<Boolean>,
    asignaturaState: MutableState<String>,
    opcionesDropdown: List<String>,
    opcionesTurno: List<String>,
    usaTurnoChipsState: MutableState<Boolean>,
    turnoSeleccionadoState: MutableState<String>,
    opcionesGrado: List<String>,
    gradoState: MutableState<String>
) {
    // The two mode flags are read-only here, and only the helper composables switch them. The
    // value holders are delegated as var so the text fields can write them.
    val usaDropdown by usaDropdownState
    var expandido by expandidoState
    var asignatura by asignaturaState

    val usaTurnoChips by usaTurnoChipsState
    var turnoSeleccionado by turnoSeleccionadoState

    var grado by gradoState

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Without a fixed subject it is picked from a list or typed in by hand
        if (materia == null) {
            Text(
                text = "Asignatura",
                color = Nandu800,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )

            // These two chips switch the mode. When usaDropdown is false, the read-only dropdown
            // below is shown. When it is true, a free text field takes its place.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OpcionesAsignatura(
                    selectableFilterChipColors = filterChipColors,
                    usaDropdown = usaDropdownState,
                    expandido = expandidoState
                )
            }

            if (!usaDropdown) {
                ExposedDropdownMenuBox(
                    expanded = expandido,
                    onExpandedChange = { expandido = it }
                ) {
                    // The anchor type PrimaryNotEditable, together with readOnly, makes a tap on
                    // the field open the menu without bringing up the keyboard.
                    OutlinedTextField(
                        value = asignatura,
                        onValueChange = { },
                        modifier = Modifier
                            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                            .fillMaxWidth(),
                        readOnly = true,
                        label = { Text("Materia") },
                        placeholder = { Text("Seleccionar") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expandido) },
                        singleLine = true
                    )

                    ExposedDropdownMenu(
                        expanded = expandido,
                        onDismissRequest = { expandido = false }
                    ) {
                        // Each menu entry writes asignatura, sets usaDropdown back to false and
                        // closes the menu, all through the shared holders.
                        OpcionesDropdownAsignatura(
                            opciones = opcionesDropdown,
                            expandido = expandidoState,
                            usaDropdown = usaDropdownState,
                            asignatura = asignaturaState
                        )
                    }
                }
            } else {
                // The typed name is cut to 80 characters. Because the value holder is shared,
                // anything typed stays in place if the user switches back to the dropdown.
                OutlinedTextField(
                    value = asignatura,
                    onValueChange = { asignatura = it.take(80) },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = false,
                    label = { Text("Nombre de la materia") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                    singleLine = true
                )

                // Suggestion chips appear only in typing mode. Tapping one copies its text into
                // the same asignatura value.
                if (opcionesAsignatura.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        ChipsAsignaturaLista(
                            opciones = opcionesAsignatura,
                            selectableFilterChipColors = filterChipColors,
                            asignatura = asignaturaState
                        )
                    }
                }
            }
        } else {
            DatoFijo("Materia", materia)
        }

        if (turno == null) {
            Text(
                text = "Turno",
                color = Nandu800,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )

            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ChipsTurno(
                    opcionesTurno = opcionesTurno,
                    selectableFilterChipColors = filterChipColors,
                    usaTurnoChips = usaTurnoChipsState,
                    turnoSeleccionado = turnoSeleccionadoState
                )
            }

            // The free turno field appears only in "Escribir otro" mode. It starts with the turno
            // picked last, because the holder is not cleared when the mode switches.
            if (usaTurnoChips) {
                OutlinedTextField(
                    value = turnoSeleccionado,
                    onValueChange = { turnoSeleccionado = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    readOnly = false,
                    label = { Text("Turno") },
                    singleLine = true
                )
            }
        } else {
            DatoFijo("Turno", turno)
        }

        Text(
            text = "Grado/curso",
            color = Nandu800,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )

        // The grade chips and the grade field below share gradoState. Tapping a chip fills the
        // field, and typing keeps a chip marked only while the text is exactly equal to that
        // chip's item.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ChipsGrado(
                opcionesGrado = opcionesGrado,
                selectableFilterChipColors = filterChipColors,
                grado = gradoState
            )
        }

        OutlinedTextField(
            value = grado,
            onValueChange = { grado = it.take(40) },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            label = { Text("Grado/curso") },
            singleLine = true
        )
    }
}

/**
 * Two chips that exclude each other, driven by usaDropdown. Each of them also closes the dropdown,
 * so switching mode never leaves a menu open.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.OpcionesAsignatura(
    selectableFilterChipColors: SelectableChipColors,
    usaDropdown: MutableState<Boolean>,
    expandido: MutableState<Boolean>
) {
    FilterChip(
        selected = !usaDropdown.value,
        onClick = { usaDropdown.value = false; expandido.value = false },
        shape = RoundedCornerShape(12.dp),
        colors = selectableFilterChipColors,
        label = { Text("Desplegar opciones", fontSize = 12.sp) }
    )
    FilterChip(
        selected = usaDropdown.value,
        onClick = { usaDropdown.value = true; expandido.value = false },
        shape = RoundedCornerShape(12.dp),
        colors = selectableFilterChipColors,
        label = { Text("Escribir otra", fontSize = 12.sp) }
    )
}
/**
 * Lists each option as a menu entry, using the standard padding for exposed dropdown menu items. A
 * tap on an entry writes three holders at once: the value, the mode and the open flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.OpcionesDropdownAsignatura(
    opciones: List<String>,
    expandido: MutableState<Boolean>,
    usaDropdown: MutableState<Boolean>,
    asignatura: MutableState<String>
) {
    opciones.forEach { item ->
        DropdownMenuItem(
            text = { Text(item) },
            onClick = { asignatura.value = item; usaDropdown.value = false; expandido.value = false },
            contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding
        )
    }
}
/**
 * Marks a chip only when asignatura is exactly equal to its item, case included. Long labels are
 * held to one line with an ellipsis.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ChipsAsignaturaLista(
    opciones: List<String>,
    selectableFilterChipColors: SelectableChipColors,
    asignatura: MutableState<String>
) {
    opciones.forEachIndexed { _, item ->
        FilterChip(
            selected = asignatura.value == item,
            onClick = { asignatura.value = item },
            label = { Text(item, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            shape = RoundedCornerShape(12.dp),
            colors = selectableFilterChipColors
        )
    }
}
/**
 * A turno chip is marked only when manual mode is off and the value is equal to its item. When
 * "Escribir otro" is on, only that chip is marked, even if the typed text equals a suggestion.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ChipsTurno(
    opcionesTurno: List<String>,
    selectableFilterChipColors: SelectableChipColors,
    usaTurnoChips: MutableState<Boolean>,
    turnoSeleccionado: MutableState<String>
) {
    opcionesTurno.forEachIndexed { _, item ->
        FilterChip(
            selected = !usaTurnoChips.value && turnoSeleccionado.value == item,
            onClick = { usaTurnoChips.value = false; turnoSeleccionado.value = item },
            shape = RoundedCornerShape(12.dp),
            colors = selectableFilterChipColors,
            label = { Text(item, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
    }

    // Turning on manual mode keeps turnoSeleccionado as it is, so the text field shows the last
    // chip value ready to edit.
    FilterChip(
        selected = usaTurnoChips.value,
        onClick = { usaTurnoChips.value = true },
        shape = RoundedCornerShape(12.dp),
        colors = selectableFilterChipColors,
        label = { Text("Escribir otro", fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    )
}
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ChipsGrado(
    opcionesGrado: List<String>,
    selectableFilterChipColors: SelectableChipColors,
    grado: MutableState<String>
) {
    // Tapping a chip replaces any typed grade with the chip's text.
    opcionesGrado.forEachIndexed { _, item ->
        FilterChip(
            selected = grado.value == item,
            onClick = { grado.value = item },
            shape = RoundedCornerShape(12.dp),
            colors = selectableFilterChipColors,
            label = { Text(item, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        )
    }
}

/**
 * The first chip is marked while abiertoPrimero is false. The second chip sets it to true and also
 * sets abiertoSegundo to false, so picking the second chip closes whatever that flag controls.
 */
@Composable
private fun FlowRowScope.nombreChips(
    colors: SelectableChipColors,
    abiertoPrimero: MutableState<Boolean>,
    abiertoSegundo: MutableState<Boolean>,
) {
    FilterChip(
        selected = !abiertoPrimero.value,
        onClick = { abiertoPrimero.value = false },
        label = { chipSeleccionarAsignaturaDeLista() },
        colors = colors,
    )
    FilterChip(
        selected = abiertoPrimero.value,
        onClick = {
            abiertoPrimero.value = true
            abiertoSegundo.value = false
        },
        label = { chipAgregarAsignaturaManual() },
        colors = colors,
    )
}

/**
 * The first entry switches to manual input: it closes the menu, turns on abiertoPrimero and clears
 * valorPrimero. The other entries fill valorPrimero through selectSemestreItem.
 */
@Composable
private fun ColumnScope.semestreMenuItems(
    opciones: List<String>,
    abiertoSegundo: MutableState<Boolean>,
    abiertoPrimero: MutableState<Boolean>,
    valorPrimero: MutableState<String>,
) {
    DropdownMenuItem(
        text = { opcionOtraAsignaturaManual() },
        onClick = {
            abiertoSegundo.value = false
            abiertoPrimero.value = true
            valorPrimero.value = ""
        },
    )
    opciones.forEach { opcion ->
        DropdownMenuItem(
            text = { Text(opcion) },
            onClick = { selectSemestreItem(opcion, valorPrimero, abiertoSegundo) },
        )
    }
}

/**
 * Stores the picked option and closes the menu. The manual-mode flag is left as it is.
 */
private fun selectSemestreItem(
    opcion: String,
    valorPrimero: MutableState<String>,
    abiertoSegundo: MutableState<Boolean>,
) {
    valorPrimero.value = opcion
    abiertoSegundo.value = false
}

@Composable
private fun FlowRowScope.valorPrimeroChips(
    valoresSugeridos: List<String>,
    colors: SelectableChipColors,
    valorPrimero: MutableState<String>,
) {
    // The check trims the value and ignores case, so a value of " lengua " still marks the
    // "Lengua" chip. A tap stores the suggestion exactly as written.
    valoresSugeridos.forEach { sugerencia ->
        FilterChip(
            selected = valorPrimero.value.trim().equals(sugerencia, ignoreCase = true),
            onClick = { valorPrimero.value = sugerencia },
            label = { Text(sugerencia) },
            colors = colors,
        )
    }
}

@Composable
private fun FlowRowScope.valorSegundoChips(
    valoresCarreraSugeridos: List<String>,
    colors: SelectableChipColors,
    abiertoTercero: MutableState<Boolean>,
    valorSegundo: MutableState<String>,
) {
    // A suggestion chip is marked only outside manual mode, with case ignored in the comparison. A
    // tap turns manual mode off and stores that suggestion.
    valoresCarreraSugeridos.forEach { sugerencia ->
        FilterChip(
            selected = !abiertoTercero.value && valorSegundo.value.equals(sugerencia, ignoreCase = true),
            onClick = {
                abiertoTercero.value = false
                valorSegundo.value = sugerencia
            },
            label = { Text(sugerencia) },
            colors = colors,
        )
    }
    // Choosing "otro" turns on manual mode and clears valorSegundo, so the user starts typing from
    // an empty value.
    FilterChip(
        selected = abiertoTercero.value,
        onClick = {
            abiertoTercero.value = true
            valorSegundo.value = ""
        },
        label = { chipOtroTurno() },
        colors = colors,
    )
}

@Composable
private fun FlowRowScope.valorTerceroChips(
    cursosEnVigencia: List<String>,
    colors: SelectableChipColors,
    valorTercero: MutableState<String>,
) {
    // A course chip is marked when valorTercero equals it, ignoring case. A tap stores the course
    // as written.
    cursosEnVigencia.forEach { curso ->
        FilterChip(
            selected = valorTercero.value.equals(curso, ignoreCase = true),
            onClick = { valorTercero.value = curso },
            label = { Text(curso) },
            colors = colors,
        )
    }
}

/**
 * Passes the three values to onConfirm in the order first, second, third, with no trimming.
 */
private fun confirmAction(
    onConfirm: (nombre: String, carrera: String, curso: String) -> Unit,
    valorPrimero: MutableState<String>,
    valorSegundo: MutableState<String>,
    valorTercero: MutableState<String>,
) = onConfirm(valorPrimero.value, valorSegundo.value, valorTercero.value)

@Composable
private fun agregarMateriaDialogContent(
    onConfirm: (nombre: String, carrera: String, curso: String) -> Unit,
    valorPrimero: MutableState<String>,
    valorSegundo: MutableState<String>,
    valorTercero: MutableState<String>,
) {
    // The button stays disabled until all three values are non-blank. A value made only of spaces
    // counts as blank.
    Button(
        onClick = { confirmAction(onConfirm, valorPrimero, valorSegundo, valorTercero) },
        // Only enabled once all three fields have a value
        enabled =
            valorPrimero.value.isNotBlank() &&
                valorSegundo.value.isNotBlank() &&
                valorTercero.value.isNotBlank(),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = Nandu600,
            ),
    ) {
        confirmButtonLabel()
    }
}

@Composable
internal fun agregarMateriaDialogCancelar(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Cancelar") }
}

/**
 * Shows a label over a value in bold. AgregarMateriaDialogContent uses it for a materia or turno
 * that is fixed.
 */
@Composable
private fun DatoFijo(etiqueta: String, valor: String) {
    Column {
        Text(etiqueta, color = Nandu800, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Text(valor, color = Nandu950, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}


/**
 * A dialog that adds a student by name and an optional DNI. The Agregar button is enabled only
 * when the name is non-blank. The contexto text sits above the fields, and both values go to
 * onConfirm untrimmed, with the DNI possibly empty.
 */
@Composable
fun AgregarAlumnoDialog(
    contexto: String,
    onDismiss: () -> Unit,
    onConfirm: (nombre: String, dni: String) -> Unit,
) {
    // The two fields keep their text in separate remembered holders. The confirm button, the
    // enabled check and both fields read them through leerNombre and leerDni.
    val nombreState = remember { androidx.compose.runtime.mutableStateOf("") }
    val dniState = remember { androidx.compose.runtime.mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(leerNombre(nombreState), leerDni(dniState)) },
                enabled = leerNombre(nombreState).isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Nandu600),
            ) { Text("Agregar") }
        },
        dismissButton = { agregarMateriaDialogCancelar(onDismiss) },
        title = { Text("Agregar alumno") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(contexto, color = Nandu700, fontSize = 12.sp)
                // The name is cut to 120 characters. Capital letters are only requested from the
                // keyboard, so lower-case input that is pasted or forced still goes through.
                OutlinedTextField(
                    value = leerNombre(nombreState),
                    onValueChange = { nombreState.value = it.take(120) },
                    label = { Text("Apellido y nombre") },
                    placeholder = { Text("APELLIDO, NOMBRE") },
                    keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                        capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Characters,
                    ),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The DNI is cut to 12 characters. KeyboardType.Number only picks the keyboard,
                // and characters that are not digits are not removed.
                OutlinedTextField(
                    value = leerDni(dniState),
                    onValueChange = { dniState.value = it.take(12) },
                    label = { Text("DNI (opcional)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Si todavía no tenés el DNI, dejalo vacío: se registra como S/D y lo completás después.",
                    color = Nandu700,
                    fontSize = 11.sp,
                )
            }
        },
    )
}

/**
 * Reads value during composition, so a field that calls it recomposes whenever the holder changes.
 */
private fun leerNombre(nombreState: androidx.compose.runtime.MutableState<String>): String {
    return nombreState.value
}

private fun leerDni(dniState: androidx.compose.runtime.MutableState<String>): String {
    return dniState.value
}

// --- Renombrar grado (conserva materias, alumnos, calificaciones y asistencias) ---

@Composable
fun RenombrarGradoDialog(actual: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The draft starts as the current name. Renombrar is enabled only when the draft is non-blank
    // and, after trimming, differs from actual. For actual "3A", a draft of "3A " stays disabled,
    // while " 3B" is enabled and is sent as " 3B", untrimmed.
    var nuevo by remember { mutableStateOf(actual) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Renombrar grado", color = Nandu800, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The message quotes the current name, so the user can see which grade is being
                // renamed.
                Text("Se actualiza \"$actual\" en este turno y se conservan sus materias, alumnos, calificaciones y asistencias.", color = Nandu700, fontSize = 12.sp)
                // The new name is capped at 40 characters.
                OutlinedTextField(value = nuevo, onValueChange = { nuevo = it.take(40) }, modifier = Modifier.fillMaxWidth(), label = { Text("Nuevo nombre") }, singleLine = true)
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(nuevo) }, enabled = nuevo.isNotBlank() && nuevo.trim() != actual, colors = ButtonDefaults.buttonColors(containerColor = Nandu600)) { Text("Renombrar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar", color = Nandu500) } }
    )
}
