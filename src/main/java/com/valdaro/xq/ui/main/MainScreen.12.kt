/*
 * Compose cells for a table (header, data, and a DNI cell that shows "S/D" as a bordered pill
 * chip), plus date helpers that turn today's local date into a UTC-midnight instant and format UTC
 * millis with the es-AR locale. The two date helpers work as a pair: formatting in UTC undoes the
 * UTC-midnight encoding, so the day shown is the device's local calendar day.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu400
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu900
import com.valdaro.xq.ui.theme.Nandu950
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Composable
private fun HeaderCell(
    text: String,
    width: Dp,
    align: TextAlign = TextAlign.Center,
    bgColor: Color = Nandu900
) {
    Box(
        Modifier
            .width(width)
            .background(bgColor)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        contentAlignment = if (align == TextAlign.Start) Alignment.CenterStart else Alignment.Center
    ) {
        Text(
            text,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp,
            textAlign = align
        )
    }
}

@Composable
private fun DataCell(
    text: String,
    width: Dp,
    bgColor: Color = Color.Transparent,
    textColor: Color = Nandu950,
    modifier: Modifier = Modifier
) {
    Box(
        modifier
            .width(width)
            .background(bgColor)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = textColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun DniCell(dni: String, width: Dp) {
    // Only the exact string "S/D" gets the chip; any other value, empty included, renders as plain
    // text.
    val isSd = dni == "S/D"
    Box(
        Modifier.width(width).padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        if (isSd) {
            // A 999.dp radius exceeds half of any chip height, which gives fully rounded ends.
            val chipShape = RoundedCornerShape(999.dp)
            Surface(
                modifier = Modifier.border(1.dp, Nandu400, chipShape),
                shape = chipShape,
                color = Nandu50
            ) {
                Text(
                    "S/D",
                    color = Nandu700,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                )
            }
        } else {
            Text(dni, color = Nandu700, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// Today's local calendar date, expressed as midnight UTC in millis.
private fun todayUtcMidnightMillis(): Long {
    val local = Calendar.getInstance()
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
        // Clearing zeroes the hour, minute, second and millisecond that getInstance filled from
        // the current time, so March 5 local becomes March 5 00:00 UTC.
        clear()
        set(
            local.get(Calendar.YEAR),
            local.get(Calendar.MONTH),
            local.get(Calendar.DAY_OF_MONTH)
        )
    }
    return utc.timeInMillis
}

private fun formatUtcMillis(utcMillis: Long, pattern: String): String {
    // A new formatter is created on every call, so no SimpleDateFormat instance is shared between
    // callers.
    val sdf = SimpleDateFormat(pattern, Locale.forLanguageTag("es-AR")).apply {
        // Formatting in UTC keeps the encoded day; in UTC-3, midnight UTC falls at 21:00 the
        // previous day.
        timeZone = TimeZone.getTimeZone("UTC")
    }
    return sdf.format(Date(utcMillis))
}
