// Stand-in for the server's direct-message callables: a teacher writes to an account by email, a student to a teacher who let them write.
package backend

import com.google.firebase.auth.AuthServer
import com.google.firebase.functions.FirebaseFunctionsException.Code

/**
 * Each message is stored twice, under usuarios/{uid}/mensajesDirectos/{requestId} of the sender ("enviado") and of
 * the recipient ("recibido"), so a retried request stores nothing new. conAlumno marks what a student's inbox shows.
 */
internal object Mensajes {
    fun enviarMensajeDirecto(p: Pedido): Any? {
        val uid = p.autenticado()
        if (rol(uid) == "alumno") throw falla(Code.PERMISSION_DENIED, "Escribile a tu docente desde sus pizarras.")
        val destino = AuthServer.getUserByEmail(p.texto("email"))
            ?: throw falla(Code.NOT_FOUND, "No hay ninguna cuenta con ese correo electrónico.")
        if (destino.uid == uid) throw falla(Code.INVALID_ARGUMENT, "No podés enviarte un mensaje a vos mismo.")
        return guardar(p, uid, destino.uid)
    }

    fun enviarMensajeAlumno(p: Pedido): Any? {
        val uid = p.autenticado()
        val docenteUid = p.texto("docenteUid")
        val habilitado = documento("usuarios", uid).collection("pizarras").whereEqualTo("docenteUid", docenteUid)
            .whereEqualTo("puedeEscribir", true).get().result.documents
            .any { documento("pizarras", it.id, "miembros", uid).leer()?.get("puedeEscribir") == true }
        if (!habilitado || !Facturacion.plan(docenteUid).accesoEscritura) {
            throw falla(Code.PERMISSION_DENIED, "Tu docente todavía no te habilitó para escribirle.")
        }
        return guardar(p, uid, docenteUid)
    }

    private fun guardar(p: Pedido, de: String, para: String): Any? {
        val titulo = p.texto("titulo")
        val cuerpo = p.texto("cuerpo")
        if (titulo.length > 150 || cuerpo.length > 2000) {
            throw falla(Code.INVALID_ARGUMENT, "Escribí un asunto de hasta 150 caracteres y un mensaje de hasta 2000.")
        }
        val id = p.texto("requestId").replace("/", "_")
        val enviado = documento("usuarios", de, "mensajesDirectos", id)
        if (enviado.leer() != null) return mapOf("id" to id, "duplicado" to true)
        val fecha = iso(System.currentTimeMillis())
        val conAlumno = rol(de) == "alumno" || rol(para) == "alumno"
        fun copia(direccion: String, contacto: String) = mapOf(
            "direccion" to direccion, "contactoUid" to contacto, "contactoNombre" to nombreDe(contacto),
            "contactoEmail" to AuthServer.getUser(contacto)?.email.orEmpty(), "contactoRol" to (rol(contacto) ?: "docente"),
            "titulo" to titulo, "cuerpo" to cuerpo, "createdAt" to fecha, "leido" to (direccion == "enviado"), "conAlumno" to conAlumno,
        )
        documento("usuarios", para, "mensajesDirectos", id).escribir(copia("recibido", de))
        enviado.escribir(copia("enviado", para))
        return mapOf("id" to id, "duplicado" to false)
    }

    private fun rol(uid: String) = documento("usuarios", uid).leer()?.get("rol") as? String
}
