package com.valdaro.xq

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.annotation.RequiresApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdaro.xq.seguridad.AutenticadorBiometrico
import com.valdaro.xq.seguridad.ControlBloqueo
import com.valdaro.xq.seguridad.IngresoConHuella
import com.valdaro.xq.seguridad.LocalControlBloqueo
import com.valdaro.xq.seguridad.LocalIngresoHuella
import com.valdaro.xq.seguridad.LocalLectorHuella
import com.valdaro.xq.seguridad.Seguridad
import com.valdaro.xq.ui.main.AvisoPizarra
import com.valdaro.xq.ui.main.CursoDestinoOption
import com.valdaro.xq.ui.theme.XQGestionAcademicaTheme
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    private lateinit var lectorHuella: AutenticadorBiometrico
    /**
     * Backed by Compose state, so assigning it here or in onNewIntent recomposes MainNavigation
     * with the new notice.
     */
    private var pizarraAviso by mutableStateOf<AvisoPizarra?>(null)

    /**
     * Lazy defers Seguridad.control(this) to first use, which is in onCreate, after the Activity
     * is attached.
     */
    val bloqueo: ControlBloqueo by lazy { Seguridad.control(this) }
    private val ingresoHuella: IngresoConHuella by lazy { Seguridad.ingreso(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before setContent, because the composition reads it through
        // LocalLectorHuella; reading it earlier throws, since it is lateinit.
        lectorHuella = AutenticadorBiometrico(this, bloqueo, ingresoHuella)
        pizarraAviso = cursoPizarra(intent)

        // Activa o quita FLAG_SECURE según el estado de bloqueo, recalculándolo
        // en cada cambio de ese estado.
        protegerPantallaSegunBloqueo()

        // Segunda defensa además de FLAG_SECURE: mientras el bloqueo está activo,
        // se oculta la app de la vista previa de "recientes".
        // setRecentsScreenshotEnabled solo existe desde Android 13 (API 33).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ocultarVistaPreviaConHuella()
        }

        enableEdgeToEdge()
        setContent {
            XQGestionAcademicaTheme {
                CompositionLocalProvider(
                    LocalControlBloqueo provides bloqueo,
                    LocalIngresoHuella provides ingresoHuella,
                    LocalLectorHuella provides lectorHuella
                ) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        MainNavigation(
                            pizarraAviso,
                            ::consumirAvisoPizarra
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        bloqueo.alVolverAPrimerPlano()
    }

    override fun onStop() {
        super.onStop()
        // Un cambio de configuración (p. ej. rotar la pantalla) no cuenta como
        // salir de primer plano.
        if (!isChangingConfigurations) {
            bloqueo.alSalirDePrimerPlano()
        }
    }

    override fun onDestroy() {
        // Solo cuando la Activity realmente termina (isFinishing) se da por
        // interrumpida la autenticación pendiente.
        if (isFinishing) {
            bloqueo.autenticacionInterrumpida()
        }
        super.onDestroy()
    }

    /**
     * Aplica o quita FLAG_SECURE reaccionando a los cambios del estado de seguridad.
     * Se recolecta durante toda la vida de la Activity (Lifecycle.State.CREATED)
     * para que el flag se resuelva al vuelo, sin esperar a onStart/onStop.
     */
    private fun protegerPantallaSegunBloqueo() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                bloqueo.estado
                    .map { it.protegerPantalla }
                    .distinctUntilChanged()
                    .collect { proteger ->
                        if (proteger) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        } else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                    }
            }
        }
    }

    /**
     * Oculta la app de la vista previa de "recientes" mientras el bloqueo está
     * activo (segunda defensa además de FLAG_SECURE), y la vuelve a mostrar cuando
     * se desactiva.
     */
    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private fun ocultarVistaPreviaConHuella() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                bloqueo.estado
                    .map { it.activo }
                    .distinctUntilChanged()
                    .collect { activo ->
                        // La vista previa queda visible mientras NO hay bloqueo
                        // y se oculta mientras sí lo hay.
                        setRecentsScreenshotEnabled(!activo)
                    }
            }
        }
    }

    /**
     * La app ya estaba abierta y llega un Intent nuevo (p. ej. de una notificación):
     * se toma para poder navegar al destino correspondiente.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the Intent returned by `intent`, so consumirAvisoPizarra strips extras from the
        // notification that was actually shown rather than from the launch Intent.
        setIntent(intent)
        pizarraAviso = cursoPizarra(intent)
    }

    /** Ya se navegó al destino del aviso: se limpia para no volver a abrirlo. */
    fun consumirAvisoPizarra() {
        pizarraAviso = null
        // Se quitan también los extras del Intent: si no, rotar la pantalla
        // recrea la Activity y volvería a leerlos porque el Intent los seguiría teniendo.
        intent?.let {
            // Removing these two is enough: with no `tipo` and no `pizarraId`, cursoPizarra
            // returns null even if institucion, turno and division are still present.
            it.removeExtra("tipo")
            it.removeExtra("pizarraId")
        }
    }

    /**
     * Arma el aviso de navegación a partir del Intent de una notificación.
     *
     * Los extras se validan acá: solo un `pizarraId` de 32 caracteres hex o un
     * mensaje de curso con institución, turno y división completos producen un
     * aviso; en otro caso devuelve null.
     */
    private fun cursoPizarra(intent: Intent?): AvisoPizarra? {
        // A null Intent yields no notice, so nothing is opened.
        if (intent == null) return null
        val tipo = intent.getStringExtra("tipo")
        // Only exactly 32 lowercase hex characters pass; uppercase or any other length becomes
        // null, for example a 31-character id.
        val pizarraId = intent.getStringExtra("pizarraId")
            ?.takeIf { it.matches(Regex("[a-f0-9]{32}")) }
        // Trimming before the emptiness check means a value of only spaces, such as "  ", counts
        // as missing, just like an absent extra.
        val institucion = intent.getStringExtra("institucion")?.trim().orEmpty()
        val turno = intent.getStringExtra("turno")?.trim().orEmpty()
        val division = intent.getStringExtra("division")?.trim().orEmpty()
        val destino = if (
            tipo == "mensaje_curso" &&
            institucion.isNotEmpty() && turno.isNotEmpty() && division.isNotEmpty()
        ) {
            CursoDestinoOption(institucion, turno, division)
        } else {
            null
        }
        // Un pizarraId sin destino sigue siendo un aviso navegable.
        if (destino == null && pizarraId == null) return null
        // `tipo` define la pestaña destino: 1 para `tp_*`, 2 para un documento
        // publicado y 0 en cualquier otro caso.
        return AvisoPizarra(
            pizarraId,
            destino,
            when {
                // A null `tipo` falls through to tab 0, and "tp_entrega" gives 1.
                tipo?.startsWith("tp_") == true -> 1
                tipo == "documento_publicado" -> 2
                else -> 0
            }
        )
    }
}
