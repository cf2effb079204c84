/*
 * Draws the shield-and-text wordmark as one horizontal row, taking every colour from the shared
 * Brand palette.
 */
package dev.carapp.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * "🛡 VPN · byDev" wordmark — accent teal + "·" + white.
 */
@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    // The caller's modifier applies only to the Row. Children sit 6 dp apart and are centred
    // vertically, so the icon lines up with the 20 sp text.
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The null content description leaves the icon without a label of its own.
        Icon(Icons.Filled.Shield, null, tint = Brand.accent)
        Text("VPN", fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = Brand.accent)
        // The separator dot uses the tertiary colour that Brand reserves for separators.
        Text("·", fontSize = 20.sp, color = Brand.tert)
        Text("byDev", fontSize = 20.sp, fontWeight = FontWeight.Medium, color = Brand.text)
    }
}
