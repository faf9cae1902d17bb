/*
 * Renders the ticket at a lazy-list index as a TicketListCard. The card gets the ticket's last
 * scan time, looked up by its id, and a click lambda that runs clearSearchFocus before calling
 * onTicketClick with that ticket.
 */
package com.minevan.app.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.minevan.app.data.Ticket

class TicketItemContent(
	private val items: List<Ticket>,
	private val lastScanByTicket: Map<String, Long>,
	private val focusManager: FocusManager,
	private val keyboardController: SoftwareKeyboardController,
	private val onTicketClick: (Ticket) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
	@SuppressLint("ComposableNaming")
	@Composable
	override fun invoke(scope: LazyItemScope, index: Int) {
		val ticket = items[index]
		// This is null when the map has no entry for this id, and the null is passed on as is.
		val lastScan = lastScanByTicket[ticket.id]
		val onClick = remember(focusManager, keyboardController, onTicketClick, ticket) {
		    {
		        clearSearchFocus(focusManager, keyboardController)
		        onTicketClick(ticket)
		    }
		}
		TicketListCard(ticket, lastScan, onClick)
	}
}
