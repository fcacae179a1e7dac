package com.valdaro.xq.ui.main

import com.valdaro.xq.data.parseIsoMillis
import com.google.firebase.Firebase
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.functions
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Milisegundos de un día. */
private const val DIA_MS = 86_400_000L

/** Tope de la descripción de un evento. */
const val DETALLE_FECHA_MAX = 1000

/** Tope del título. */
const val TITULO_FECHA_MAX = 150

/** Lunes a domingo. */
val DIAS_SEMANA = listOf(
  "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo"
)

/** Fecha ISO corrida `dias` días, por aritmética de días UTC (sin tocar zonas horarias). */
fun sumarDias(clave: String, dias: Int): String =
  claveDesdeUtc((utcDesdeClave(clave) ?: 0L) + dias * DIA_MS)

/** Día de la semana de una fecha ISO: 0 = lunes … 6 = domingo. */
fun diaDeSemana(clave: String): Int {
  // A key that utcDesdeClave rejects counts as day 0 here, so it comes out as a Thursday.
  val dias = (utcDesdeClave(clave) ?: 0L).floorDiv(DIA_MS)  // 1970-01-01 fue jueves (3)
  // floorDiv can still leave dias + 3 negative before 1970, and Kotlin's % keeps the sign, so 7 is
  // added back. Example: 1969-12-28 gives dias = -4, and (-1 % 7) = -1 becomes 6, a Sunday.
  return ((dias + 3) % 7).toInt() + if ((dias + 3) % 7 < 0) 7 else 0
}

/** Mes `AAAA-MM` corrido `cantidad` meses. */
fun sumarMeses(mes: String, cantidad: Int): String {
  // Months are counted from year 0. Example: "2026-12" plus 1 gives 2026*12 + 12 - 1 + 1 = 24324,
  // which becomes year 2027, month 0 + 1, so "2027-01".
  val total = mes.take(4).toInt() * 12 + mes.drop(5).toInt() - 1 + cantidad
  // floorDiv y mod para que también valga con totales negativos
  val anio = total.floorDiv(12)
  val nuevo = total.mod(12) + 1
  return String.format(Locale.US, "%04d-%02d", anio, nuevo)
}

/**
 * Las semanas de la cuadrícula de un mes: listas de 7 fechas ISO (lun→dom), desde el lunes de la
 * semana que contiene el día 1 hasta el domingo de la semana que contiene el último.
 */
fun semanasDelMes(mes: String): List<List<String>> {
  // This is the day before the 1st of the next month, so month length and leap years need no
  // table.
  val ultimo = sumarDias(sumarMeses(mes, 1) + "-01", -1)  // último día del mes
  var lunes = sumarDias("$mes-01", -diaDeSemana("$mes-01"))  // lunes de la primera fila
  val semanas = mutableListOf<List<String>>()
  // Zero-padded ISO strings sort in date order, so plain string comparison is enough. A month
  // spans four to six rows.
  while (lunes <= ultimo) {
    semanas += (0 until 7).map { sumarDias(lunes, it) }
    lunes = sumarDias(lunes, 7)
  }
  return semanas
}

// ---------------- Formateo (es-AR) ----------------

private fun textoUtc(clave: String, patron: String): String {
  // A key that does not parse is shown unchanged rather than failing.
  val millis = utcDesdeClave(clave) ?: return clave
  val texto = SimpleDateFormat(patron, Locale.forLanguageTag("es-AR")).apply {
    // The formatting must use UTC, because the millis come from UTC day arithmetic. In a zone west
    // of UTC, midnight UTC would print as the previous day.
    timeZone = TimeZone.getTimeZone("UTC")
  }.format(Date(millis))
  // Spanish day and month names come out lowercase, so only the first letter is raised.
  return texto.replaceFirstChar { it.uppercase() }
}

/** Encabezado de un día: "Lunes 20 de julio". */
fun textoDia(clave: String): String = textoUtc(clave, "EEEE d 'de' MMMM")

/** Título del mes: "Julio de 2026". */
fun textoMes(mes: String): String = textoUtc("$mes-01", "MMMM 'de' yyyy")

/** Fecha corta de un día: "20/07". */
fun diaCorto(clave: String): String = "${clave.drop(8)}/${clave.substring(5, 7)}"

// ---------------- Armado del calendario ----------------

/** Día local (`AAAA-MM-DD`) de un instante: con qué día del calendario cae. */
fun diaLocal(millis: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(millis))

/** Hora local ("18:30") de un instante. */
internal fun horaLocal(millis: Long): String = SimpleDateFormat("HH:mm", Locale.US).format(Date(millis))

/**
 * A missing key or a non-String value reads as "".
 */
private fun Map<*, *>.texto(clave: String) = this[clave] as? String ?: ""

/**
 * A missing key or a non-numeric value reads as 0. Fractional numbers are truncated.
 */
private fun Map<*, *>.numero(clave: String) = (this[clave] as? Number)?.toInt() ?: 0

/**
 * Arma los datos del calendario a partir de la respuesta de la función: eventos, trabajos y
 * clases, más la cantidad de pausadas. Descarta lo que no tiene id o fecha válida, ubica cada
 * trabajo en su día local de entrega y ordena todo por día, hora y título.
 */
