// Stand-in for the server's push registry: which account each FCM token belongs to and which courses and boards it follows.
package backend

import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.valdaro.xq.fcm.FcmCourseManager

/** equiposFcm/{token}: uid, plataforma, temas [curso_… | pizarra_…], actualizadoEn. */
internal object Avisos {
    /** Two shapes: a course (institucion, turno, division) or a board the caller belongs to (pizarraId). */
    fun suscribirCursoFcm(p: Pedido): Any? {
        val uid = p.autenticado()
        val token = p.texto("token")
        val suscribir = p.datos["suscribir"] == true
        val pizarraId = p.textoOpcional("pizarraId")
        val tema = if (pizarraId != null) {
            if (suscribir && documento("usuarios", uid, "pizarras", pizarraId).leer() == null) {
                throw falla(Code.PERMISSION_DENIED, "No formás parte de esa pizarra.")
            }
            "pizarra_$pizarraId"
        } else {
            // The course's topic, named as the app names it when it subscribes.
            FcmCourseManager.buildCourseTopic(p.texto("institucion"), p.texto("turno"), p.texto("division"))
        }
        actualizar(token, uid, p.textoOpcional("plataforma")) { temas -> if (suscribir) temas += tema else temas -= tema }
        return mapOf("tema" to tema, "suscripto" to suscribir)
    }

    fun registrarEquipoCuenta(p: Pedido): Any? {
        val uid = p.autenticado()
        actualizar(p.texto("token"), uid, null) {}
        return mapOf("registrado" to true)
    }

    /** A token that changes account keeps its courses but not the boards of the account before. */
    private fun actualizar(token: String, uid: String, plataforma: String?, cambio: (MutableSet<String>) -> Unit) {
        val ref = documento("equiposFcm", token)
        val actual = ref.leer().orEmpty()
        val temas = (actual["temas"] as? List<*>).orEmpty().filterIsInstance<String>().toMutableSet()
        if (actual["uid"] != uid) temas.removeAll { it.startsWith("pizarra_") }
        cambio(temas)
        ref.escribir(
            mapOf(
                "uid" to uid,
                "plataforma" to (plataforma ?: actual["plataforma"] ?: "android"),
                "temas" to temas.toList(),
                "actualizadoEn" to marca(System.currentTimeMillis()),
            ),
        )
    }
}
