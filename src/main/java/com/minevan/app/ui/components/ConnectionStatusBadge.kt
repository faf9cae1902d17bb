/*
 * Shows the online or offline state in two forms: a compact rounded badge and a full-width bar.
 * Both use the theme's primary colour when online and a fixed grey when offline, with white text
 * from a matching string resource. The caller owns the state and passes it in on each
 * recomposition.
 */
package com.minevan.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.minevan.app.R

@Composable
fun ConnectionStatusBadge(
    isOnline: Boolean,
    modifier: Modifier = Modifier
) {
    // The offline grey is a fixed colour, not a theme colour, so it does not change between light
    // and dark schemes.
    val color = if (isOnline) MaterialTheme.colorScheme.primary else Color(0xFF757575)
    
    // The background is applied before the padding, so the rounded fill also covers the 12dp by
    // 6dp space around the text.
    Box(
        modifier = modifier
            .background(color, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (isOnline) stringResource(R.string.mode_online) else stringResource(R.string.mode_offline),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
fun ConnectionStatusBar(
    isOnline: Boolean,
    modifier: Modifier = Modifier
) {
    val color = if (isOnline) MaterialTheme.colorScheme.primary else Color(0xFF616161)
    // fillMaxWidth comes first so the colour spans the whole row, and the padding only adds height
    // around the centred text.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(color)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = if (isOnline) stringResource(R.string.mode_online_status) else stringResource(R.string.mode_offline_status),
            color = Color.White,
            fontWeight = FontWeight.Medium
        )
    }
}
