package com.valdaro.xq.ui.main

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private const val ESPERA_REENVIO_VERIFICACION_MS = 60000L
private const val PREFS_CALENDARIO = "xq_calendario"
private const val PREF_VER_CLASES = "ver_clases"
private const val URL_REGRESO_VERIFICACION = "https://plataforma.example/"

const val URL_TERMINOS_SUGERENCIAS = "https://plataforma.example/terminos.html#feedback"
const val TEXTO_CESION_SUGERENCIA =
    "Entiendo y acepto que cualquier idea, sugerencia o propuesta enviada a través de este " +
        "formulario pasa a ser de libre uso para la plataforma, sin otorgar derechos de " +
        "autor, atribución, crédito ni compensación económica de ningún tipo."
const val SUGERENCIA_MIN_CARACTERES = 10
const val SUGERENCIA_MAX_CARACTERES = 1000
const val SUGERENCIAS_POR_DIA = 5

val DashboardSection.pestana: PestanaPrincipal
    get() = when (this) {
        DashboardSection.PIZARRA -> PestanaPrincipal.PIZARRA
        DashboardSection.CALENDARIO -> PestanaPrincipal.CALENDARIO
        DashboardSection.MENSAJES -> PestanaPrincipal.MENSAJES
        DashboardSection.MAS -> PestanaPrincipal.MAS
        // Account, subscription and suggestion sections highlight the MAS tab.
        DashboardSection.MI_CUENTA -> PestanaPrincipal.MAS
        DashboardSection.SUSCRIPCION -> PestanaPrincipal.MAS
        DashboardSection.SUGERENCIAS -> PestanaPrincipal.MAS
        else -> PestanaPrincipal.INICIO
    }

val TURNOS_ESTANDAR = listOf("Mañana", "Tarde", "Noche")

val GRADOS_HABITUALES = listOf("1ero", "2do", "3ero", "4to", "5to", "6to")

val CATEGORIAS_SUGERENCIA = listOf(
    "nueva_funcionalidad" to "Nueva funcionalidad",
    "mejora_interfaz" to "Mejora de interfaz",
    "reporte_error" to "Reporte de error",
    "otro" to "Otro",
)

internal fun montoPositivo(valor: Any?): Double? =
    (valor as? Number)?.toDouble()?.takeIf { it > 0 && it.isFinite() }

internal fun leerCotizacionSuscripcion(valor: Any?): CotizacionSuscripcion? {
    val dato = valor as? Map<*, *> ?: return null
    val fecha = dato["fecha"] as? String
    // Checks only the yyyy-MM-dd shape of the whole string, not whether month or day are in range.
    if (fecha == null || !fecha.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) return null
    val vendedorArs = montoPositivo(dato["vendedorArs"])
    val montoArs = montoPositivo(dato["montoArs"])
    if (vendedorArs == null || montoArs == null) return null
    return CotizacionSuscripcion(fecha, vendedorArs, montoArs)
}

/** Interpreta una fecha ISO en UTC con milisegundos; null si está vacía o no tiene ese formato. */
private fun leerFechaIso(iso: String?): Date? {
    if (iso.isNullOrBlank()) return null
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            // Strict parsing rejects out-of-range fields such as month 13. Any parse failure
            // becomes null through runCatching.
            isLenient = false
        }.parse(iso)
    }.getOrNull()
}

fun fechaIsoEnMs(iso: String?): Long? = leerFechaIso(iso)?.time

fun fechaCortaArEnMs(milisegundos: Long): String {
    // Builds a new formatter per call because SimpleDateFormat is not thread-safe.
    val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.forLanguageTag("es-AR"))
    // Always uses Buenos Aires time, whatever the device zone, so an instant at 01:00 UTC shows
    // the previous day.
    fmt.timeZone = TimeZone.getTimeZone("America/Argentina/Buenos_Aires")
    return fmt.format(Date(milisegundos))
}

fun fechaCortaAr(iso: String?): String? = fechaIsoEnMs(iso)?.let { fechaCortaArEnMs(it) }

fun ordenarTurnos(turnos: List<String>): List<String> =
    turnos.sortedWith(
        compareBy<String> { turno ->
            val indice = TURNOS_ESTANDAR.indexOfFirst { it.equals(turno, ignoreCase = true) }
            // Turns outside the standard three sort after them, alphabetically ignoring case.
            if (indice < 0) 99 else indice
        }.thenBy { it.uppercase(Locale.ROOT) }
    )

fun ordenarGrados(grados: List<String>): List<String> =
    grados.sortedWith(
        compareBy<String> { Regex("\\d+").find(it)?.value?.toIntOrNull() ?: 999 }
            .thenBy { it.uppercase(Locale.ROOT) }
    )

