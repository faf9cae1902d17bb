/*
 * Shows a screen for choosing an event to scan, built from the view model's event list and its
 * show-past flag. On each recomposition the events are split into two sorted lists, one where
 * isPast() is false and one where it is true. The top bar has back and close buttons, and a switch
 * toggles the past-events flag through the view model. The past section of the lazy list appears
 * only when that flag is on. Tapping a card passes its Event to onEventSelected, and
 * EventSelectCard picks its colours and stats line from the isPast flag and the event's counts.
 */
package com.minevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.Switch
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
import com.minevan.app.AppViewModel
import com.minevan.app.R
import com.minevan.app.data.Event
import com.minevan.app.ui.components.CircleBackButton
import com.minevan.app.ui.components.CircleCloseButton
import com.minevan.app.util.DateFormats

/**
 * The view model owns all state here, so this composable keeps no selection of its own. It only
 * reports the chosen Event, a back press or a close.
 */
@Composable
fun ScanEventSelectScreen(
    viewModel: AppViewModel,
    onEventSelected: (Event) -> Unit,
    onBack: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The system back gesture calls the same onBack as the header's back button, so both ways out
    // behave the same.
    BackHandler(onBack = onBack)
    // Both flows are collected as Compose state, so any emission recomposes the screen and the
    // filtering and sorting below run again from scratch.
    val events by viewModel.events.collectAsState()
    val showPast by viewModel.showPastScanEvents.collectAsState()
    // Upcoming events soonest first, past events most recent first.
    val currentEvents = events.filter { !it.isPast() }.sortedBy { it.dateMillis() }
    // The two filters test the same isPast() result with opposite signs, so each event falls into
    // exactly one of the two lists.
    val pastEvents = events.filter { it.isPast() }.sortedByDescending { it.dateMillis() }

    Column(modifier = modifier.fillMaxSize()) {
        // The box aligns to TopStart, so the back button sits at the top-left without its own
        // modifier. The title and the close button override this with their own align calls.
        Box(
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primary)
                .padding(horizontal = 8.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            CircleBackButton(onClick = onBack)
            Text(
                stringResource(R.string.choose_event),
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontWeight = FontWeight.Light,
            )
            CircleCloseButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterEnd))
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                stringResource(R.string.show_past_events),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Light,
                style = MaterialTheme.typography.bodyLarge,
            )
            // The switch does not store its position itself. It shows showPast from the flow, so
            // it only moves once setShowPastScanEvents causes the flow to emit the new value.
            Switch(checked = showPast, onCheckedChange = viewModel::setShowPastScanEvents)
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // These fixed string keys and the "u-" and "p-" prefixed event keys cannot match one
            // another, which keeps every item key in this list distinct.
            item(key = "header-current") {
                Text(
                    stringResource(R.string.events_current),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                )
            }
            if (currentEvents.isEmpty()) {
                item(key = "empty-current") {
                    Text(stringResource(R.string.no_events_for_scan))
                }
            } else {
                // Event keys use their id with a per-section prefix, so an event keeps its item
                // state when the list reorders or the past section is toggled.
                items(currentEvents, key = { "u-${it.id}" }) { event ->
                    val onClick = remember(event, onEventSelected) { { onEventSelected(event) } }
                    EventSelectCard(event = event, isPast = false, onClick = onClick)
                }
            }
            // When the switch is off, the past header, the past placeholder and the past cards are
            // all left out of the list.
            if (showPast) {
                item(key = "header-past") {
                    Text(
                        stringResource(R.string.events_past),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                    )
                }
                if (pastEvents.isEmpty()) {
                    item(key = "empty-past") {
                        Text(stringResource(R.string.no_past_events))
                    }
                } else {
                    items(pastEvents, key = { "p-${it.id}" }) { event ->
                        val onClick = remember(event, onEventSelected) { { onEventSelected(event) } }
                        EventSelectCard(event = event, isPast = true, onClick = onClick)
                    }
                }
            }
        }
    }
}

/**
 * Draws one selectable event card, where isPast switches the background, elevation and text
 * colours to a muted style.
 */
@Composable
private fun EventSelectCard(event: Event, isPast: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(
            containerColor = if (isPast) Color(0xFFE8E8E8) else Color.White,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isPast) 0.dp else 2.dp),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                event.name,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                color = if (isPast) Color(0xFF757575) else MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(4.dp))
            // The date and time are both formatted from the same event.date and joined with a
            // middle dot.
            Text(
                DateFormats.formatEventDate(event.date) + " · " + DateFormats.formatEventTime(event.date),
                color = if (isPast) Color(0xFF757575) else MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(4.dp))
            // The branches are checked in order, so past events always show scanned/total whatever
            // hasAnyScan says. For an upcoming event with no scans, only the ticket total is
            // shown. Once any scan exists, checked-in/total is shown instead, for example 12 of
            // 80.
            val statsText = when {
                isPast -> stringResource(R.string.scanned_stats, event.scannedCount, event.totalTickets)
                !event.hasAnyScan -> stringResource(R.string.tickets_only_count, event.totalTickets)
                else -> stringResource(R.string.hall_stats, event.checkedInCount, event.totalTickets)
            }
            Text(
                statsText,
                color = if (isPast) Color(0xFF757575) else MaterialTheme.colorScheme.primary,
            )
        }
    }
}
