package com.valdaro.xq.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valdaro.xq.ui.theme.Nandu100
import com.valdaro.xq.ui.theme.Nandu200
import com.valdaro.xq.ui.theme.Nandu50
import com.valdaro.xq.ui.theme.Nandu600
import com.valdaro.xq.ui.theme.Nandu700
import com.valdaro.xq.ui.theme.Nandu800
import com.valdaro.xq.ui.theme.Nandu900

@Composable
private fun InicioCardContent(
    selected: Boolean,
    titleFontSize: Int,
    iconVector: ImageVector,
    content: CardContent,
) {
    val titleColor = if (selected) Color.White else Nandu900
    val subtitleColor = if (selected) Nandu200 else Nandu600

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (selected) Nandu800 else Nandu50),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = content.customIconVector ?: iconVector,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = if (selected) Color.White else Nandu700,
            )
        }

        Spacer(Modifier.width(12.dp))

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = content.title,
                color = titleColor,
                fontSize = titleFontSize.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = content.subtitle,
                color = subtitleColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun TarjetaSeleccionableFila(
    title: String,
    subtitle: String?,
    selected: Boolean,
        onClick: (() -> Unit)?,
    trailingIcon: ImageVector? = null,
) {
    val titleColor = if (selected) Color.White else Nandu900
    val subtitleColor = if (selected) Nandu200 else Nandu600
    // The click handler is added before the padding, so the padded area is part of the touch
    // target; with a null onClick the row gets no click handling at all.
    val mod = Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
    Row(
        modifier = mod
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 makes the text column take the width left beside the trailing icon, so long
        // titles are cut with an ellipsis instead of pushing the icon out.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = title,
                color = titleColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = subtitleColor,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (trailingIcon != null) {
            Icon(
                imageVector = trailingIcon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (selected) Nandu100 else Nandu600,
            )
        }
    }
}

@Composable
private fun TarjetaSeleccionableContent(model: InicioSelectableCardModel) {
    val titleColor = if (model.selected) Color.White else Nandu900
    val subtitleColor = if (model.selected) Nandu200 else Nandu600
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon circle and its 12dp spacer appear only together, so with no icon the text
        // starts right at the padding.
        if (model.iconVector != null) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                                        .clip(CircleShape)
                    .background(if (model.selected) Nandu800 else Nandu50),
                contentAlignment = Alignment.Center,
            ) {
                Icon(model.iconVector, contentDescription = null, modifier = Modifier.size(22.dp), tint = if (model.selected) Color.White else Nandu700)
            }
            Spacer(Modifier.width(12.dp))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The pill text is uppercased for display and held to one line.
            if (model.pillText != null) Text(model.pillText.uppercase(), color = subtitleColor, fontSize = 10.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(model.title, color = titleColor, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (model.subtitle != null) Text(model.subtitle, color = subtitleColor, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // Expanded content sits between the subtitle and the bottom row.
            model.expandedContent?.invoke()
            // The bottom row is laid out when either the label or the indicator is present, and is
            // skipped when both are null.
            if (model.bottomLabel != null || model.bottomIndicator != null) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null label becomes an empty string so the weighted text still fills the
                    // free width and keeps the indicator at the end of the row.
                    Text(
                        text = model.bottomLabel ?: "",
                        color = if (model.selected) Color.White else Nandu600,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    // The indicator is drawn with this RowScope as receiver and gets the selected
                    // flag, so it can use weight or alignment and match the card's colours.
                    model.bottomIndicator?.invoke(this, model.selected)
                }
            }
        }
    }
}
