/*
 * Maps a list index to a key by applying key to that index's event.
 */
package com.minevan.app.ui

import com.minevan.app.data.Event

class EventsListPageItemKey(
    private val key: (Event) -> Any,
    private val items: List<Event>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
