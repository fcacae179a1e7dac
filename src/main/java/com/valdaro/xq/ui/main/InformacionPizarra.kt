package com.valdaro.xq.ui.main

import kotlin.math.roundToInt

data class InformacionPizarra(
    val texto: String = "",
    val horarios: List<HorarioClase> = emptyList(),
    val documentos: List<DocumentoInformacion> = emptyList(),
    val proximas: List<ClaseProxima> = emptyList(),
    val docenteNombre: String = "",
    val recordatorio: RecordatorioClases? = null,
    val avisoAlumnosMinutos: Int? = null,
) {
    /**
     * Only text, schedules and documents count; the other fields can be set and it is still empty.
     */
    val vacia: Boolean
        get() =
            texto.isBlank() &&
                horarios.isEmpty() &&
                documentos.isEmpty()
}

// Largos máximos de enlace, lugar y texto de la información.
const val ENLACE_CLASE_MAX = 500
const val LUGAR_CLASE_MAX = 150
const val TEXTO_INFORMACION_MAX = 4000

const val ZONA_ARGENTINA = "America/Argentina/Buenos_Aires"

private const val HORA_MS = 3_600_000L

// Opciones fijas de antelación del recordatorio: (minutos, texto).
val ANTELACIONES = listOf(
    30 to "30 minutos antes",
    60 to "1 hora antes",
    120 to "2 horas antes",
)

/**
 * Monday-to-Sunday order in the 0 = Sunday numbering.
 */
internal val DIAS_DESDE_LUNES = listOf(1, 2, 3, 4, 5, 6, 0)

private val NOMBRE_DIA = listOf(
    "domingo", "lunes", "martes", "miércoles", "jueves", "viernes", "sábado",
)

// 0 domingo … 6 sábado → códigos BYDAY de iCalendar.
private val DIA_ICS = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")

// Hora "HH:MM" en formato de 24 horas.
internal val HORA = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

fun textoDias(dias: List<Int>): String {
    // Walking the fixed Monday-first list lists Sunday last and ignores duplicates. For example,
    // [0, 1, 3] gives "Lunes, miércoles y domingo".
    val nombres = DIAS_DESDE_LUNES.filter { it in dias }.map { NOMBRE_DIA[it] }
    val texto = when {
        nombres.isEmpty() -> ""
        nombres.size == 1 -> nombres.first()
        else -> nombres.dropLast(1).joinToString(", ") + " y " + nombres.last()
    }
    return texto.replaceFirstChar { it.uppercase() }
}

fun textoAntelacion(minutos: Int): String {
    // For example, 90 gives "1 hora y media" and 135 gives "2 h 15 min".
    if (minutos < 60) return "$minutos minutos"
    val horas = minutos / 60
    val resto = minutos % 60
    val base = "$horas ${if (horas == 1) "hora" else "horas"}"
    return when (resto) {
        0 -> base
        30 -> "$base y media"
        else -> "$horas h $resto min"
    }
}

// Antelación permitida, en minutos: entre 5 minutos y 3 días.
private const val MIN_ANTELACION = 5
private const val MAX_ANTELACION = 4320

// Horas que escribe el DOCENTE → minutos; null si está vacío, no es un número, es
// menor a 5 minutos o supera los 3 días.
fun minutosDeHoras(texto: String): Int? {
    // Accepts a comma or a dot as the decimal mark. "1,5" gives 90 minutes, "0,05" gives 3 minutes
    // (rejected), and "72" gives 4320 (accepted).
    val horas = texto.trim().replace(',', '.').toDoubleOrNull() ?: return null
    val minutos = (60 * horas).roundToInt()
    return minutos.takeIf { horas > 0 && it in MIN_ANTELACION..MAX_ANTELACION }
}

// Minutos → horas redondeadas a la media hora, con coma decimal.
fun horasDeMinutos(minutos: Int): String {
    // Rounds to the nearest half hour, with halves rounding up. For example, 75 min gives 2.5,
    // which rounds to 3, giving "1,5". 45 min gives 1.5, which rounds to 2, giving "1".
    val cuartos = Math.round(minutos / 30.0).toInt()  // pasos de media hora
    val enteras = cuartos / 2
    return if (cuartos % 2 == 0) "$enteras" else "$enteras,5"
}

// Fecha clave "YYYY-MM-DD" → "DD/MM/YYYY".
private fun fechaNumerica(clave: String): String =
    "${clave.drop(8)}/${clave.substring(5, 7)}/${clave.take(4)}"

// Período del horario en números. Si desde == hasta, es un solo día.
fun textoPeriodo(horario: HorarioClase): String =
    if (horario.desde == horario.hasta) "Solo el ${fechaNumerica(horario.desde)}"
    else "Del ${fechaNumerica(horario.desde)} al ${fechaNumerica(horario.hasta)}"

