/*
 * Shows the recorded check-in and check-out history from the view model as a scrolling list of
 * bordered cards. HistoryScreen collects the history and events flows as state and builds a lookup
 * from ticket id to ticket across all events. It then hands each entry, with its matched ticket or
 * null, to HistoryEntryCard. The card picks its border and label colour from the action type and
 * builds an optional sector, row and seat line from the ticket, falling back to the entry's stored
 * seat label only when no ticket matched. It also flags entries that have not been synced, while
 * actionLabel turns the action type into a localized enter or exit word.
 */
package com.minevan.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.minevan.app.AppViewModel
import com.minevan.app.R
import com.minevan.app.data.HistoryEntry
import com.minevan.app.data.PendingActionType
import com.minevan.app.data.Ticket
import com.minevan.app.ui.components.tabScreenHorizontalPadding
import com.minevan.app.ui.components.tabScreenTopPadding
import com.minevan.app.util.DateFormats

/**
 * Green marks CheckIn and Return cards; orange marks CheckOut cards and also the not-synced note.
 */
private val HistoryBorderGreen = Color(0xFF2E7D32)
private val HistoryBorderOrange = Color(0xFFE65100)

@Composable
fun HistoryScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val history by viewModel.history.collectAsState()
    val events by viewModel.events.collectAsState()
    // Keyed on events, so the map is rebuilt only when the events list changes; if two events hold
    // the same ticket id, associateBy keeps the last one.
    val ticketsById = remember(events) {
        events.flatMap { it.tickets }.associateBy { it.id }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = tabScreenHorizontalPadding)
            .padding(top = tabScreenTopPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.history_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Light,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        // An empty history shows a placeholder message instead of the list.
        if (history.isEmpty()) {
            Text(
                text = stringResource(R.string.history_empty),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                modifier = Modifier.padding(vertical = 24.dp)
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Items are keyed by entry id so Compose keeps each item's identity across
                // updates; ids must be unique within history, because LazyColumn rejects duplicate
                // keys.
                items(history, key = { it.id }) { e ->
                    HistoryEntryCard(e, ticketsById[e.ticketId])
                }
            }
        }
    }
}

@Composable
private fun HistoryEntryCard(entry: HistoryEntry, ticket: Ticket?) {
    // Only CheckOut gets orange; every other action type falls through to green.
    val borderColor = when (entry.action) {
        PendingActionType.CheckOut -> HistoryBorderOrange
        else -> HistoryBorderGreen
    }
    val actionText = actionLabel(entry.action)
    // The stored seat label is only used when the ticket itself is no longer known
    val sectorText = ticket?.sector?.takeIf { it.isNotBlank() }?.let { "${stringResource(R.string.sector_label)} $it" }
        ?: entry.seatLabel?.takeIf { it.isNotBlank() && ticket == null }
    // Joins the non-blank row and seat number with ", ", e.g. row "5" and number "12" give "<row
    // label> 5, <seat label> 12"; if both are blank the joined string is empty and becomes null.
    val rowSeatText = ticket?.seat?.let { s ->
        listOfNotNull(
            s.row.takeIf { it.isNotBlank() }?.let { "${stringResource(R.string.seat_row_label)} $it" },
            s.number.takeIf { it.isNotBlank() }?.let { "${stringResource(R.string.seat_label)} $it" }
        ).joinToString(", ")
    }?.takeIf { it.isNotBlank() }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(2.dp, borderColor)
    ) {
        // The Box lets the action label overlay the top-right corner, and the column's extra 72dp
        // end padding keeps the text from running under it.
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp)
                    .padding(end = 72.dp)
            ) {
                // A missing barcode is shown as a dash so the title line never collapses.
                Text(
                    text = entry.barcode ?: "—",
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = entry.clientName
                )
                Text(
                    text = entry.eventName,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f)
                )
                // The location line is drawn only when at least one part exists; when a ticket is
                // known but its sector is blank, the stored seat label is still not used.
                if (!sectorText.isNullOrEmpty() || !rowSeatText.isNullOrEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    // With sector "A" and row/seat text present the line reads "<sector label> A,
                    // <row label> 5, <seat label> 12"; otherwise whichever single part exists is
                    // shown.
                    val sectorRowsLine = when {
                        !sectorText.isNullOrEmpty() && !rowSeatText.isNullOrEmpty() -> "$sectorText, $rowSeatText"
                        !sectorText.isNullOrEmpty() -> sectorText
                        else -> rowSeatText ?: ""
                    }
                    Text(
                        text = sectorRowsLine
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    text = DateFormats.formatLoadedAt(entry.createdAt),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                    fontSize = 13.sp
                )
                entry.sourceEmail?.let { email ->
                    Text(
                        text = email,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        fontSize = 12.sp
                    )
                }
                // A null syncedAt means the entry has not been synced yet, so an orange note is
                // added.
                if (entry.syncedAt == null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.history_not_synced),
                        color = HistoryBorderOrange,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
            // The label uses the border colour so the action and the card frame match.
            Text(
                text = actionText,
                color = borderColor,
                fontWeight = FontWeight.Medium,
                fontSize = 13.sp,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
            )
        }
    }
}

/**
 * The when has no else branch, so adding a new PendingActionType value stops this from compiling
 * until it is mapped; Return is shown as an enter, the same as CheckIn.
 */
@Composable
private fun actionLabel(type: PendingActionType): String = when (type) {
    PendingActionType.CheckIn, PendingActionType.Return -> stringResource(R.string.history_enter)
    PendingActionType.CheckOut -> stringResource(R.string.history_exit)
}
