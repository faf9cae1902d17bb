package com.minevan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.minevan.app.data.Event
import com.minevan.app.data.HistoryEntry
import com.minevan.app.data.Ticket
import com.minevan.app.data.TicketActionResult

/**
 * Each call replays TicketDetailPage with every value fixed at construction, so fields must follow
 * that function's parameter order.
 */
class TicketsTabScreenLambda11(
	private val event: Event,
	private val ticket: Ticket,
	private val tickets: List<HistoryEntry>,
	private val isLoading: Boolean,
	private val result: TicketActionResult,
	private val isEnabled: Boolean,
	private val onAction1: () -> Unit,
	private val onAction2: () -> Unit,
	private val onAction3: () -> Unit,
	private val onAction4: () -> Unit,
	private val modifier: Modifier,
	private val changedBits: Int,
	private val changedBits1: Int,
	private val changedBits2: Int,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		TicketDetailPage(event, ticket, tickets, isLoading, result, isEnabled, onAction1, onAction2, onAction3, onAction4, modifier)
	}
}
