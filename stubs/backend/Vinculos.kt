// Stand-in for the server's spreadsheet-link callables: which student account of a board matches which row of the teacher's student list. A linked row carries the account as alumnoUid, the field the TP correction grade sheet finds rows by.
package backend

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.functions.FirebaseFunctionsException.Code
import java.text.Normalizer

/**
 * A row is a student of the course in usuarios/{docenteUid}/alumnos, or in espacios/{espacioId}/alumnos of a space
 * the teacher belongs to. pizarras/{pizarraId}/vinculos/{alumnoUid}: registroId, espacioId (the linked row, if any)
 * and descartados (rows "espacioId/registroId" that are another person). A member's suggestion is the first free
 * row with the account's DNI, or with its name when the list asks porNombre.
 */
internal object Vinculos {
    private data class Fila(val registroId: String, val espacioId: String?, val nombre: String, val dni: String?)

    fun listarVinculosPizarra(p: Pedido): Any? {
        val uid = p.autenticado()
        val curso = listOf("institucion", "turno", "division").map { p.textoOpcional(it) }
        val (id, pizarra) = curso.takeIf { null !in it }?.let { (i, t, d) -> Pizarra.pizarraDelDocente(uid, i!!, t!!, d!!, crear = false) }
            ?: return mapOf("pizarraId" to null, "filas" to emptyList<Any>(), "filasCreadas" to 0)
        return mapOf("pizarraId" to id, "filas" to vinculos(uid, id, pizarra, p.datos["porNombre"] == true), "filasCreadas" to 0)
    }

    fun vincularAlumnoPizarra(p: Pedido): Any? {
        val (id, uid, pizarra) = pizarraPropia(p)
        val alumnoUid = p.texto("alumnoUid")
        val registroId = p.texto("registroId")
        val espacioId = p.textoOpcional("espacioId")
        if (filas(uid, pizarra).none { it.registroId == registroId && it.espacioId == espacioId }) {
            throw falla(Code.NOT_FOUND, "La fila del alumno ya no está en la planilla.")
        }
        if (vinculos(uid, id, pizarra, porNombre = true).any { it["registroId"] == registroId && it["espacioId"] == espacioId && it["estado"] == "vinculado" }) {
            throw falla(Code.FAILED_PRECONDITION, "Esa fila ya está vinculada a otra cuenta.")
        }
        documento("pizarras", id, "vinculos", alumnoUid).set(mapOf("registroId" to registroId, "espacioId" to espacioId), SetOptions.merge()).result
        registro(uid, espacioId, registroId).set(mapOf("alumnoUid" to alumnoUid), SetOptions.merge()).result
        return mapOf("ok" to true)
    }

    fun desvincularAlumnoPizarra(p: Pedido): Any? {
        val (id, uid, _) = pizarraPropia(p)
        val ref = documento("pizarras", id, "vinculos", p.texto("alumnoUid"))
        val vinculo = ref.leer().orEmpty()
        (vinculo["registroId"] as? String)?.let { registro(uid, vinculo["espacioId"] as? String, it) }?.takeIf { it.leer() != null }?.update("alumnoUid", null)?.result
        ref.set(mapOf("registroId" to null, "espacioId" to null), SetOptions.merge()).result
        return mapOf("ok" to true)
    }

    /**
     * Marks the member's current suggestion as another person. With none left, an account with a DNI that no row
     * of the course carries gets a row of its own, linked to it.
     */
    fun descartarCoincidenciaPizarra(p: Pedido): Any? {
        val (id, uid, pizarra) = pizarraPropia(p)
        val alumnoUid = p.texto("alumnoUid")
        fun sugerencia() = vinculos(uid, id, pizarra, porNombre = true).firstOrNull { it["alumnoUid"] == alumnoUid && it["estado"] == "pendiente" }
        val actual = sugerencia() ?: throw falla(Code.NOT_FOUND, "Esa coincidencia ya no está.")
        val ref = documento("pizarras", id, "vinculos", alumnoUid)
        val descartados = (ref.leer()?.get("descartados") as? List<*>).orEmpty() + clave(actual["espacioId"] as? String, actual["registroId"] as String)
        ref.set(mapOf("descartados" to descartados), SetOptions.merge()).result
        val dni = dni(documento("usuarios", alumnoUid).leer()?.get("dni") as? String)
        if (sugerencia() != null || dni == null || filas(uid, pizarra).any { it.dni == dni }) return mapOf("filasCreadas" to 0)
        val fila = documento("usuarios", uid).collection("alumnos").document()
        fila.escribir(
            mapOf(
                "nombre" to nombreDe(alumnoUid), "dni" to dni, "alumnoUid" to alumnoUid,
                "institucion" to pizarra["institucion"], "turno" to pizarra["turno"], "division" to pizarra["division"],
            ),
        )
        ref.set(mapOf("registroId" to fila.id, "espacioId" to null), SetOptions.merge()).result
        return mapOf("filasCreadas" to 1)
    }

