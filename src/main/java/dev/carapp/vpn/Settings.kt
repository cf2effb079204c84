/*
 * Shared building blocks for the main and settings screens: a card container, label/value rows and
 * segmented-control buttons, all coloured from Brand. Cards take ColumnScope content, so rows
 * stack vertically inside them. relativeAgo turns an Instant into a short "how long ago" text
 * measured against the current clock.
 */
package dev.carapp.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.carapp.vpn.ui.Brand
import java.time.Duration
import java.time.Instant

/** A rounded card on the settings screen; rows stack inside it. */
@Composable
fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brand.card, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 4.dp),
        content = content,
    )
}

/** Label on the left, value on the right; a long value wraps under its own column. */
@Composable
fun SettingsRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, color = Brand.muted, fontSize = 14.sp)
        Text(
            value,
            color = Brand.text,
            fontSize = 14.sp,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f).padding(start = 12.dp),
        )
    }
}

/** One segment of a segmented control: accent background and dark text while selected. */
@Composable
fun SegmentButton(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .background(if (selected) Brand.accent else Color.Transparent, RoundedCornerShape(8.dp))
            .selectable(selected = selected, onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) Brand.bg else Brand.muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** "just now" under a minute, then whole minutes, hours or days, rounded down. */
fun relativeAgo(at: Instant): String {
    // Negative when at lies in the future, which falls into "just now". Examples: 3_599 s gives
    // "59 min ago", 3_600 s gives "1 h ago", 86_399 s gives "23 h ago", and 172_800 s gives "2 d
    // ago".
    val sec = Duration.between(at, Instant.now()).seconds
    return when {
        sec < 60 -> "just now"
        sec < 3_600 -> "${sec / 60} min ago"
        sec < 86_400 -> "${sec / 3_600} h ago"
        else -> "${sec / 86_400} d ago"
    }
}
