/*
 * Draws a two-option segmented control bound to a caller-owned MutableState<String>, then an
 * explanatory caption. Each button compares the state with its own literal to decide whether it is
 * selected, and writes that literal on click. The caller reading the same state then recomposes
 * with the new mode.
 */
package dev.carapp.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.carapp.vpn.ui.Brand

@Composable
fun RoutingModeRow(routingMode: MutableState<String>) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brand.card, RoundedCornerShape(10.dp))
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights split the row into halves. Any value other than "selective" or "global"
        // leaves both buttons unselected.
        SegmentButton(
            text = "Selective",
            selected = routingMode.value == "selective",
            modifier = Modifier.weight(1f),
            onClick = { routingMode.value = "selective" },
        )
        SegmentButton(
            text = "Global",
            selected = routingMode.value == "global",
            modifier = Modifier.weight(1f),
            onClick = { routingMode.value = "global" },
        )
    }
    // The caption is emitted beside the Row, not inside it, so the caller's layout decides where
    // it goes.
    Text(
        text = "Selective tunnels only services in your active rule-sets. Global routes everything through the VPN.",
        color = Brand.muted,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 8.dp),
    )
}
