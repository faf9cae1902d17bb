/*
 * Wraps one TicketDetailPage call as a composable lambda. The eleven stored values pass straight
 * through on each invocation, with nothing derived or remembered here.
 */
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
class TicketDetailPageContent(
	private val event: Event,
	private val ticket: Ticket,
	private val operations: List<HistoryEntry>,
	private val loading: Boolean,
	private val actionMessage: TicketActionResult,
	private val isOnline: Boolean,
	private val onBack: () -> Unit,
	private val onClose: () -> Unit,
	private val onEnter: () -> Unit,
	private val onExit: () -> Unit,
	private val modifier: Modifier,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		// The arguments are positional, so swapping same-typed fields such as loading and
		// isOnline, or onEnter and onExit, still compiles but wires the wrong values.
		TicketDetailPage(event, ticket, operations, loading, actionMessage, isOnline, onBack, onClose, onEnter, onExit, modifier)
	}
}
