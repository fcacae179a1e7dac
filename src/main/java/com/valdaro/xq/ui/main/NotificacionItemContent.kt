/*
 * Draws the notification at a given list position as a bordered card whose border and background
 * colors depend on its read flag and type. The row contents are handed to NotificacionRowContent,
 * along with the four callbacks and the id of the notification being processed. One instance holds
 * the list, the processing id and the callbacks, and Content is called once per index.
 */
package com.valdaro.xq.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.valdaro.xq.data.NotificacionRecord
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu500

/**
 * Item row for a notification.
 * - leida        -> Nandu200 border, white background
 * - tipo "aviso" -> amber border, light amber background
 * - otherwise    -> Nandu500 border, Nandu50 background
 */
internal class NotificacionItemContent(
    private val items: List<NotificacionRecord>,
    private val processingId: String?,
    private val onAccept: (NotificacionRecord) -> Unit,
    private val onReject: (NotificacionRecord) -> Unit,
    private val onMarkRead: (NotificacionRecord) -> Unit,
    private val onDelete: (NotificacionRecord) -> Unit,
) {
    @Composable
    fun Content(index: Int) {
        // The index must fall within items, or the lookup throws.
        val notif = items[index]
        // The match is exact and case-sensitive, so "Aviso" gets the default colors.
        val isAviso = notif.tipo == "aviso"
        // leida takes precedence over tipo, so a read aviso gets the Nandu200 border.
        val borderColor = when {
            notif.leida -> Nandu200
            isAviso -> AmberAccent
            else -> Nandu500
        }
        // Marks this row when its id equals processingId; processingId itself is also passed down
        // unchanged.
        val isProcessing = processingId == notif.id
        val shape = RoundedCornerShape(10.dp)
        // The background uses the same order as the border: read first, then aviso, then Nandu50.
        // For example, an unread aviso gets the light amber fill.
        val bg = if (notif.leida) Color.White else if (isAviso) Color(0xFFFFFBEB) else Nandu50
        Card(
            modifier = Modifier.fillMaxWidth().border(1.dp, borderColor, shape),
            colors = CardDefaults.cardColors(containerColor = bg),
        ) {
            NotificacionRowContent(notif, isProcessing, onAccept, processingId, onReject, onMarkRead, onDelete)
        }
    }
}
