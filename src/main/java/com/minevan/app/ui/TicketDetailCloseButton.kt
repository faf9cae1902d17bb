/*
 * Composable function object that takes a RowScope but does not use it. It draws a
 * CircleCloseButton that calls onClose.
 */
package com.minevan.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.minevan.app.ui.components.CircleCloseButton

private class TicketDetailCloseButton(
    private val onClose: () -> Unit
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        CircleCloseButton(onClick = onClose)
    }
}
