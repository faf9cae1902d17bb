/*
 * Private composable function object with no arguments that draws a CircleBackButton, which calls
 * onBack when clicked.
 */
package com.minevan.app.ui

import androidx.compose.runtime.Composable
import com.minevan.app.ui.components.CircleBackButton

private class TicketDetailBackButton(
    private val onBack: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        CircleBackButton(onClick = onBack)
    }
}
