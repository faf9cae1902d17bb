/*
 * Maps a lazy-list index to a content type by applying contentType to items[index].
 */
package com.minevan.app.ui

import com.minevan.app.data.Event

class EventItemsContentType(
	private val contentType: (Event) -> Any?,
	private val items: List<Event>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
