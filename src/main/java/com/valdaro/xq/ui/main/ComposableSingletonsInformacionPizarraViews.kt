package com.valdaro.xq.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu950

/**
 * Each value is a top-level val, so a single lambda instance is created once and reused on every
 * call instead of being rebuilt. With no color given, this Text takes the surrounding
 * LocalContentColor from the button it sits in.
 */
@Suppress("unused")
internal val lambdaMinus1529900635: @Composable RowScope.() -> Unit = { 
    Text("Eliminar")
}

@Suppress("unused")
internal val lambdaMinus1573775436: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

@Suppress("unused")
internal val lambda1353258265: @Composable RowScope.() -> Unit = { 
    Text("Reintentar", color = Nandu700)
}

/**
 * No explicit color, unlike the other "Entrar a la clase" label below, so it follows the
 * container's content color.
 */
@Suppress("unused")
internal val lambda1444237120: @Composable RowScope.() -> Unit = { 
    Text("Entrar a la clase")
}

@Suppress("unused")
internal val lambda835044362: @Composable RowScope.() -> Unit = { 
    Text(text = "Sincronizar con Google Calendar", color = Nandu700, fontWeight = FontWeight.SemiBold)
}

@Suppress("unused")
internal val lambda1298631474: @Composable RowScope.() -> Unit = { 
    Text(text = "Entrar a la clase", color = Nandu700)
}

@Suppress("unused")
internal val lambdaMinus1546897526: @Composable RowScope.() -> Unit = { 
    Text("Agregar a Google Calendar", color = Nandu700)
}

@Suppress("unused")
internal val lambdaMinus866387611: @Composable RowScope.() -> Unit = { 
    Text("Editar", color = Nandu700)
}

/**
 * The red text color on this destructive action differs from the uncolored "Eliminar" above.
 */
@Suppress("unused")
internal val lambdaMinus1880290724: @Composable RowScope.() -> Unit = { 
    Text("Eliminar", color = rojoTexto)
}

@Suppress("unused")
internal val lambda1592891851: @Composable RowScope.() -> Unit = { 
    Text("Agregar horario", color = Nandu700)
}

/**
 * A plain () -> Unit with no RowScope receiver, so it fits title- or text-style slots rather than
 * button content.
 */
@Suppress("unused")
internal val lambda1697348053: @Composable () -> Unit = { 
    Text(text = "Generar otro enlace", color = Nandu950, fontWeight = FontWeight.Bold)
}

/**
 * This text tells the user the current link stops working once another is generated.
 */
@Suppress("unused")
internal val lambdaMinus1895684650: @Composable () -> Unit = { 
    Text("El enlace actual deja de andar: donde lo hayas agregado, los horarios dejan de actualizarse. Después agregá el nuevo.")
}

@Suppress("unused")
internal val lambda504878529: @Composable RowScope.() -> Unit = { 
    Text("Generar otro")
}

@Suppress("unused")
internal val lambdaMinus155406000: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

@Suppress("unused")
internal val lambda85252428: @Composable RowScope.() -> Unit = { 
    Text("Reintentar", color = Nandu700)
}

@Suppress("unused")
internal val lambda858149560: @Composable RowScope.() -> Unit = { 
    Text("Abrir Google Calendar")
}

@Suppress("unused")
internal val lambda1609254608: @Composable RowScope.() -> Unit = { 
    Text(text = "Lo compartí: generar otro enlace", color = Nandu700)
}

@Suppress("unused")
internal val lambda1101313103: @Composable () -> Unit = { 
    Text("Asignatura")
}

@Suppress("unused")
internal val lambda158380664: @Composable () -> Unit = { 
    Text("Enlace de la clase")
}

/**
 * Placeholder text only. The trailing ellipsis keeps it from reading as a complete address.
 */
@Suppress("unused")
internal val lambda1424451449: @Composable () -> Unit = { 
    Text("https://meet.google.com/…")
}

@Suppress("unused")
internal val lambdaMinus199188273: @Composable () -> Unit = { 
    Text("Aula o lugar (opcional)")
}

@Suppress("unused")
internal val lambda1947378192: @Composable () -> Unit = { 
    Text("Por ejemplo: Aula 12")
}

@Suppress("unused")
internal val lambda1300716771: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

@Suppress("unused")
internal val lambdaMinus125841458: @Composable RowScope.() -> Unit = { 
    Text("Abrir", color = Nandu700)
}

@Suppress("unused")
internal val lambdaMinus621196269: @Composable RowScope.() -> Unit = { 
    Text("Eliminar", color = rojoTexto)
}

@Suppress("unused")
internal val lambda719061428: @Composable RowScope.() -> Unit = { 
    Text("Subir documento", color = Nandu700)
}

@Suppress("unused")
internal val lambdaMinus1393155471: @Composable () -> Unit = { 
    Text("Título")
}

@Suppress("unused")
internal val lambda717535888: @Composable () -> Unit = { 
    Text("Por ejemplo: Programa de la materia")
}

@Suppress("unused")
internal val lambdaMinus1343263048: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

@Suppress("unused")
internal val lambdaMinus1719882898: @Composable () -> Unit = { 
    Text("Para todo el curso")
}

@Suppress("unused")
internal val lambdaMinus8679161: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}

@Suppress("unused")
internal val lambda525406144: @Composable RowScope.() -> Unit = { 
    Text("Configurar", color = Nandu700)
}

@Suppress("unused")
internal val lambda598489018: @Composable () -> Unit = { 
    Text("Horas antes")
}

/**
 * The hint states a comma decimal separator and a 72-hour ceiling. Changing either rule means
 * rewording this text.
 */
@Suppress("unused")
internal val lambdaMinus562821747: @Composable () -> Unit = { 
    Text("Por ejemplo 3, o 1,5 para una hora y media (hasta 72).")
}

@Suppress("unused")
internal val lambdaMinus77929706: @Composable RowScope.() -> Unit = { 
    Text("Cancelar", color = Nandu700)
}
