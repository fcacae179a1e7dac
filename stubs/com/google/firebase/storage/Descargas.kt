// Stand-in for Storage's download host: the download URLs' bytes, served over HTTPS on this machine.
package com.google.firebase.storage

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.valdaro.xq.BuildConfig
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * Listens at the host of the app's BACKEND_BASE_URL setting, on a free port, from the first download
 * URL on. Its certificate (for that host, made for these runs) is trusted by this device alone.
 */
internal object Descargas {
    private const val CERTIFICADO = "MIID/gIBAzCCA6gGCSqGSIb3DQEHAaCCA5kEggOVMIIDkTCCASgGCSqGSIb3DQEHAaCCARkEggEVMIIBETCCAQ0GCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQOmx7LpUO/+aeNm15T69yoxflJOwICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEFatEysaCQJvLCd9TvBIwzoEUAtM7AvL/aIUWw2fL6YQx3bmHhSy69slhVmHq1z6Omu+t70p3SKdL8XhSR0pDW7u0ILRsixFo2kJWVRzI8phegd62GToXbwP3jW1ks7S5cZwMT4wGQYJKoZIhvcNAQkUMQweCgBsAG8AYwBhAGwwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzQzNDkxODM4NTCCAmEGCSqGSIb3DQEHBqCCAlIwggJOAgEAMIICRwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQh133aGVdoCM0d2iHP5y6eHPl0sAICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEELgKFHOIPzU/A4l8fsWtobyAggHQv4mfDd0ZnWhxTM1fGvkuKXtGcDy6g1B/FreL27y/bbeeGDpGTYh+VwKik191TDSC4WX1086yX6F/kNLckchHx/ZAT6IbQCjuD8pXniwcL7yEaIke9Pb/3Bevj1apgrifTddPGq4Yx+E0HrwHiOftHjwcp9ZiS3i+LIlHI+caL01BmtsN1IvT0l4MgATwsGYBdf5NZjwcTpax+ZxJDLTdz1tHiemc96e3QiECnxccLaFMvu+BmAgg1qQ3TxlydM2MkZgIrfz2OUDl2sw/qcDutZicziFm1Hy/y5qE4xHho/VLs+ubH6VQYPgGLZBME6nn90vKJxeqJC3vZtqjbsJpMWnubqIQuL/ZmREVOh4pwIdRGpLoxdmEqCJipzIeA8o47o2gPPXHxHN5RIKQ791QZSV2sNS/+RRZZFB087vmubMyGfxPiEOvrLOcofGk1Js3I9SIc2MGHkfv8dueT8dr2E38hokQ9Uo/6pcxjf0WFWwKVrDXr4Z0C1pvRAi1yXqrIPrgKgqPAwa2fjDgMsR+X/ZZooiYYP9AXtLPPmBxt2NyQUd4KH1m7pFoyNLWpoX1dIii9oM6IqyIDy1Q1xz36R3WqZPJQbPyLbdeI0ZrITAwTTAxMA0GCWCGSAFlAwQCAQUABCD2FhWOVjKqPZoJhAGqXWOwbGOQIbwCfHSETazX7xTF9AQUHJREdDKNmtn6g5GECY1ruElTF20CAicQ"
    private const val CLAVE = "xq-local"
    private const val RUTA = "/v0/b/xq/o/"
    private var base: String? = null

    /** The start of every download URL: https://{host}:{port}/v0/b/xq/o/. */
    @Synchronized
    fun base(storage: FirebaseStorage): String = base ?: run {
        val host = URI(BuildConfig.BACKEND_BASE_URL).host
        val almacen = KeyStore.getInstance("PKCS12")
        almacen.load(Base64.getDecoder().decode(CERTIFICADO).inputStream(), CLAVE.toCharArray())
        val confiables = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("local", almacen.getCertificate("local")) }
        val claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(almacen, CLAVE.toCharArray()) }
        val confianza = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(confiables) }
        val tls = SSLContext.getInstance("TLS").apply { init(claves.keyManagers, confianza.trustManagers, null) }
        // Unlike the real Storage client, which leaves global settings alone, this makes every
        // HttpsURLConnection in the process that is not given its own factory use this TLS context
        // from here on.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Binds to the host of the backend setting, on a port the system picks, not to the
        // service's own download host, so the port is known only from the returned base.
        val https = HttpsServer.create(InetSocketAddress(host, 0), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext(RUTA) { http ->
            val blob = storage.blobs[URLDecoder.decode(http.requestURI.rawPath.removePrefix(RUTA), "UTF-8")]
            val token = http.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("token=") }?.removePrefix("token=")
            when {
                blob == null -> http.sendResponseHeaders(404, -1)
                blob.token != token -> http.sendResponseHeaders(403, -1)
                else -> {
                    blob.metadata.contentType?.let { http.responseHeaders.add("Content-Type", it) }
                    http.sendResponseHeaders(200, blob.bytes.size.toLong())
                    http.responseBody.use { it.write(blob.bytes) }
                }
            }
            http.close()
        }
        // Started from a daemon thread, so its own thread is a daemon and never keeps a run alive.
        Thread { https.start() }.apply { isDaemon = true; start(); join() }
        "https://$host:${https.address.port}$RUTA".also { base = it }
    }
}
