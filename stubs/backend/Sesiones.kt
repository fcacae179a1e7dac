// Stand-in for the server's mobile-session callables: the linked phone (several on a paid plan), a new phone's wait, the open sessions.
package backend

import com.google.firebase.auth.AuthServer
import com.google.firebase.functions.FirebaseFunctionsException.Code

/**
 * sesionesMoviles/{uid}: deviceId, deviceName, activoDesde (the linked phone and when it may start),
 * multisesion, equipos {id → {tipo "movil"|"web", nombre, desde}} (the open sessions) and, while a
 * new phone waits, anterior {deviceId, deviceName, activoDesde} (the phone it replaces).
 */
internal object Sesiones {
    const val MAXIMO = 6
    private const val ESPERA_MS = 60L * 60 * 1000

    fun iniciarSesionMovil(p: Pedido): Any? {
        val uid = p.autenticado()
        val deviceId = p.texto("deviceId")
        val deviceName = p.textoOpcional("deviceName")?.take(80) ?: "Celular"
        val ahora = System.currentTimeMillis()
        val ref = documento("sesionesMoviles", uid)
        val doc = ref.leer().orEmpty()
        val equipos = LinkedHashMap(doc["equipos"].comoMapa())
        var vinculado = doc["deviceId"] as? String
        val nombreVinculado = doc["deviceName"] as? String
        var activoDesde = doc["activoDesde"].enMillis() ?: ahora
        var anterior = doc["anterior"].comoMapa().takeIf { it.isNotEmpty() }
        val respuesta = mutableMapOf<String, Any?>()
        // A phone that still sends its old id is the same phone under its new id.
        p.textoOpcional("legacyDeviceId")?.let { viejo ->
            equipos.remove(viejo)?.let { equipos[deviceId] = it }
            if (vinculado == viejo) vinculado = deviceId
        }
        p.textoOpcional("cerrar")?.let { id ->
            respuesta["cerrada"] = equipos.remove(id)?.comoMapa()?.get("nombre")
            if (id == vinculado) {
                vinculado = null
                anterior = null
            }
        }
        val multisesion = Facturacion.plan(uid, ahora).pago
        if (multisesion) {
            if (deviceId !in equipos && equipos.size >= MAXIMO) {
                throw falla(
                    Code.RESOURCE_EXHAUSTED,
                    "Llegaste al máximo de $MAXIMO sesiones abiertas.",
                    mapOf("limite" to true, "maximo" to MAXIMO, "sesiones" to lista(equipos, deviceId)),
                )
            }
            vinculado = deviceId
            activoDesde = ahora
            anterior = null
        } else {
            val enEspera = anterior != null && activoDesde > ahora
            val previo = anterior
            when {
                vinculado == null -> {
                    activoDesde = ahora
                    anterior = null
                }
                vinculado == deviceId -> if (!enEspera) anterior = null
                // The linked phone came back before the wait ended: the change is cancelled.
                previo != null && enEspera && previo["deviceId"] == deviceId -> {
                    respuesta["cancelado"] = true
                    respuesta["previousDeviceName"] = nombreVinculado
                    activoDesde = previo["activoDesde"].enMillis() ?: ahora
                    anterior = null
                }
                // Another phone takes over after an hour; until then the account waits.
                else -> {
                    respuesta["replaced"] = true
                    if (!enEspera) {
                        anterior = mapOf("deviceId" to vinculado, "deviceName" to nombreVinculado, "activoDesde" to marca(activoDesde))
                    }
                    activoDesde = ahora + ESPERA_MS
                }
            }
            vinculado = deviceId
            anterior?.let { respuesta.putIfAbsent("previousDeviceName", it["deviceName"]) }
            // One phone at a time; browsers keep their sessions.
            equipos.entries.removeAll { it.key != deviceId && it.value.comoMapa()["tipo"] == "movil" }
        }
        equipos[deviceId] = mapOf("tipo" to "movil", "nombre" to deviceName, "desde" to marca(ahora))
        ref.escribir(
            buildMap {
                put("deviceId", deviceId)
                put("deviceName", deviceName)
                put("activoDesde", marca(activoDesde))
                put("multisesion", multisesion)
                put("equipos", equipos)
                anterior?.let { put("anterior", it) }
            },
        )
        return respuesta + mapOf(
            "token" to AuthServer.createCustomToken(uid, mapOf("mobileDeviceId" to deviceId)),
            "serverTime" to iso(ahora),
            "estado" to if (activoDesde > ahora) "en_espera" else "activo",
            "activoDesde" to iso(activoDesde),
        )
    }

    fun gestionarSesiones(p: Pedido): Any? {
        val uid = p.autenticado()
        val ref = documento("sesionesMoviles", uid)
        val doc = ref.leer().orEmpty()
        val equipos = LinkedHashMap(doc["equipos"].comoMapa())
        val respuesta = mutableMapOf<String, Any?>()
        when (p.texto("accion")) {
            "listar" -> Unit
            "cerrar" -> {
                val id = p.texto("id")
                val cerrada = equipos.remove(id)?.comoMapa()
                    ?: throw falla(Code.NOT_FOUND, "Esa sesión ya no está abierta.")
                respuesta["cerrada"] = cerrada["nombre"]
                val quitar = if (id == doc["deviceId"]) setOf("deviceId", "deviceName", "anterior") else emptySet()
                ref.escribir(doc.filterKeys { it !in quitar } + ("equipos" to equipos))
            }
            else -> throw falla(Code.INVALID_ARGUMENT, "Acción desconocida.")
        }
        return respuesta + mapOf(
            "sesiones" to lista(equipos, p.claims["mobileDeviceId"] as? String),
            "maximo" to MAXIMO,
            "multisesion" to Facturacion.plan(uid).pago,
        )
    }

    private fun lista(equipos: Map<String, Any?>, actual: String?): List<Map<String, Any?>> =
        equipos.entries
            .sortedByDescending { it.value.comoMapa()["desde"].enMillis() ?: 0L }
            .map { (id, valor) ->
                val e = valor.comoMapa()
                mapOf(
                    "id" to id,
                    "tipo" to (e["tipo"] ?: "movil"),
                    "nombre" to e["nombre"],
                    "desde" to e["desde"].enMillis()?.let(::iso),
                    "actual" to (id == actual),
                )
            }
}
