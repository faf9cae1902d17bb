/*
 * Composable function object that draws the event at a given list index as an EventCard with past
 * set to true. Clicks are forwarded to onEventClick with that event.
 */
package com.minevan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.minevan.app.data.Event

class EventsListPageItemContent(
    private val items: List<Event>,
    private val onEventClick: (Event) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val event = items[index]
        EventCard(
            event = event,
            past = true,
            onClick = remember(onEventClick, event) { { onEventClick(event) } }
        )
    }
}