fun parseCalendario(map: Map<*, *>?): DatosCalendario {
  val eventos = (map?.get("eventos") as? List<*>).orEmpty().mapNotNull { raw ->
    val m = raw as? Map<*, *> ?: return@mapNotNull null
    val fecha = m.texto("fecha").takeIf { utcDesdeClave(it) != null } ?: return@mapNotNull null
    val id = m["id"] as? String ?: return@mapNotNull null
    // fechaFin is kept only if it is valid and not before fecha. Otherwise the event lasts one
    // day.
    ElementoCalendario(
      id = id,
      titulo = m.texto("titulo"),
      tipo = TipoCalendario.de(m["tipo"] as? String ?: ""),
      desde = fecha,
      hasta = m.texto("fechaFin").takeIf { utcDesdeClave(it) != null && it >= fecha } ?: fecha,
      hora = (m["hora"] as? String)?.takeIf { it.isNotBlank() },
      descripcion = m.texto("descripcion"),
      general = m["alcance"] == "general",
      institucion = m.texto("institucion"),
      turno = m.texto("turno"),
      division = m.texto("division"),
      asignatura = m.texto("asignatura"),
      docenteNombre = m.texto("docenteNombre"),
      propio = m["propio"] == true,
    )
  }
  val trabajos = (map?.get("trabajos") as? List<*>).orEmpty().mapNotNull { raw ->
    val m = raw as? Map<*, *> ?: return@mapNotNull null
    // A trabajo only has an instant, so it is placed on the device's local day and time of its
    // deadline. Without a parseable deadline it is dropped.
    val vencimiento = parseIsoMillis(m["vencimiento"] as? String) ?: return@mapNotNull null
    val id = m["id"] as? String ?: return@mapNotNull null
    ElementoCalendario(
      id = id,
      titulo = m.texto("titulo"),
      tipo = TipoCalendario.TRABAJO,
      desde = diaLocal(vencimiento),
      hora = horaLocal(vencimiento),
      institucion = m.texto("institucion"),
      turno = m.texto("turno"),
      division = m.texto("division"),
      asignatura = m.texto("asignatura"),
      docenteNombre = m.texto("docenteNombre"),
      propio = m["propio"] == true,
      trabajo = TrabajoCalendario(
        vencimientoMillis = vencimiento,
        publicarEnMillis = parseIsoMillis(m["publicarEn"] as? String),
        estado = m.texto("estado"),
        pizarraId = m["pizarraId"] as? String,
        entregado = m["entregado"] == true,
        entregas = m.numero("entregas"),
        alumnos = m.numero("alumnos"),
      ),
    )
  }
  val clases = (map?.get("clases") as? List<*>).orEmpty().mapNotNull { raw ->
    val m = raw as? Map<*, *> ?: return@mapNotNull null
    val id = m["id"] as? String ?: return@mapNotNull null
    val fecha = m.texto("fecha").takeIf { utcDesdeClave(it) != null } ?: return@mapNotNull null
    ElementoCalendario(
      id = id,
      titulo = m.texto("asignatura"),
      tipo = TipoCalendario.CLASE,
      desde = fecha,
      hora = m.texto("horaInicio"),
      institucion = m.texto("institucion"),
      turno = m.texto("turno"),
      division = m.texto("division"),
      asignatura = m.texto("asignatura"),
      docenteNombre = m.texto("docenteNombre"),
      propio = m["propio"] == true,
      clase = ClaseCalendario(
        horaFin = m.texto("horaFin"),
        modalidad = if (m["modalidad"] == "virtual") "virtual" else "presencial",
        lugar = (m["lugar"] as? String)?.takeIf { it.isNotBlank() },
        enlace = (m["enlace"] as? String)?.takeIf { it.isNotBlank() },
        pizarraId = m["pizarraId"] as? String,
      ),
    )
  }
  // "HH:mm" strings sort in time order. A missing hour becomes "", so those items sort first.
  return DatosCalendario(
    // Por día, después por hora (los que no tienen hora, primero) y, a igual hora, por título.
    elementos = (eventos + trabajos + clases).sortedWith(
      compareBy({ it.desde }, { it.hora ?: "" }, { it.titulo.lowercase() })
    ),
    pausadas = (map?.get("pausadas") as? List<*>)?.size ?: 0,
  )
}

/** Los elementos que ocurren en un día, ordenados por hora y título. */
fun elementosDelDia(elementos: List<ElementoCalendario>, dia: String) =
  elementos.filter { it.desde <= dia && it.hasta >= dia }
    .sortedWith(compareBy({ it.hora ?: "" }, { it.titulo.lowercase() }))

/** Los elementos de un mes: todo lo que ocurre (total o parcialmente) en él. */
fun elementosDelMes(elementos: List<ElementoCalendario>, mes: String) =
  elementos.filter { it.desde.take(7) <= mes && it.hasta.take(7) >= mes }

// ---------------- Llamada a las funciones ----------------

/**
 * Invoca una callable y devuelve su cuerpo si es un mapa. Los errores de permiso o sesión y los
 * de datos se convierten en [ErrorCalendario]; el resto se propaga tal cual.
 */
suspend fun llamarFuncion(funcion: String, datos: Map<String, Any?>): Map<*, *>? {
  try {
    val resultado = Firebase.functions("us-central1")
      .getHttpsCallable(funcion).call(datos).await()
    // A body that is not a map returns null, and parseCalendario turns null into empty data.
    return resultado.data as? Map<*, *>
  } catch (e: FirebaseFunctionsException) {
    throw when (e.code) {
      // Permission and session errors carry the true flag. The data errors below use the
      // constructor's default.
      FirebaseFunctionsException.Code.PERMISSION_DENIED,
      FirebaseFunctionsException.Code.UNAUTHENTICATED -> ErrorCalendario(e.message.orEmpty(), true)
      FirebaseFunctionsException.Code.INVALID_ARGUMENT,
      FirebaseFunctionsException.Code.NOT_FOUND,
      FirebaseFunctionsException.Code.FAILED_PRECONDITION,
      FirebaseFunctionsException.Code.RESOURCE_EXHAUSTED -> ErrorCalendario(e.message.orEmpty())
      else -> e
    }
  }
}
