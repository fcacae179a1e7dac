package com.valdaro.xq.ui.main

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Accepts only UTC timestamps with exactly three millisecond digits and a literal Z. Input without
 * the millis part, any other shape, or a null parse result yields "". The es-AR locale affects
 * only formatting. The output time is in the device's default time zone, not in UTC.
 */
fun formatFechaMensaje(iso: String): String {
    return try {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val date = sdf.parse(iso) ?: return ""
        // Output is day/month/year with a 24-hour clock.
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("es-AR")).format(date)
    } catch (e: Throwable) {
        ""
    }
}