// Cuándo cae una clase respecto de hoy (mismo día calendario de BA).
fun cuandoEsLaClase(fecha: String, hoy: String = fechaHoyClave()): String = when (fecha) {
    hoy -> "Hoy"
    // Matches when `fecha` is the key for the day after `hoy`.
    sumarDias(hoy, 1) -> "Mañana"
    else -> textoDia(fecha)
}

// "Virtual" o "Presencial · Lugar".
fun textoModalidad(modalidad: String, lugar: String?): String =
    if (modalidad == "virtual") {
        "Virtual"
    } else {
        // A null or blank place leaves just "Presencial".
        listOfNotNull("Presencial", lugar?.takeIf { it.isNotBlank() })
            .joinToString(" · ")
    }

// Solo enlaces https; cualquier otro valor da null.
fun enlaceSeguro(enlace: String?): String? =
    enlace?.trim()?.takeIf { it.startsWith("https://") }

// Convierte diaDeSemana (0 = lunes) al formato de los horarios (0 = domingo … 6 = sábado).
fun diaDeHorario(clave: String): Int = (diaDeSemana(clave) + 1) % 7

// Primera fecha de clase de un horario: el día más temprano del período que cae en
// uno de sus días.
fun primeraFechaDeClase(horario: HorarioClase): String? {
    // Both ends must parse as dates before the key arithmetic and string comparison below.
    if (utcDesdeClave(horario.desde) == null || utcDesdeClave(horario.hasta) == null) return null
    // Seven consecutive days cover every weekday, so any day in `dias` shows up within them. The
    // result is null when `dias` is empty or the period ends before a matching day. Plain string
    // `<=` works because "YYYY-MM-DD" keys sort in date order.
    return (0..6).map { sumarDias(horario.desde, it) }
        .firstOrNull { it <= horario.hasta && diaDeHorario(it) in horario.dias }
}

// Instante exacto de una clase ("fecha"/"hora" en horario de Buenos Aires, en ms UTC).
// Acá Argentina no cambia de hora (UTC-3, sin DST).
fun instanteArgentina(fecha: String, hora: String): Long? {
    val medianoche = utcDesdeClave(fecha) ?: return null
    // The `return null` inside `map` exits `instanteArgentina` itself, because `map` is inline.
    // Any non-numeric part gives null.
    val partes = hora.split(":").map { it.toIntOrNull() ?: return null }
    if (partes.size != 2) return null
    // Shifts Buenos Aires local time to UTC by adding 3 hours. For example, "10:30" gives that
    // date's UTC midnight plus 13 h 30 min.
    return medianoche + (partes[0] + 3) * 3_600_000L + partes[1] * 60_000L
}

// Regla de repetición semanal (compartida por el evento y el link de Google). UNTIL es
// las 23:59:59 del último día en hora argentina (02:59:59Z del día siguiente).
fun reglaRepeticion(horario: HorarioClase): String =
    "FREQ=WEEKLY;BYDAY=" + horario.dias.distinct().sorted().joinToString(",") { DIA_ICS[it] } +
        ";UNTIL=" + sumarDias(horario.hasta, 1).replace("-", "") + "T025959Z"

// Descripción del evento: curso, docente y, si la clase es virtual, su enlace.
fun detalleClase(horario: HorarioClase, curso: CursoDestinoOption, docenteNombre: String?): String =
    listOfNotNull(
        "${curso.divisionLabel} · Turno ${curso.turno} · ${curso.institucion}",
        docenteNombre?.takeIf { it.isNotBlank() }?.let { "Docente: $it" },
        enlaceSeguro(horario.enlace)?.takeIf { horario.virtual }?.let { "Clase virtual: $it" },
    ).joinToString("\n")

// La primera clase del horario como evento; null si el período no cae ni un día en
// uno de sus días o las horas no se pueden leer.
fun eventoDeClase(horario: HorarioClase, curso: CursoDestinoOption, docenteNombre: String?): EventoClase? {
    val primera = primeraFechaDeClase(horario) ?: return null
    return EventoClase(
        "Clase de ${horario.asignatura}",
        instanteArgentina(primera, horario.horaInicio) ?: return null,
        instanteArgentina(primera, horario.horaFin) ?: return null,
        reglaRepeticion(horario),
        if (horario.virtual) enlaceSeguro(horario.enlace) else horario.lugar?.takeIf { it.isNotBlank() },
        detalleClase(horario, curso, docenteNombre),
    )
}

// Codifica un valor para la query de una URL.
private fun codificar(texto: String) = java.net.URLEncoder.encode(texto, "UTF-8")

