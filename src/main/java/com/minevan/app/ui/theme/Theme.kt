/*
 * Builds one fixed light green-and-gray Material 3 color scheme and applies it to content through
 * MaterialTheme. There is no dark or dynamic scheme, so the palette stays the same whatever the
 * system setting.
 */
package com.minevan.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Primary = Color(0xFF2E7D32)
private val PrimaryDark = Color(0xFF1B5E20)
private val Gray = Color(0xFF757575)
private val LightGray = Color(0xFFE8E8E8)
private val Background = Color(0xFFF3F7F3)
private val Surface = Color(0xFFFAFCFA)
private val SurfaceContainer = Color(0xFFEEF4EE)
private val Black = Color(0xFF111111)

private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = Primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD8ECD8),
    onPrimaryContainer = PrimaryDark,
    secondary = Gray,
    onSecondary = Color.White,
    secondaryContainer = LightGray,
    onSecondaryContainer = Black,
    background = Background,
    onBackground = Black,
    surface = Surface,
    onSurface = Black,
    onSurfaceVariant = Gray,
    outline = Gray,
    error = Gray,
    onError = Color.White,
    surfaceContainer = SurfaceContainer,
    surfaceContainerHigh = SurfaceContainer,
    surfaceContainerLow = Background,
)

@Composable
fun ScanerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColorScheme,
        content = content,
    )
}
