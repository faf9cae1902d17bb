/*
 * Binds one Event to a callback, so invoking this calls onEventClick with that event.
 */
package com.minevan.app.ui

import com.minevan.app.data.Event

class EventClickAction(
	private val onEventClick: (Event) -> Unit,
	private val event: Event,
) : () -> Unit {
	override fun invoke() {
		onEventClick(event)
	}
}
