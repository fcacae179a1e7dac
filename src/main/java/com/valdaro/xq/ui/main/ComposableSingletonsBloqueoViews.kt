/*
 * Holds ready-made composable lambdas with fixed Spanish texts, colors and one icon for the
 * sign-out, screen-lock and fingerprint prompts, so callers pass these values instead of writing
 * the content inline. Each lambda is created once with the object and reused on every
 * recomposition. Values typed RowScope.() -> Unit match button content slots, while the plain ()
 * -> Unit ones fit title, body or icon slots.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu950

// Shared composable contents used by the lock (bloqueo) screens and dialogs.
object `ComposableSingletons$BloqueoViewsKt` {

    internal val tituloUsarOtraCuenta: @Composable () -> Unit = {
        Text(
            text = "Usar otra cuenta",
            color = Nandu950, fontWeight = FontWeight.Bold)
    }

    /**
     * The message says that signing out on this phone means getting back in later needs the
     * fingerprint plus either email and password or a Google account.
     */
    internal val textoAvisoCierreSesion: @Composable () -> Unit = {
        Text(
            text = "Se va a cerrar la sesión en este celular. Para volver a esta cuenta vas a necesitar tu huella, tu correo y contraseña o tu cuenta de Google (que también pide la huella).",
            color = Nandu800)
    }

    /**
     * RojoBloqueo with weight 600 sets the sign-out action apart from the plain Nandu700 Cancel
     * label below it.
     */
    internal val botonCerrarSesion: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cerrar sesión",
            color = RojoBloqueo, fontWeight = FontWeight(600))
    }

    internal val botonCancelarCierreSesion: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
            color = Nandu700)
    }

    /**
     * The padding is on the Text itself, so the 14 dp inset goes with this content into whatever
     * slot receives it.
     */
    internal val textoCelularSinBloqueo: @Composable () -> Unit = {
        Text(
            text = "Tu celular ya no tiene bloqueo de pantalla (PIN, patrón o contraseña), así que no se puede pedir la huella.",
            modifier = Modifier.padding(14.dp),
            color = AmbarBloqueo, fontSize = 13.sp)
    }

    /**
     * No color is given, so the text takes the content color of the button it is placed in.
     */
    internal val botonConfigurarBloqueoCelular: @Composable RowScope.() -> Unit = {
        Text(
            text = "Configurar el bloqueo del celular", fontWeight = FontWeight.Bold)
    }

    internal val botonEntrarSinHuella: @Composable RowScope.() -> Unit = {
        Text(
            text = "Entrar sin huella",
            color = Nandu800)
    }

    internal val botonRegistrarHuella: @Composable RowScope.() -> Unit = {
        Text(
            text = "Registrar una huella",
            color = Nandu700, fontWeight = FontWeight(600))
    }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative and skip
     * it.
     */
    internal val iconoHuellaOfrecimiento: @Composable () -> Unit = {
        Icon(
            imageVector = Iconos.huella,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = Nandu600)
    }

    internal val tituloEntrarConHuella: @Composable () -> Unit = {
        Text(
            text = "¿Querés entrar a Ñandú con tu huella?",
            color = Nandu950, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center)
    }

    /**
     * Like the setup button, this has no color, so the hosting button's content color decides its
     * look.
     */
    internal val botonActivarHuella: @Composable RowScope.() -> Unit = {
        Text(
            text = "Activar")
    }

    internal val botonAhoraNoHuella: @Composable RowScope.() -> Unit = {
        Text(
            text = "Ahora no",
            color = Nandu700)
    }
}
