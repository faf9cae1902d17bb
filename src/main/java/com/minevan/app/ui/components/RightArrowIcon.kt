package com.minevan.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A white arrow pointing right, drawn across the whole size: a shaft and a two-stroke head.
 */
@Composable
fun RightArrowIcon(modifier: Modifier = Modifier, strokeWidth: Dp = 2.dp) {
    Canvas(modifier = modifier) {
        val stroke = strokeWidth.toPx()
        val midY = size.height / 2f
        val end = Offset(size.width - stroke / 2f, midY)
        val head = size.minDimension * 0.4f
        drawLine(Color.White, Offset(stroke / 2f, midY), end, stroke, StrokeCap.Round)
        drawLine(Color.White, end, Offset(end.x - head, midY - head), stroke, StrokeCap.Round)
        drawLine(Color.White, end, Offset(end.x - head, midY + head), stroke, StrokeCap.Round)
    }
}
