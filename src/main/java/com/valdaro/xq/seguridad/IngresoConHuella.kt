package com.valdaro.xq.seguridad

import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Ponente entre la autenticación por huella y la capa de Android que muestra el prompt
 * ([LectorHuella]).
 *
 * Todo el estado del pedido de firma en curso vive acá.
 */
class IngresoConHuella(
    private val almacen: AlmacenIngresoHuella,
    private val llave: LlaveDeIngreso,
) {

    /**
     * La cuenta registrada para entrar con huella. Cae a null si no hay ninguna guardada o si
     * la llave del celular ya no existe.
     */
    private val _cuenta = MutableStateFlow(
        almacen.cuenta().takeIf { it != null && llave.existe() },
    )
    /**
     * Computed once at construction; a key lost later does not clear it until olvidar runs.
     */
    val cuenta: StateFlow<CuentaConHuella?> = _cuenta.asStateFlow()

    private val _pedido = MutableStateFlow<PedidoFirma?>(null)
    val pedido: StateFlow<PedidoFirma?> = _pedido.asStateFlow()

    /** A qué pedido ya le mostraron el prompt de huella — para no pedirlo dos veces. */
    private var mostrado: Long? = null

    /** El firmador con el que se armó el pedido en curso. */
    private var firmadorDelPedido: java.security.Signature? = null

    /** Completa el [firmar] que está esperando la firma de la llave. */
    private var espera: CompletableDeferred<ResultadoFirma>? = null

    /** Hay una firma esperando y su prompt ya se mostró. */
    val esperandoFirma: Boolean
        get() = espera != null && mostrado != null && mostrado == _pedido.value?.id

    /** Genera la llave del celular para [uid] y devuelve su cara pública en Base64. */
    fun inscribir(uid: String): String = llave.crear()

    /** Termina de anotar la cuenta. */
    fun registrada(cuenta: CuentaConHuella) {
        almacen.guardarCuenta(cuenta)
        _cuenta.value = cuenta
    }

    /** Olvida el acceso: borra la llave y la cuenta guardada. */
    fun olvidar() {
        llave.borrar()
        almacen.borrarCuenta()
        _cuenta.value = null
    }

    /**
     * Le pide a la llave que firme [mensaje], pasando antes por la huella.
     *
     * Si ya había otro pedido pendiente, se lo cancela: el último es el que importa.
     */
    suspend fun firmar(mensaje: ByteArray): ResultadoFirma {
        // Wakes any earlier firmar caller with CANCELADO; its finally then sees espera no longer
        // matches and leaves the new pedido in place.
        espera?.complete(ResultadoFirma.Fallida(ErrorHuella.CANCELADO))

        val resultado = CompletableDeferred<ResultadoFirma>()
        espera = resultado
        // Ids start at 1 and grow on every call, so an id taken by tomarPedido is never offered
        // again.
        _pedido.value = PedidoFirma(id = siguienteId++, mensaje = mensaje)

        return try {
            resultado.await()
        } finally {
            // Identity check: only the call whose deferred is still current clears espera and the
            // pedido, so a superseded call cannot wipe a newer one.
            if (espera === resultado) {
                espera = null
                _pedido.value = null
            }
        }
    }

    private var siguienteId = 1L

    /**
     * La Activity pide tomar el pedido para mostrarle el prompt. Solo se lo dan una vez por
     * pedido.
     */
    fun tomarPedido(id: Long): Boolean {
        // mostrado is never reset; a repeat request for the same id is refused even after the
        // pedido ends.
        if (mostrado == id) return false
        val actual = _pedido.value ?: return false
        if (actual.id != id || espera == null) return false
        mostrado = id
        return true
    }

    /**
     * Un firmador nuevo de la llave para el pedido en curso; queda guardado para
     * [completarFirma].
     */
    @Throws(
        LlaveInvalidadaException::class,
        IOException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
    )
    fun firmadorParaPedido(): Signature {
        val signature = llave.firmador()
        firmadorDelPedido = signature
        return signature
    }

    /**
     * Cierra la espera con el veredicto y descarta el firmador guardado.
     */
    fun entregar(resultado: ResultadoFirma) {
        firmadorDelPedido = null
        // Completing an already completed deferred does nothing, so only the first verdict per
        // pedido reaches firmar.
        espera?.complete(resultado)
    }

    /**
     * Firma el pedido de adentro y entrega el veredicto. Si no hay firmador o pedido, o la
     * firma falla, se devuelve [ErrorHuella.OTRO].
     *
     * Sin [firmador] usa el guardado por [firmadorParaPedido].
     */
    fun completarFirma(firmador: Signature?) {
        val mensaje = _pedido.value?.mensaje
        // An explicit signer wins over the one stored by firmadorParaPedido.
        val fuente = firmador ?: firmadorDelPedido
        val resultado: ResultadoFirma = try {
            if (fuente != null && mensaje != null) {
                fuente.update(mensaje)
                ResultadoFirma.Lista(fuente.sign())
            } else {
                ResultadoFirma.Fallida(ErrorHuella.OTRO)
            }
        } catch (e: Exception) {
            // Any failure in update or sign becomes OTRO carrying the exception's message rather
            // than propagating.
            ResultadoFirma.Fallida(ErrorHuella.OTRO, e.message)
        }
        entregar(resultado)
    }
}
