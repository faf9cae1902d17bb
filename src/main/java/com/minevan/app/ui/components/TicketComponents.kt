/*
 * Compose pieces for checking tickets in and out of an event hall. HallStatsBanner shows the
 * hall's checked-in count against its total. TicketInfoBlock lists a ticket's details.
 * ticketStatus, canEnterHall and canExitHall all derive their answer from the ticket's checkedIn
 * and checkedOut flags. TicketActionButtons shows the last action's message and one control chosen
 * from loading, result and those flags. None of these composables holds state; callers pass in the
 * ticket, loading flag, result and callbacks.
 */
package com.minevan.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.minevan.app.R
import com.minevan.app.data.Event
import com.minevan.app.data.Ticket
import com.minevan.app.data.TicketActionResult
import com.minevan.app.util.DateFormats

@Composable
fun HallStatsBanner(event: Event, modifier: Modifier = Modifier) {
    // The format arguments go in this order: checked-in count first, then total, so 12 of 300
    // fills the resource as 12 then 300.
    Text(
        text = stringResource(R.string.hall_stats, event.checkedInCount, event.totalTickets),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary,
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

@Composable
fun TicketInfoBlock(ticket: Ticket, eventName: String) {
    Column {
        Text(stringResource(R.string.event_label) + ": $eventName")
        Spacer(modifier = Modifier.height(4.dp))
        Text(stringResource(R.string.client_label) + ": ${ticket.clientName}")
        // Each optional field adds its own spacer and line only when it is non-null, so a missing
        // field leaves no empty gap.
        ticket.sector?.let {
            Spacer(modifier = Modifier.height(4.dp))
            Text(stringResource(R.string.sector_label) + ": $it")
        }
        ticket.seat?.let {
            Spacer(modifier = Modifier.height(4.dp))
            Text(stringResource(R.string.seat_label) + ": ряд ${it.row}, место ${it.number}")
        }
        ticket.orderNumber?.let {
            Spacer(modifier = Modifier.height(4.dp))
            Text(stringResource(R.string.order_label) + ": $it")
        }
        ticket.barcode?.let {
            Spacer(modifier = Modifier.height(4.dp))
            Text(stringResource(R.string.barcode_label) + ": $it")
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            stringResource(R.string.status_label) + ": " + ticketStatus(ticket),
            fontWeight = FontWeight.SemiBold
        )
        // checkedAt is only formatted by DateFormats.formatIsoDateTime here; it is not parsed in
        // this file.
        ticket.checkedAt?.let {
            Spacer(modifier = Modifier.height(4.dp))
            Text(stringResource(R.string.checked_at_label) + ": " + DateFormats.formatIsoDateTime(it))
        }
    }
}

/**
 * Used for both the text and the border of the exit button, so the two always match.
 */
private val ExitAccent = Color(0xFFE65100)

@Composable
fun ticketStatus(ticket: Ticket): String = when {
    ticket.checkedIn && ticket.checkedOut -> stringResource(R.string.status_left)
    ticket.checkedIn -> stringResource(R.string.status_inside)
    else -> stringResource(R.string.status_outside)
}

/**
 * Entry is allowed when the ticket was never checked in or has already checked out, so re-entry
 * after leaving is allowed. This is the exact negation of canExitHall, so exactly one of the two
 * is true for any ticket.
 */
fun canEnterHall(ticket: Ticket): Boolean = !ticket.checkedIn || ticket.checkedOut

fun canExitHall(ticket: Ticket): Boolean = ticket.checkedIn && !ticket.checkedOut

@Composable
fun TicketActionButtons(
    ticket: Ticket,
    isLoading: Boolean,
    result: TicketActionResult?,
    onEnter: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        // Success text uses the primary color and Error text uses onSurface, so the user can tell
        // the two outcomes apart.
        result?.let { actionResult ->
            val color = if (actionResult is TicketActionResult.Success)
                MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            val message = when (actionResult) {
                is TicketActionResult.Success -> actionResult.message
                is TicketActionResult.Error -> actionResult.message
            }
            Text(message, color = color, fontWeight = FontWeight.Medium)
            Spacer(modifier = Modifier.height(12.dp))
        }

        when {
            // Loading wins over everything. A Success hides both buttons, so the same action
            // cannot be sent twice. An Error falls through to the buttons so the user can retry.
            isLoading -> CircularProgressIndicator(modifier = Modifier.padding(8.dp))
            result is TicketActionResult.Success -> Unit
            canEnterHall(ticket) -> {
                Button(
                    onClick = onEnter,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                ) {
                    Text(stringResource(R.string.action_enter))
                }
            }
            // Because the predicates are complements, this branch runs whenever entry is not
            // allowed, so one button is always shown here.
            canExitHall(ticket) -> {
                OutlinedButton(
                    onClick = onExit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = ExitAccent
                    ),
                    border = BorderStroke(2.dp, ExitAccent)
                ) {
                    Text(stringResource(R.string.action_exit))
                }
            }
        }
    }
}
