/*
 * Maps a lazy-list index to an item key by applying key to items[index].
 */
package com.minevan.app.ui

import com.minevan.app.data.Event

class EventItemsKey(
	private val key: (Event) -> Any?,
	private val items: List<Event>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return key(items[index])
	}
}
