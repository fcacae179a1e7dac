/*
 * Shows a newly linked phone a countdown to the end of its one-hour wait before it may reach the
 * account's resources. DeviceWaitScreen re-reads the clock once a second and derives the remaining
 * minutes and seconds, the unlock time and a progress fraction from the caller's waitUntilMillis.
 * It draws them inside TarjetaCentrada, which supplies the background, bordered card, optional
 * logo and optional scrolling. The caller owns the deadline and the sign-out action; this screen
 * only displays the wait.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.R
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One hour in milliseconds (3,600,000), used only as the progress denominator, so the bar assumes
 * the wait began one hour before waitUntilMillis.
 */
private const val DEVICE_WAIT_TOTAL_MS = 1000L * 60L * 60L

@Composable
fun DeviceWaitScreen(
    waitUntilMillis: Long,
    previousDeviceName: String?,
    docenteNombre: String,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keeping the clock in Compose state makes each write recompose the screen, which moves the
    // countdown forward.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop restarts when waitUntilMillis changes and is cancelled when the screen leaves
    // composition; it never ends on its own, so it keeps ticking after the countdown reaches zero.
    LaunchedEffect(waitUntilMillis) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    // Clamping to zero stops a passed deadline from producing negative minutes or seconds.
    val remainingMs = (waitUntilMillis - now).coerceAtLeast(0L)
    // Example: 125,000 ms gives minutes 2 and seconds 5, shown as "02:05". Minutes are not capped,
    // so a deadline more than an hour away shows 60 or more.
    val minutes = remainingMs / 1000 / 60
    val seconds = remainingMs / 1000 % 60
    // Uses a 24-hour clock in the device's default time zone, with the es-AR locale.
    val habilitadoTxt =
        SimpleDateFormat("HH:mm", Locale.forLanguageTag("es-AR")).format(Date(waitUntilMillis))
    // Example: 15 minutes left gives 1 - 900,000 / 3,600,000 = 0.75. A deadline more than an hour
    // away clamps to 0, and a passed one gives 1.
    val progress = (1f - remainingMs.toFloat() / DEVICE_WAIT_TOTAL_MS.toFloat()).coerceIn(0f, 1f)

    TarjetaCentrada(modifier) {
        Text(text = "📱", fontSize = 34.sp)
        Text(
            text = "Nuevo celular vinculado",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            color = Nandu950,
        )
        // The trailing space is needed because this text is spliced directly before "podrá" in the
        // message below.
        val unvinculado = if (previousDeviceName != null) {
            "Se desvinculó $previousDeviceName y este celular "
        } else {
            "Este celular "
        }
        Text(
            text = "Hola, $docenteNombre. Tu cuenta solo puede usarse desde un celular. " +
                    "${unvinculado}podrá acceder a tus recursos cuando termine el período " +
                    "de espera de 1 hora.",
            fontSize = 13.sp,
            color = Nandu900,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        // At zero the timer shows a status text instead of "00:00" until the caller swaps the
        // screen.
        val tiempoTxt = if (remainingMs > 0) {
            String.format("%02d:%02d", minutes, seconds)
        } else {
            "Verificando..."
        }
        Text(
            text = tiempoTxt,
            fontSize = 40.sp,
            fontWeight = FontWeight.ExtraBold,
            color = Nandu700,
        )
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth(),
            color = Nandu600,
            trackColor = Nandu200,
        )
        Text(
            text = "Habilitado a partir de las $habilitadoTxt. " +
                    "Puedes dejar la app abierta o volver más tarde.",
            fontSize = 11.sp,
            color = Nandu800,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "Si fue un error, inicia sesión otra vez en tu celular anterior " +
                    "antes de que termine la espera: el cambio se cancela sin esperar.",
            fontSize = 11.sp,
            color = Nandu700,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(4.dp))
        // Sign-out is delegated entirely to the caller's callback.
        OutlinedButton(onClick = onSignOut) { Text("Cerrar sesión") }
    }
}

/**
 * The centred white card on the Nandu50 background that the wait, sign-in, welcome and lock
 * screens share. With [conLogo] the logo heads the content; [desplazable] lets a long content
 * scroll inside the card.
 */
@Composable
internal fun TarjetaCentrada(
    modifier: Modifier = Modifier,
    desplazable: Boolean = false,
    conLogo: Boolean = true,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The box fills the screen, keeps the card clear of the system bars with a 20 dp margin, and
    // centres it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Nandu50)
            .systemBarsPadding()
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The card is full width up to 420 dp, and its 1 dp border follows a 14 dp rounded shape.
        Card(
            colors = CardDefaults.cardColors(containerColor = Color.White),
            modifier = Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .border(1.dp, Nandu200, RoundedCornerShape(14.dp)),
        ) {
            // The scroll modifier comes before the padding, so the 22 dp padding scrolls together
            // with the content.
            Column(
                modifier = (if (desplazable) Modifier.verticalScroll(rememberScrollState()) else Modifier)
                    .padding(22.dp),
                horizontalAlignment = horizontalAlignment,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // When shown, the logo is the column's first child, so the same 10 dp spacing
                // separates it from the content.
                if (conLogo) {
                    Image(
                        painter = painterResource(R.drawable.logo_nandu_icono),
                        contentDescription = "Ñandú",
                        modifier = Modifier.size(64.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                content()
            }
        }
    }
}
