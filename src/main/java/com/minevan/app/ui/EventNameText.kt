/*
 * Shows one event's name as centered, light-weight text limited to a single line, so a long name
 * is cut off with an ellipsis instead of wrapping.
 */
package com.minevan.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.minevan.app.data.Event

class EventNameText(
	private val event: Event,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		Text(
			text = event.name,
			fontWeight = FontWeight.Light,
			textAlign = TextAlign.Center,
			overflow = TextOverflow.Ellipsis,
			maxLines = 1,
		)
	}
}
