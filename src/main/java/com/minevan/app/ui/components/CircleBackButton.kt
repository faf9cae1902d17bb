/*
 * Builds round icon buttons. The public back and close composables both pass their callback, tint
 * and modifier to one private helper that wraps a Material 3 IconButton in a fixed 40 dp circle.
 * Each one sets only its own icon and localized content description, and both default the tint to
 * the theme's onPrimary colour.
 */
package com.minevan.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.minevan.app.R

/**
 * Круговая кнопка «Назад» (~40 dp) — в стиле Material 3.
 * Использовать [tint] для контраста на разных фонах (по умолчанию — onPrimary).
 */
@Composable
fun CircleBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onPrimary
) {
    // The auto-mirrored arrow flips direction in right-to-left layouts. The description is read
    // from the back string resource.
    CircleIconButton(
        onClick = onClick,
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = tint,
        modifier = modifier,
    )
}

/**
 * Круговая кнопка «Закрыть» (крестик) — в стиле Material 3 (как CircleBackButton).
 */
@Composable
fun CircleCloseButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onPrimary
) {
    // Takes the same path as the back button, using the close icon and the close string resource
    // instead.
    CircleIconButton(
        onClick = onClick,
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.close),
        tint = tint,
        modifier = modifier,
    )
}

/**
 * Any modifier the caller passes comes first, and the fixed padding, size and clip are added after
 * it.
 */
@Composable
private fun CircleIconButton(
    onClick: () -> Unit,
    imageVector: ImageVector,
    contentDescription: String,
    tint: Color,
    modifier: Modifier = Modifier
) {
    // Padding comes before size, so 4 dp of space surrounds the 40 dp box, making it 48 dp across
    // in total. The clip follows size, so it is applied to that 40 dp box.
    IconButton(
        onClick = onClick,
        modifier = modifier
            .padding(4.dp)
            .size(40.dp)
            .clip(CircleShape)
    ) {
        // An explicit tint replaces the content colour the icon would otherwise take from
        // IconButton.
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            tint = tint
        )
    }
}