fun leerVinculosPlanilla(valor: Any?): List<VinculoAlumnoPlanilla> =
    (valor as? List<*>)?.mapNotNull { item ->
        val dato = item as? Map<*, *> ?: return@mapNotNull null
        val registroId = (dato["registroId"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        val alumnoUid = (dato["alumnoUid"] as? String)?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // Entries with any other estado are dropped, as are those missing registroId or alumnoUid.
        val estado = (dato["estado"] as? String)
            ?.takeIf { it == "pendiente" || it == "vinculado" } ?: return@mapNotNull null
        VinculoAlumnoPlanilla(
            registroId,
            dato["espacioId"] as? String,
            alumnoUid,
            ((dato["nombre"] as? String) ?: "").ifBlank { "Cuenta de alumno" },
            estado,
            if (dato["coincidencia"] == "nombre") "nombre" else "dni",
            dato["dniDistinto"] == true,
            dato["quitaAlta"] == true,
        )
    } ?: emptyList()

fun parseMensajesProgramados(result: Map<*, *>?): List<MensajeProgramadoRecord> =
    ((result?.get("mensajes") as? List<*>) ?: emptyList<Any?>()).mapNotNull { item ->
        val dato = item as? Map<*, *> ?: return@mapNotNull null
        val id = dato["id"] as? String ?: return@mapNotNull null
        val titulo = dato["titulo"] as? String ?: ""
        val cuerpo = dato["cuerpo"] as? String ?: ""
        // Entries without an id or a numeric publicarEn are dropped. Missing titulo or cuerpo
        // become empty.
        val publicarEn = (dato["publicarEn"] as? Number)?.toLong() ?: return@mapNotNull null
        MensajeProgramadoRecord(id, titulo, cuerpo, publicarEn, dato["error"] as? String)
    }

fun datosFaltantesPerfil(datos: DatosPerfil, terminosAceptados: Boolean, rol: String? = null): List<String> =
    buildList {
        if (!datos.nombreRegistrado) add("Apellido y nombre")
        // DNI is requested only for the "alumno" role.
        if (rol == "alumno" && !datos.dniAlumnoRegistrado) add("DNI")
        if (!datos.fechaNacimientoRegistrada) add("Fecha de nacimiento")
        if (datos.provincia.isBlank() || datos.ciudad.isBlank()) add("Provincia y ciudad")
        if (!terminosAceptados) add("Aceptar los términos")
    }

fun mensajeCompartirSinPlan(suscripcion: SuscripcionStateInfo): String =
    if (suscripcion.estado == "expired") {
        "Tu período de prueba terminó. Activá la suscripción para compartir recursos con otros docentes."
    } else {
        "Compartir recursos está disponible con la suscripción activa. Durante el período de prueba podés recibir recursos compartidos, pero no enviarlos."
    }

fun formatFechaHora(millis: Long): String = formatFechaHora(millis, TimeZone.getDefault())

fun formatFechaHora(millis: Long, zonaHoraria: TimeZone): String {
    val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("es-AR"))
    fmt.timeZone = zonaHoraria
    return fmt.format(Date(millis))
}

fun formatStorageBytes(bytes: Long): String = when {
    bytes >= 1L shl 30 -> String.format(
        Locale.US,
        "%.2f GB",
        bytes.toDouble() / (1L shl 30).toDouble(),
    ).replace(Regex("\\.?0+ GB$"), " GB")
    bytes >= 1L shl 20 -> String.format(
        Locale.US,
        "%.1f MB",
        bytes.toDouble() / (1L shl 20).toDouble(),
    ).replace(".0 MB", " MB")
    else -> "${(bytes + 1023) / 1024} KB"
}

fun estadoArchivosSuscripcion(s: SuscripcionStateInfo): String = when (s.estado) {
    "active" -> "Tus archivos se conservan."
    "expired" -> {
        // An actual deletion date takes precedence over a scheduled one, which takes precedence
        // over the day count.
        val eliminados = fechaCortaAr(s.archivosEliminadosAt)
        if (eliminados != null) {
            "Los archivos subidos se eliminaron el $eliminados. Tus datos siguen guardados."
        } else {
            val programados = fechaCortaAr(s.archivosEliminarDesde)
            if (programados != null) {
                "Tus datos siguen guardados, pero los archivos subidos se eliminarán el $programados si no activás la suscripción."
            } else {
                "Tus datos siguen guardados, pero los archivos subidos se eliminarán ${s.diasConservacionArchivos} días después del aviso de vencimiento si no activás la suscripción."
            }
        }
    }
    else -> "Si la prueba vence sin suscripción, tus datos se conservan, pero los archivos subidos se eliminan ${s.diasConservacionArchivos} días después (salvo los compartidos en un espacio colaborativo con un docente con suscripción)."
}

fun fechaProgramadaValida(millis: Long?, ahora: Long = System.currentTimeMillis()): Boolean =
    millis != null && millis > ahora + ESPERA_REENVIO_VERIFICACION_MS

/** Texto del tiempo restante y nivel: 0 si venció, 1 con menos de 24 h, 2 con menos de 72 h, 3 con más. */
fun tiempoRestanteTp(vencimientoMillis: Long, now: Long = System.currentTimeMillis()): Pair<String, Int> {
    val restante = vencimientoMillis - now
    if (restante <= 0) return "Vencido" to 0
    // Rounds up to at least one minute, so 30 s left reads "vence en 1 min" rather than "0 min".
    val minutos = (restante / 60000L).coerceAtLeast(1)
    val horas = minutos / 60
    val dias = horas / 24
    val texto = when {
        // Days appear only from 48 h on. For example, 36 h left reads "vence en 36 h", not "1
        // días".
        dias >= 2 -> "vence en $dias días"
        horas >= 1 -> "vence en $horas h"
        else -> "vence en $minutos min"
    }
    // The level uses whole hours, so 71 h 59 min is level 2 and exactly 72 h is level 3.
    val prioridad = when {
        horas < 24 -> 1
        horas < 72 -> 2
        else -> 3
    }
    return texto to prioridad
}
