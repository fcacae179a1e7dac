/*
 * Maps the app's own icon names to Material icons, and offers icono to build a 24 by 24 dp vector
 * from one SVG-style path string filled in solid black. Its viewport is also 24 units, so path
 * coordinates map one unit per dp. Each member of Iconos is a getter with no backing field, so
 * every read goes straight to the Material property.
 */
package com.valdaro.xq.ui.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CoPresent
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Grade
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Un ícono de 24 dp dibujado con un solo trazo relleno de negro. */
internal fun icono(nombre: String, trazo: String): ImageVector = ImageVector.Builder(
    nombre, 24.dp, 24.dp, 24f, 24f,
).addPath(
    pathData = addPathNodes(trazo),
    fill = SolidColor(Color.Black),
).build()

/** Los íconos de la app, tomados de los íconos de Material. */
internal object Iconos {
    // Agregar and agregar would both compile to a JVM getter named getAgregar. The lowercase one
    // is therefore renamed with JvmName to avoid clashing signatures, and both yield the same Add
    // icon.
    val Agregar: ImageVector get() = Icons.Filled.Add
    @get:JvmName("agregarMinuscula")
    val agregar: ImageVector get() = Icons.Filled.Add
    // AutoMirrored icons flip horizontally in right-to-left layouts, so the back arrow still
    // points backwards there. materia, asistencia, mensajes and salir use the same variant.
    val Atras: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Columnas: ImageVector get() = Icons.Filled.ViewColumn
    // This has the same clash as Agregar: Calificaciones and calificaciones would share
    // getCalificaciones, hence the JvmName on the lowercase getter. Both give the Grade icon.
    val Calificaciones: ImageVector get() = Icons.Filled.Grade
    @get:JvmName("calificacionesMinuscula")
    val calificaciones: ImageVector get() = Icons.Filled.Grade
    val institucion: ImageVector get() = Icons.Filled.School
    val materia: ImageVector get() = Icons.AutoMirrored.Filled.MenuBook
    val turno: ImageVector get() = Icons.Filled.Schedule
    val grado: ImageVector get() = Icons.Filled.Layers
    val alumnos: ImageVector get() = Icons.Filled.Groups
    // The name people stands as written and gives the People icon, distinct from alumnos, which
    // gives Groups.
    val people: ImageVector get() = Icons.Filled.People
    val asistencia: ImageVector get() = Icons.AutoMirrored.Filled.FactCheck
    val pizarra: ImageVector get() = Icons.Filled.CoPresent
    val calendario: ImageVector get() = Icons.Filled.CalendarMonth
    val documentos: ImageVector get() = Icons.Filled.Description
    val inicio: ImageVector get() = Icons.Filled.Home
    val mensajes: ImageVector get() = Icons.AutoMirrored.Filled.Chat
    val mas: ImageVector get() = Icons.Filled.MoreHoriz
    val persona: ImageVector get() = Icons.Filled.Person
    val suscripcion: ImageVector get() = Icons.Filled.WorkspacePremium
    val sugerencia: ImageVector get() = Icons.Filled.Lightbulb
    val salir: ImageVector get() = Icons.AutoMirrored.Filled.Logout
    // Unlike Atras, this chevron comes from the plain Filled set rather than the AutoMirrored one.
    val siguiente: ImageVector get() = Icons.Filled.ChevronRight
    val guardar: ImageVector get() = Icons.Filled.Save
    val editar: ImageVector get() = Icons.Filled.Edit
    val compartir: ImageVector get() = Icons.Filled.Share
    val huella: ImageVector get() = Icons.Filled.Fingerprint
}
