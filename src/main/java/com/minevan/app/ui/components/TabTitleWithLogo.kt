/*
 * Draws a screen heading as a full-width row with the title on the left and, on the right, either
 * content the caller supplies or, when none is given, a fixed-size logo. The logo composable is
 * public, so it can also be used on its own.
 */
package com.minevan.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.minevan.app.R

@Composable
fun TabTitleWithLogo(
    title: String,
    modifier: Modifier = Modifier,
    trailingContent: @Composable (() -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(end = 12.dp),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Light,
        )
        // A null slot falls back to the logo, and any content passed in replaces the logo
        // entirely.
        if (trailingContent != null) {
            trailingContent()
        } else {
            StageonLogoMark()
        }
    }
}

@Composable
fun StageonLogoMark(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.logo_stageon),
        contentDescription = null,
        modifier = modifier.size(44.dp),
        contentScale = ContentScale.Fit,
    )
}
