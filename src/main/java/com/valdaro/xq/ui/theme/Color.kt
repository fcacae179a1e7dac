/*
 * Defines the tonal Nandu palette, from lightest (50) to darkest (950), plus a success color pair
 * and role aliases that the light and dark color schemes read.
 */
package com.valdaro.xq.ui.theme

import androidx.compose.ui.graphics.Color

// ── Primitivos (paleta tonal "nandu") ───────────────────────────────────────
val Nandu50  = Color(0xFFF1F7FE)
val Nandu100 = Color(0xFFDCEDFC)
val Nandu200 = Color(0xFFB5DCF6)
val Nandu300 = Color(0xFF8FCAF0)
val Nandu400 = Color(0xFF46A9D9)
val Nandu500 = Color(0xFF2B8FD6)
val Nandu600 = Color(0xFF0765B1)
val Nandu700 = Color(0xFF0B5596)
val Nandu800 = Color(0xFF174A86)
val Nandu900 = Color(0xFF123A6B)
val Nandu950 = Color(0xFF0B2445)

// Estado "exito".
val Exito      = Color(0xFF17703F)
val ExitoFondo = Color(0xFFE6F5EC)

// ── Roles ───────────────────────────────────────────────────────────────────
val primaryLight          = Nandu600
/**
 * The light primary container is a dark tone, so the light scheme pairs it with white text.
 */
val primaryContainerLight = Nandu900
val secondaryLight        = Nandu700
val tertiaryLight         = Nandu500

/**
 * Dark roles move to lighter tones (300, 200, 400) so they contrast with the Nandu950 background.
 */
val primaryDark           = Nandu300
/**
 * Dark mode reuses the same Nandu900 container rather than picking its own tone.
 */
val primaryContainerDark  = primaryContainerLight
val secondaryDark         = Nandu200
val tertiaryDark          = Nandu400
