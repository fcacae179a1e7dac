// Stand-in for the app's own Cloud Functions server (not in this repository): callable name → handler, served in us-central1.
package backend

import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthServer
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object Funciones {
    const val REGION = "us-central1"

    /** A new callable is one more line here, with its handler in the file of its job. */
    private val callables: Map<String, (Pedido) -> Any?> = mapOf(
        "iniciarSesionMovil" to Sesiones::iniciarSesionMovil,
        "gestionarSesiones" to Sesiones::gestionarSesiones,
        "buscarUsuario" to Usuarios::buscarUsuario,
        "registrarIngresoHuella" to IngresoHuella::registrar,
        "quitarIngresoHuella" to IngresoHuella::quitar,
        "desafioIngresoHuella" to IngresoHuella::desafio,
        "ingresarConHuella" to IngresoHuella::ingresar,
        "suscribirCursoFcm" to Avisos::suscribirCursoFcm,
        "registrarEquipoCuenta" to Avisos::registrarEquipoCuenta,
        "obtenerPizarra" to Pizarra::obtenerPizarra,
        "publicarMensajeCurso" to Pizarra::publicarMensajeCurso,
        "listarMensajesProgramados" to Pizarra::listarMensajesProgramados,
        "gestionarMensajeProgramado" to Pizarra::gestionarMensajeProgramado,
        "codigoPizarra" to Pizarra::codigoPizarra,
        "autorizarMensajesAlumno" to Pizarra::autorizarMensajesAlumno,
        "quitarAlumnoPizarra" to Pizarra::quitarAlumnoPizarra,
        "unirsePizarra" to Pizarra::unirsePizarra,
        "salirPizarra" to Pizarra::salirPizarra,
        "enviarMensajeDirecto" to Mensajes::enviarMensajeDirecto,
        "enviarMensajeAlumno" to Mensajes::enviarMensajeAlumno,
        "obtenerEstadoSuscripcion" to Suscripcion::obtenerEstado,
        "listarMisPagos" to Suscripcion::listarMisPagos,
        "pedirDevolucionPago" to Suscripcion::pedirDevolucionPago,
        "crearSuscripcionMercadoPago" to Suscripcion::crearSuscripcionMercadoPago,
        "cancelarSuscripcionMercadoPago" to Suscripcion::cancelarSuscripcionMercadoPago,
        "enviarSugerencia" to Sugerencias::enviar,
        "gestionarEvaluativoMultiple" to EvaluativosMultiple::gestionar,
        "obtenerCalendario" to Calendario::obtenerCalendario,
        "guardarEventoCalendario" to Calendario::guardarEventoCalendario,
        "eliminarEventoCalendario" to Calendario::eliminarEventoCalendario,
        "obtenerInformacionPizarra" to Informacion::obtenerInformacionPizarra,
        "gestionarInformacionPizarra" to Informacion::gestionarInformacionPizarra,
        "enlaceCalendarioClases" to Informacion::enlaceCalendarioClases,
        "obtenerCuotaStorage" to Documentos::obtenerCuotaStorage,
        "pedirAvisoPublicacion" to Documentos::pedirAvisoPublicacion,
        "gestionarEntregaTp" to Documentos::gestionarEntregaTp,
        "obtenerRecursosColegas" to Documentos::obtenerRecursosColegas,
        "guardarCorreccionTp" to CorreccionTp::guardarCorreccionTp,
        "obtenerAudioCorreccionTp" to CorreccionTp::obtenerAudioCorreccionTp,
        "listarVinculosPizarra" to Vinculos::listarVinculosPizarra,
        "vincularAlumnoPizarra" to Vinculos::vincularAlumnoPizarra,
        "descartarCoincidenciaPizarra" to Vinculos::descartarCoincidenciaPizarra,
        "desvincularAlumnoPizarra" to Vinculos::desvincularAlumnoPizarra,
        "prepararCorreoVerificacion" to Correo::prepararCorreoVerificacion,
    )

    /**
     * Runs callable [nombre] for the caller [uid] (null when nobody is signed in) whose ID token
     * carries [claims]. A failure that is not the callable's own answer reaches the app as INTERNAL.
     */
    fun llamar(region: String, nombre: String, datos: Any?, uid: String?, claims: Map<String, Any?>): Any? {
        val callable = callables[nombre]?.takeIf { region == REGION }
            ?: throw falla(Code.NOT_FOUND, "No existe la función $nombre.")
        @Suppress("UNCHECKED_CAST")
        val pedido = Pedido(datos as? Map<String, Any?> ?: emptyMap(), uid, claims)
        return try {
            callable(pedido)
        } catch (e: FirebaseFunctionsException) {
            throw e
        } catch (e: Exception) {
            throw FirebaseFunctionsException("INTERNAL", Code.INTERNAL)
        }
    }
}

class Pedido(val datos: Map<String, Any?>, val uid: String?, val claims: Map<String, Any?>) {
    fun autenticado(): String = uid ?: throw falla(Code.UNAUTHENTICATED, "Iniciá sesión para continuar.")

    fun texto(clave: String): String = textoOpcional(clave) ?: throw falla(Code.INVALID_ARGUMENT, "Falta el dato $clave.")

    fun textoOpcional(clave: String): String? = (datos[clave] as? String)?.trim()?.takeIf { it.isNotEmpty() }
}

internal fun falla(code: Code, mensaje: String, detalles: Any? = null) = FirebaseFunctionsException(mensaje, code, detalles)

/** The app's data lives in the Firestore database named "default"; its operations complete at once. */
internal fun documento(vararg ruta: String): DocumentReference {
    var ref = FirebaseFirestore.getInstance("default").collection(ruta[0]).document(ruta[1])
    for (i in 2 until ruta.size step 2) ref = ref.collection(ruta[i]).document(ruta[i + 1])
    return ref
}

internal fun DocumentReference.leer(): Map<String, Any?>? = get().result.takeIf { it.exists() }?.data

internal fun DocumentReference.escribir(datos: Map<String, Any?>) {
    set(datos).result
}

internal fun Any?.comoMapa(): Map<String, Any?> = (this as? Map<*, *>).orEmpty().entries.associate { (k, v) -> k.toString() to v }

internal fun Any?.comoMapas(): List<Map<String, Any?>> = (this as? List<*>).orEmpty().map { it.comoMapa() }

/** Two texts that differ only in case or surrounding blanks are the same. */
internal fun igual(a: Any?, b: Any?) = (a as? String)?.trim().equals((b as? String)?.trim(), ignoreCase = true)

internal fun esAlumno(uid: String) = documento("usuarios", uid).leer()?.get("rol") == "alumno"

/** The name a user shows: the profile's, else the account's name or email, else [porDefecto]. */
internal fun nombreDe(uid: String, porDefecto: String = "Docente"): String {
    val cuenta = AuthServer.getUser(uid)
    return listOf(documento("usuarios", uid).leer()?.get("displayName") as? String, cuenta?.displayName, cuenta?.email)
        .firstOrNull { !it.isNullOrBlank() } ?: porDefecto
}

internal fun Any?.enMillis(): Long? = (this as? Timestamp)?.toDate()?.time ?: (this as? Number)?.toLong()

/** The wire form of an instant: UTC with milliseconds, as the app parses it. */
internal fun iso(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(java.util.Date(millis))

internal fun marca(millis: Long) = Timestamp(java.util.Date(millis))