// Link de Google Calendar que abre el evento ya armado, repetición incluida.
fun enlaceGoogleCalendar(horario: HorarioClase, curso: CursoDestinoOption, docenteNombre: String?): String? {
    val primera = primeraFechaDeClase(horario) ?: return null
    val dia = primera.replace("-", "")
    return "https://calendar.google.com/calendar/render?" + listOfNotNull(
        "action" to "TEMPLATE",
        "text" to "Clase de ${horario.asignatura}",
        "dates" to dia + "T" + horario.horaInicio.replace(":", "") + "00/" +
            dia + "T" + horario.horaFin.replace(":", "") + "00",
        "ctz" to ZONA_ARGENTINA,
        "recur" to "RRULE:" + reglaRepeticion(horario),
        (if (horario.virtual) enlaceSeguro(horario.enlace) else horario.lugar?.takeIf { it.isNotBlank() })
            ?.let { "location" to it },
        "details" to detalleClase(horario, curso, docenteNombre),
    ).joinToString("&") { (clave, valor) -> "$clave=${codificar(valor)}" }
}

// Suscripción en Google Calendar: la URL del calendario va con esquema webcal.
fun enlaceSuscripcionGoogle(url: String): String =
    "https://calendar.google.com/calendar/render?" +
        "cid=" + codificar(url.replaceFirst(Regex("^https?:"), "webcal:"))

// Lectura del mapa del callable: un campo ausente o de otro tipo da "" (texto) o
// null (textoONulo, también si está en blanco).
private fun Map<*, *>.texto(campo: String) =
    this[campo] as? String ?: ""

private fun Map<*, *>.textoONulo(campo: String) =
    (this[campo] as? String)?.takeIf { it.isNotBlank() }

internal fun parseHorario(raw: Any?): HorarioClase? {
    val mapa = raw as? Map<*, *> ?: return null
    // Entries without a string id are dropped.
    val id = mapa["id"] as? String ?: return null
    return HorarioClase(
        id,
        mapa.texto("asignatura"),
        (mapa["dias"] as? List<*>)
            ?.mapNotNull { (it as? Number)?.toInt()?.takeIf { dia -> dia in 0..6 } }
            ?: emptyList(),
        mapa.texto("horaInicio"),
        mapa.texto("horaFin"),
        if (mapa["modalidad"] == "virtual") "virtual" else "presencial",
        mapa.textoONulo("lugar"),
        mapa.textoONulo("enlace"),
        mapa.texto("desde"),
        mapa.texto("hasta"),
    )
}

// Null si no hay datos de información. parseInformacion() agrega la bandera de pausa.
fun parseDatosInformacion(raw: Map<*, *>?): InformacionPizarra? {
    if (raw == null) return null
    val recordatorio = (raw["recordatorio"] as? Map<*, *>)?.let { recordatorio ->
        RecordatorioClases(
            recordatorio["activo"] == true,
            (recordatorio["minutosAntes"] as? Number)?.toInt() ?: 30,
            recordatorio["alumnos"] == true,
        )
    }
    return InformacionPizarra(
        raw.texto("texto"),
        (raw["horarios"] as? List<*>).orEmpty().mapNotNull { parseHorario(it) },
        (raw["documentos"] as? List<*>).orEmpty().mapNotNull { doc ->
            val mapa = doc as? Map<*, *> ?: return@mapNotNull null
            DocumentoInformacion(
                mapa["id"] as? String ?: return@mapNotNull null,
                mapa.texto("titulo"),
                mapa.textoONulo("asignatura"),
                mapa.texto("fileName"),
                (mapa["sizeBytes"] as? Number)?.toLong() ?: 0L,
                mapa.texto("downloadUrl"),
            )
        },
        (raw["proximasClases"] as? List<*>).orEmpty().mapNotNull { clase ->
            val mapa = clase as? Map<*, *> ?: return@mapNotNull null
            val fecha = mapa.texto("fecha")
            // Upcoming classes whose date key doesn't parse are dropped.
            if (utcDesdeClave(fecha) == null) return@mapNotNull null
            ClaseProxima(
                fecha,
                mapa.texto("horarioId"),
                mapa.texto("asignatura"),
                mapa.texto("horaInicio"),
                mapa.texto("horaFin"),
                if (mapa["modalidad"] == "virtual") "virtual" else "presencial",
                mapa.textoONulo("lugar"),
                mapa.textoONulo("enlace"),
            )
        },
        raw.texto("docenteNombre"),
        recordatorio,
        (raw["avisoAlumnos"] as? Map<*, *>)?.let { aviso ->
            (aviso["minutosAntes"] as? Number)?.toInt()
        },
    )
}

fun parseInformacion(result: Map<*, *>?): RespuestaInformacion =
    RespuestaInformacion(
        parseDatosInformacion(result?.get("informacion") as? Map<*, *>),
        result?.get("pausada") == true,
    )
