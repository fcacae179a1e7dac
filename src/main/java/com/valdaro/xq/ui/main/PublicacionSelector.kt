/*
 * Lets the user publish now or schedule a date and time, with state held by the caller and changed
 * only through callbacks. PublicacionSelector draws the two chips and shows DateTimeField only
 * while programar is true. DateTimeField opens the platform date dialog, then a 24-hour time
 * dialog from its callback. onFechaChange runs only after both are confirmed, with epoch
 * milliseconds computed in the given zone.
 */
package com.valdaro.xq.ui.main

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AssistChip
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.Calendar
import java.util.TimeZone

/** Publish now or at a chosen date and time; the date field shows only while scheduling. */
@Composable
fun PublicacionSelector(
    programar: Boolean,
    onProgramarChange: (Boolean) -> Unit,
    publicarEnMillis: Long?,
    onFechaChange: (Long) -> Unit,
    enabled: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !programar, onClick = { onProgramarChange(false) }, enabled = enabled, label = { Text("Publicar ahora") })
            FilterChip(selected = programar, onClick = { onProgramarChange(true) }, enabled = enabled, label = { Text("Programar") })
        }
        if (programar) {
            DateTimeField(label = "Fecha y hora", publicarEnMillis = publicarEnMillis, onFechaChange = onFechaChange, enabled = enabled)
        }
    }
}

/** A button showing the date and time; a tap asks for a date, then a time, in [zone]. */
@Composable
fun DateTimeField(
    label: String,
    publicarEnMillis: Long?,
    onFechaChange: (Long) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    zone: TimeZone = TimeZone.getDefault(),
) {
    val context = LocalContext.current
    // The calendar starts at the current value, or at the current time when publicarEnMillis is
    // null, so both dialogs open on that date and time.
    OutlinedButton(
        modifier = modifier,
        enabled = enabled,
        onClick = {
            val cal = Calendar.getInstance(zone).apply { publicarEnMillis?.let { timeInMillis = it } }
            DatePickerDialog(context, { _, anio, mes, dia ->
                TimePickerDialog(context, { _, hora, minuto ->
                    cal.set(anio, mes, dia, hora, minuto, 0)
                    // Seconds and milliseconds are zeroed, so the result is a whole minute. For
                    // example, picking 14:30 gives 14:30:00.000 in zone.
                    cal.set(Calendar.MILLISECOND, 0)
                    onFechaChange(cal.timeInMillis)
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        },
    ) {
        // The label shows the formatted value in the same zone as the pickers, or the plain label
        // when nothing is chosen yet.
        Text(if (publicarEnMillis == null) label else "$label: ${formatFechaHora(publicarEnMillis, zone)}")
    }
}

@Composable
fun ProgramadoChip(publicarEnMillis: Long) {
    // The chip has an empty click handler, so tapping it does nothing. It calls formatFechaHora
    // without passing a zone.
    AssistChip(onClick = {}, label = { Text("Programado para el ${formatFechaHora(publicarEnMillis)}") })
}
