/*
 * Renders the event at a lazy-list index as an EventCard, passing false and a click lambda that
 * forwards that event to onEventClick.
 */
package com.minevan.app.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.minevan.app.data.Event

class EventItemContent(
	private val items: List<Event>,
	private val onEventClick: (Event) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
	@SuppressLint("ComposableNaming")
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		// Throws IndexOutOfBoundsException when index is outside items.
		val event = items[index]
		val onClick = remember(onEventClick, event) {
		    { onEventClick(event) }
		}
		EventCard(event, false, onClick)
	}
}
