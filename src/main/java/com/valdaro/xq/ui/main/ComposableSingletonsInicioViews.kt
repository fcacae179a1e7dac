/*
 * Holds fixed Spanish-language UI pieces as top-level composable lambda values: titles, field
 * labels, placeholders, button captions, chips, list hints and an empty state. Each value is
 * created once, when the file's properties are initialized, so every caller receives the same
 * lambda instance. The receiver type of each lambda decides which slot it fits. RowScope values go
 * into button content, LazyItemScope and LazyGridItemScope values go into list or grid items, and
 * plain ones go into title, label or placeholder parameters. Colors come from the Nandu950 and
 * Nandu700 theme values.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Emits two sibling children, so the caller's layout decides how they are arranged; the 4 dp
 * height gap separates the chip only when that layout stacks its children vertically.
 */
internal val chipIncluyeRecursosColaborativos: @Composable () -> Unit = {
    Spacer(Modifier.height(4.dp))
    SharedChip("Incluye recursos colaborativos")
}

/**
 * Header content for a lazy grid item; the 8 dp top padding keeps it apart from the grid cells
 * above it.
 */
internal val EncabezadoEspacios: @Composable LazyGridItemScope.() -> Unit = {
    Column(Modifier.padding(top = 8.dp)) {
        // The title uses the darker Nandu950 at 14 sp bold, while the description below uses
        // Nandu700 at 11 sp, giving a two-level heading.
        Text("Recursos colaborativos", color = Nandu950, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(
            "Recursos que compartiste o que te compartieron en modo colaborativo. Desde aquí podés dejar de compartirlos.",
            color = Nandu700, fontSize = 11.sp
        )
    }
}

/**
 * The RowScope receiver means this can only be passed where row-scoped content is expected, such
 * as a Material3 button's content slot.
 */
internal val confirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Agregar")
}

/**
 * Used as lazy list item content; the hint text is handed to IndicacionLista, which draws it.
 */
internal val indicacionListaGrados: @Composable LazyItemScope.() -> Unit = {
    IndicacionLista("Tocá un grado/curso para ver alumnos, asistencia, calificaciones y más.")
}

internal val indicacionListaTurnos: @Composable LazyItemScope.() -> Unit = {
    IndicacionLista("Tocá un turno para ver sus grados/cursos.")
}

internal val botonAgregarNuevoAlumno: @Composable RowScope.() -> Unit = {
    Text("Agregar")
}

internal val opcionOtraAsignaturaManual: @Composable () -> Unit = {
    Text("Otra (agregar manualmente)…", color = Nandu700, fontWeight = FontWeight.SemiBold)
}

internal val botonGuardarNombreGrado: @Composable RowScope.() -> Unit = {
    Text("Guardar")
}

internal val tituloNuevoAlumno: @Composable () -> Unit = {
    Text("Nuevo alumno", color = Nandu950, fontWeight = FontWeight.Bold)
}

internal val etiquetaApellidoYNombreAlumno: @Composable () -> Unit = {
    Text("Apellido y nombre")
}

internal val chipOtroTurno: @Composable () -> Unit = {
    Text("Otro")
}

/**
 * Cancel captions use Nandu700, while confirm captions such as "Agregar" keep the default text
 * color, so the two actions look different.
 */
internal val botonCancelarNuevoAlumno: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Nandu700)
}

internal val etiquetaAsignaturaDeLista: @Composable () -> Unit = {
    Text("Asignatura de la lista")
}

internal val etiquetaNivelModalidadInstitucion: @Composable () -> Unit = {
    Text("Nivel / modalidad")
}

internal val etiquetaNuevoNombreGrado: @Composable () -> Unit = {
    Text("Nuevo nombre")
}

internal val tituloCambiarNombreGrado: @Composable () -> Unit = {
    Text("Cambiar el nombre del grado/curso", color = Nandu950, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * Empty-state item for a list with no subjects; EstadoVacio receives an icon, a headline and a
 * supporting line, in that order.
 */
internal val EtiquetaVacioAsignaturas: @Composable LazyItemScope.() -> Unit = {
    EstadoVacio(Iconos.materia, "Tu curso todavía no tiene materias", "Cuando tus docentes las carguen, las vas a ver acá.")
}

internal val indicacionListaMaterias: @Composable LazyItemScope.() -> Unit = {
    IndicacionLista("Tocá una materia para elegir el turno.")
}

internal val etiquetaNombreInstitucion: @Composable () -> Unit = {
    Text("Nombre de la institución")
}

/**
 * Same hint helper as the list hints, but typed for a grid item, so it can sit in a lazy grid
 * instead of a lazy list.
 */
internal val IndicacionInicial: @Composable LazyGridItemScope.() -> Unit = {
    IndicacionLista("Tocá una institución para ver las materias que enseñás.")
}

internal val IndicacionAsignaturas: @Composable LazyItemScope.() -> Unit = {
    IndicacionLista("Tocá una materia para ver tus notas, asistencia, material y la pizarra.")
}

internal val chipAgregarAsignaturaManual: @Composable () -> Unit = {
    Text("Agregar manualmente")
}

internal val chipSeleccionarAsignaturaDeLista: @Composable () -> Unit = {
    Text("Seleccionar de la lista")
}

internal val etiquetaNombreAsignatura: @Composable () -> Unit = {
    Text("Nombre de la asignatura (ej: Biología)")
}

internal val etiquetaNombreTurno: @Composable () -> Unit = {
    Text("Nombre del turno (ej: Vespertino)")
}

internal val botonCancelarNuevaInstitucion: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Nandu700)
}

internal val ejemploSeleccionarAsignatura: @Composable () -> Unit = {
    Text("Seleccionar asignatura…")
}

internal val tituloNuevaInstitucion: @Composable () -> Unit = {
    Text("Nueva institución", color = Nandu950, fontWeight = FontWeight.Bold)
}

internal val botonAgregarNuevaInstitucion: @Composable RowScope.() -> Unit = {
    Text("Agregar")
}

internal val etiquetaDniAlumno: @Composable () -> Unit = {
    Text("DNI (opcional)")
}

/**
 * Placeholder showing the expected surname-first, upper-case order for the student name entry.
 */
internal val ejemploApellidoNombreAlumno: @Composable () -> Unit = {
    Text("APELLIDO, NOMBRE")
}

internal val botonCancelarNombreGrado: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Nandu700)
}

internal val etiquetaEscribirGrado: @Composable () -> Unit = {
    Text("O escribilo (ej: 4to B)")
}

/**
 * Four separate cancel lambdas hold the same Nandu700 "Cancelar" text, and each dialog refers to
 * its own value, so changing one caption leaves the others as they are.
 */
internal val botonCancelarNuevaMateria: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Nandu700)
}