    /** One entry per board member: its linked row, or else its suggested row; members with neither are left out. */
    private fun vinculos(uid: String, pizarraId: String, pizarra: Map<String, Any?>, porNombre: Boolean): List<Map<String, Any?>> {
        val filas = filas(uid, pizarra)
        val miembros = documento("pizarras", pizarraId).collection("miembros").get().result.documents.map { it.id }
        val guardados = miembros.associateWith { documento("pizarras", pizarraId, "vinculos", it).leer().orEmpty() }
        val ocupadas = guardados.values.mapNotNull { v -> (v["registroId"] as? String)?.let { clave(v["espacioId"] as? String, it) } }.toMutableSet()
        return miembros.mapNotNull { alumnoUid ->
            val guardado = guardados.getValue(alumnoUid)
            val nombre = nombreDe(alumnoUid)
            val dni = dni(documento("usuarios", alumnoUid).leer()?.get("dni") as? String)
            val vinculada = (guardado["registroId"] as? String)?.let { r -> filas.firstOrNull { it.registroId == r && it.espacioId == guardado["espacioId"] } }
            if (vinculada != null) return@mapNotNull fila(alumnoUid, nombre, vinculada, "vinculado", "dni", false)
            val libres = filas.filter { clave(it.espacioId, it.registroId) !in ocupadas && clave(it.espacioId, it.registroId) !in (guardado["descartados"] as? List<*>).orEmpty() }
            val porDni = libres.firstOrNull { dni != null && it.dni == dni }
            val sugerida = porDni ?: libres.firstOrNull { porNombre && palabras(it.nombre) == palabras(nombre) } ?: return@mapNotNull null
            ocupadas += clave(sugerida.espacioId, sugerida.registroId)
            val coincidencia = if (porDni != null) "dni" else "nombre"
            fila(alumnoUid, nombre, sugerida, "pendiente", coincidencia, coincidencia == "nombre" && dni != null && sugerida.dni != null && sugerida.dni != dni)
        }
    }

    private fun fila(alumnoUid: String, nombre: String, f: Fila, estado: String, coincidencia: String, dniDistinto: Boolean) = mapOf(
        "registroId" to f.registroId, "espacioId" to f.espacioId, "alumnoUid" to alumnoUid, "nombre" to nombre,
        "estado" to estado, "coincidencia" to coincidencia, "dniDistinto" to dniDistinto,
    )

    /** The course's rows: the teacher's own, then those of the spaces the teacher belongs to. */
    private fun filas(uid: String, pizarra: Map<String, Any?>): List<Fila> {
        val db = FirebaseFirestore.getInstance("default")
        val espacios = db.collection("espacios").whereArrayContains("miembros", uid).get().result.documents.map { it.id }
        return (listOf(null to documento("usuarios", uid).collection("alumnos")) + espacios.map { it to documento("espacios", it).collection("alumnos") })
            .flatMap { (espacioId, alumnos) ->
                alumnos.get().result.documents.map { it.id to it.data.comoMapa() }
                    .filter { (_, d) -> listOf("institucion", "turno", "division").all { igual(d[it], pizarra[it]) } }
                    .map { (id, d) -> Fila(id, espacioId, d["nombre"] as? String ?: "", dni(d["dni"] as? String)) }
            }
    }

    /** The caller's board ([Pizarra.pizarraPropia]), with the member alumnoUid still in it. */
    private fun pizarraPropia(p: Pedido) = Pizarra.pizarraPropia(p).also { (id, _, _) ->
        if (documento("pizarras", id, "miembros", p.texto("alumnoUid")).leer() == null) {
            throw falla(Code.NOT_FOUND, "Esa cuenta ya no está en la pizarra.")
        }
    }

    /** A row carries its linked account as alumnoUid, which the TP grade sheet (CorreccionTp) looks rows up by. */
    private fun registro(uid: String, espacioId: String?, registroId: String) =
        if (espacioId == null) documento("usuarios", uid, "alumnos", registroId) else documento("espacios", espacioId, "alumnos", registroId)

    private fun clave(espacioId: String?, registroId: String) = "${espacioId.orEmpty()}/$registroId"

    private fun dni(valor: String?) = valor?.filter { it.isDigit() }?.takeIf { it.length in 7..9 }

    private fun palabras(nombre: String) =
        Normalizer.normalize(nombre, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()
            .split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()
}
