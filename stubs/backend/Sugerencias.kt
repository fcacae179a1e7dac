// Stand-in for the server's suggestion callable: checks the form, keeps the suggestion (Firestore) and its screenshots (Storage), and counts the day's sends.
package backend

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctionsException.Code
import com.google.firebase.storage.FirebaseStorage
import com.valdaro.xq.ui.main.CATEGORIAS_SUGERENCIA
import com.valdaro.xq.ui.main.MAX_CAPTURAS_SUGERENCIA
import com.valdaro.xq.ui.main.SUGERENCIAS_POR_DIA
import com.valdaro.xq.ui.main.SUGERENCIA_MAX_CARACTERES
import com.valdaro.xq.ui.main.SUGERENCIA_MIN_CARACTERES
import java.util.Base64

/** sugerencias/{id}: uid, categoria, descripcion, origen, dia (yyyy-MM-dd in Argentina), creadaEn, capturas (Storage paths). */
internal object Sugerencias {
    fun enviar(p: Pedido): Any? {
        val uid = p.autenticado()
        val categoria = p.texto("categoria")
        if (CATEGORIAS_SUGERENCIA.none { it.first == categoria }) throw falla(Code.INVALID_ARGUMENT, "Elegí una categoría.")
        val descripcion = p.textoOpcional("descripcion").orEmpty()
        if (descripcion.length !in SUGERENCIA_MIN_CARACTERES..SUGERENCIA_MAX_CARACTERES) {
            throw falla(Code.INVALID_ARGUMENT, "La descripción necesita entre $SUGERENCIA_MIN_CARACTERES y $SUGERENCIA_MAX_CARACTERES caracteres.")
        }
        if (p.datos["acceptedTerms"] != true) {
            throw falla(Code.INVALID_ARGUMENT, "Para enviar la sugerencia tenés que aceptar las condiciones de cesión de ideas.")
        }
        val capturas = (p.datos["capturas"] as? List<*>).orEmpty()
        if (capturas.size > MAX_CAPTURAS_SUGERENCIA) throw falla(Code.INVALID_ARGUMENT, "Podés adjuntar hasta $MAX_CAPTURAS_SUGERENCIA capturas.")
        val imagenes = capturas.map { captura ->
            (captura as? String)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }?.takeIf { it.isNotEmpty() }
                ?: throw falla(Code.INVALID_ARGUMENT, "Una de las capturas no es una imagen válida.")
        }

        val ahora = System.currentTimeMillis()
        val dia = Calendario.hoyArgentina(ahora)
        val coleccion = FirebaseFirestore.getInstance("default").collection("sugerencias")
        val enviadasHoy = coleccion.whereEqualTo("uid", uid).whereEqualTo("dia", dia).get().result.size()
        if (enviadasHoy >= SUGERENCIAS_POR_DIA) {
            throw falla(Code.RESOURCE_EXHAUSTED, "Ya enviaste las $SUGERENCIAS_POR_DIA sugerencias de hoy. Podés enviar más mañana.")
        }
        val ref = coleccion.document()
        val rutas = imagenes.mapIndexed { i, bytes ->
            "sugerencias/${ref.id}/captura-${i + 1}".also { FirebaseStorage.getInstance().reference.child(it).putBytes(bytes).result }
        }
        ref.escribir(
            mapOf(
                "uid" to uid,
                "categoria" to categoria,
                "descripcion" to descripcion,
                "origen" to p.textoOpcional("origen"),
                "dia" to dia,
                "creadaEn" to marca(ahora),
                "capturas" to rutas,
            ),
        )
        return mapOf("id" to ref.id, "restantesHoy" to SUGERENCIAS_POR_DIA - enviadasHoy - 1)
    }
}
