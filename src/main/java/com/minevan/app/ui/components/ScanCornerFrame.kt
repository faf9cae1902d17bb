/*
 * Draws four L-shaped corner marks on the edges of a box, with the content inset by the padding.
 * The outer Box takes its size from the padded content. The Canvas is then matched to that size
 * and drawn after the content, so the marks sit on top of it. Dp sizes are turned into pixels from
 * the current density before drawing.
 */
package com.minevan.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Рисует уголки рамки по краям контейнера, контент смещается внутрь на [padding].
 */
@Composable
fun ScanCornerFrame(
    modifier: Modifier = Modifier,
    color: Color = Color(0xFF2E7D32),
    cornerLength: Dp = 28.dp,
    strokeWidth: Dp = 4.dp,
    /** Внутренний отступ, чтобы контент не упирался в рамку */
    padding: Dp = 12.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    val density = LocalDensity.current
    // Depends on screen density: for example, 28.dp at density 2.0 becomes 56 px.
    val cornerLengthPx = with(density) { cornerLength.toPx() }
    val strokeWidthPx = with(density) { strokeWidth.toPx() }

    Box(modifier = modifier) {
        Box(modifier = Modifier.padding(padding)) {
            content()
        }
        // matchParentSize gives the Canvas the Box's size without affecting it, so the frame
        // follows the content plus padding.
        Canvas(modifier = Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height

            // sx and sy are ±1 and turn both arms inward from the corner point (ox, oy).
            fun DrawScope.drawCorner(ox: Float, oy: Float, sx: Float, sy: Float) {
                drawLine(
                    color = color,
                    start = Offset(ox, oy),
                    end = Offset(ox + sx * cornerLengthPx, oy),
                    strokeWidth = strokeWidthPx,
                    cap = StrokeCap.Round,
                )
                drawLine(
                    color = color,
                    start = Offset(ox, oy),
                    end = Offset(ox, oy + sy * cornerLengthPx),
                    strokeWidth = strokeWidthPx,
                    cap = StrokeCap.Round,
                )
            }

            drawCorner(0f, 0f, 1f, 1f)
            // For the top-right corner, sx = -1 draws the horizontal arm leftward: with w = 200
            // and 56 px, it runs from x 200 to 144.
            drawCorner(w, 0f, -1f, 1f)
            drawCorner(0f, h, 1f, -1f)
            drawCorner(w, h, -1f, -1f)
        }
    }
}
