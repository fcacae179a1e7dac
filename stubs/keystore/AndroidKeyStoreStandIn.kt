// Stand-in for the phone's AndroidKeyStore device: EC key pairs made with plain Java, kept in memory under their alias.
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/** Tests install it with Security.addProvider and remove it by name; [reiniciar] forgets every key. */
object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Llaves del celular en memoria") {
    private val pares = ConcurrentHashMap<String, KeyPair>()

    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyPairGenerator.EC", Generador::class.java.name)
    }

    fun reiniciar() = pares.clear()

    /** The private half never leaves: the app gets it only to sign. */
    class Almacen : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = pares.containsKey(alias)
        // Returns the plain Java private key, whose encoded form can be read and exported, unlike
        // AndroidKeyStore, whose private keys stay in the device and give no encoded form.
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pares[alias]?.private
        override fun engineDeleteEntry(alias: String) { pares.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pares.keys)
        override fun engineSize() = pares.size
        override fun engineIsKeyEntry(alias: String) = pares.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        // No certificate is kept, so the public key cannot be read back from the store, unlike
        // AndroidKeyStore, which holds a self-signed certificate for each generated pair.
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Reads the alias and curve from the KeyGenParameterSpec; the pair is stored under that alias. */
    class Generador : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun generateKeyPair(): KeyPair {
            val pedido = checkNotNull(spec) { "Sin KeyGenParameterSpec" }
            val java = Security.getProviders("KeyPairGenerator.EC").first { it !== AndroidKeyStoreStandIn }
            return KeyPairGenerator.getInstance("EC", java).run {
                initialize(pedido.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1"))
                generateKeyPair()
            }.also { pares[pedido.keystoreAlias] = it }
        }
    }
}
