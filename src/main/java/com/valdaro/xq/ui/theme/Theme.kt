/*
 * Builds Material 3 light and dark color schemes from the Nandu roles and installs one of them,
 * together with the shared Typography, around composable content. Only the darkTheme argument
 * picks the scheme; the system setting is not read here.
 */
package com.valdaro.xq.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles left unset here, such as onSecondary, secondaryContainer and outline, keep the
 * darkColorScheme defaults.
 */
private val DarkColorScheme = darkColorScheme(
    primary = primaryDark,
    onPrimary = Nandu950,
    primaryContainer = primaryContainerDark,
    onPrimaryContainer = Color.White,
    secondary = secondaryDark,
    tertiary = tertiaryDark,
    background = Nandu950,
    onBackground = Nandu50,
    surface = Nandu900,
    onSurface = Nandu50,
)

/**
 * Surface is plain white while background is Nandu50, so surfaces stand slightly apart from the
 * page behind them.
 */
private val LightColorScheme = lightColorScheme(
    primary = primaryLight,
    onPrimary = Color.White,
    primaryContainer = primaryContainerLight,
    onPrimaryContainer = Color.White,
    secondary = secondaryLight,
    onSecondary = Color.White,
    secondaryContainer = Nandu100,
    onSecondaryContainer = Nandu950,
    tertiary = tertiaryLight,
    background = Nandu50,
    onBackground = Nandu950,
    surface = Color.White,
    onSurface = Nandu950,
    outline = Nandu200,
)

/**
 * Tema de la app. `darkTheme` arranca en false (claro).
 */
@Composable
fun XQGestionAcademicaTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Example: with darkTheme = true, primary is Nandu300 and background is Nandu950. With the
    // default false, primary is Nandu600 on Nandu50.
    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme
    MaterialTheme(colorScheme = colorScheme, typography = Typography, content = content)
}
