/*
 * Maps a lazy-list index to a content type by applying contentType to items[index].
 */
package com.minevan.app.ui

import com.minevan.app.data.Ticket

class TicketItemsContentType(
	private val contentType: (Ticket) -> Any?,
	private val items: List<Ticket>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
