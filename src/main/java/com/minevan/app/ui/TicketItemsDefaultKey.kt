package com.minevan.app.ui

/**
 * A key function that returns null for every item, whatever its value.
 */
object TicketItemsDefaultKey : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? {
		return null
	}
}
