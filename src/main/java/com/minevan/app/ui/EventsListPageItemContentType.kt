/*
 * Maps a list index to a content type by applying contentType to the event at that index.
 */
package com.minevan.app.ui

import com.minevan.app.data.Event

class EventsListPageItemContentType(
    private val contentType: (Event) -> Any?,
    private val items: List<Event>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
