/*
 * Implements the tickets tab as a three-page flow: an event list, the ticket list of one event
 * with a search field, and one ticket's detail page with enter and exit actions and its operation
 * history. TicketsTabScreen collects all view-model state flows and keeps navigation in saveable
 * state (page name, selected event id, selected ticket id, search text). It passes plain values
 * and callbacks down to the private page composables, which hold no navigation state of their own.
 * Each page re-resolves the selected event and ticket by id from the latest events list, so
 * synchronization refreshes the page being shown. When a selection can no longer be resolved, the
 * page steps back to the previous one.
 */
package com.minevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.minevan.app.AppViewModel
import com.minevan.app.R
import com.minevan.app.data.Event
import com.minevan.app.data.HistoryEntry
import com.minevan.app.data.PendingActionType
import com.minevan.app.data.Ticket
import com.minevan.app.data.TicketActionResult
import com.minevan.app.ui.components.ConnectionStatusBadge
import com.minevan.app.ui.components.HallStatsBanner
import com.minevan.app.ui.components.TabBottomButton
import com.minevan.app.ui.components.TabTitleWithLogo
import com.minevan.app.ui.components.TicketActionButtons
import com.minevan.app.ui.components.TicketInfoBlock
import com.minevan.app.ui.components.tabScreenBottomPadding
import com.minevan.app.ui.components.tabScreenHorizontalPadding
import com.minevan.app.ui.components.tabScreenTopPadding
import com.minevan.app.util.DateFormats
import kotlinx.coroutines.launch

/**
 * Ticket and history cards use these border colors by status: green for checked in, orange for
 * left or check-out, gray for not scanned. Orange also marks the sync-required notice and the
 * not-synced history label.
 */
private val TicketBorderGreen = Color(0xFF2E7D32)
private val TicketBorderOrange = Color(0xFFE65100)
private val TicketBorderGray = Color(0xFFBDBDBD)

/**
 * Navigation is driven entirely by pageName, so every callback below changes a page by assigning
 * one of the literals "Events", "Tickets" or "Detail".
 */
@Composable
fun TicketsTabScreen(viewModel: AppViewModel, modifier: Modifier = Modifier) {
    val events by viewModel.events.collectAsState()
    val loadedAt by viewModel.loadedAt.collectAsState()
    val loading by viewModel.ticketsLoading.collectAsState()
    val error by viewModel.ticketsError.collectAsState()
    val actionLoading by viewModel.actionLoading.collectAsState()
    val actionMessage by viewModel.actionMessage.collectAsState()
    val pendingActions by viewModel.pendingActions.collectAsState()
    val isOnline by viewModel.isOnlineConnected.collectAsState()
    val history by viewModel.history.collectAsState()
    // Page is saved by enum name so it survives state restoration
    var pageName by rememberSaveable { mutableStateOf("Events") }
    var selectedEventId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedTicketId by rememberSaveable { mutableStateOf<String?>(null) }
    var search by rememberSaveable { mutableStateOf("") }
    // The list state is created here, above the page switch, so the ticket list keeps its scroll
    // position when the user goes from Detail back to Tickets.
    val ticketsListState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Records which event the shared ticket list state was last used for, so that scrolling is
    // reset only when a different event is opened.
    var lastTicketsOpenEventId by rememberSaveable { mutableStateOf<String?>(null) }

    // valueOf throws if pageName does not match an enum constant name, so any new assignment must
    // use one of the three literals used in this function.
    val page = TicketsPage.valueOf(pageName)
    // Looked up again on every composition, so the pages show the newest copy of the event after a
    // sync; the value is null when no event in the current list has the saved id.
    val selectedEvent = events.firstOrNull { it.id == selectedEventId }
    // The ticket is searched only inside the selected event, so a ticket id is meaningful only
    // together with selectedEventId.
    val selectedTicket = selectedEvent?.tickets?.firstOrNull { it.id == selectedTicketId }

    when (page) {
        TicketsPage.Events -> EventsListPage(
            events = events,
            loadedAt = loadedAt,
            loading = loading,
            error = error,
            pendingCount = pendingActions.size,
            onRefresh = viewModel::synchronize,
            onEventClick = { event ->
                if (lastTicketsOpenEventId != event.id) {
                    lastTicketsOpenEventId = event.id
                    // scrollToItem is a suspend function, so it runs in the composition's
                    // coroutine scope rather than inline in the click handler.
                    scope.launch { ticketsListState.scrollToItem(0) }
                }
                selectedEventId = event.id
                search = ""
                pageName = "Tickets"
            },
            modifier = modifier,
        )

        TicketsPage.Tickets -> {
            val event = selectedEvent
            // The selected event is missing, for example when a restored id is not in the loaded
            // list. The page is switched by writing state during composition and returning, which
            // emits nothing this pass and recomposes on the Events page.
            if (event == null) {
                pageName = "Events"
                return
            }
            EventTicketsPage(
                event = event,
                listState = ticketsListState,
                search = search,
                history = history,
                onSearchChange = { search = it },
                onBack = { pageName = "Events" },
                onTicketClick = { ticket ->
                    selectedTicketId = ticket.id
                    viewModel.openTicket(ticket, event)
                    pageName = "Detail"
                },
                modifier = modifier,
            )
        }

        TicketsPage.Detail -> {
            val event = selectedEvent
            val ticket = selectedTicket
            // When either lookup fails, the page falls back to Tickets. If the event itself is
            // gone, the Tickets branch then falls back again to Events on the next pass.
            if (event == null || ticket == null) {
                pageName = "Tickets"
                return
            }
            val detailTicket = event.tickets.firstOrNull { it.id == ticket.id } ?: ticket
            TicketDetailPage(
                event = event,
                ticket = detailTicket,
                operations = history.filter { it.ticketId == detailTicket.id },
                loading = actionLoading,
                actionMessage = actionMessage,
                isOnline = isOnline,
                onBack = {
                    viewModel.clearSelectedTicket()
                    pageName = "Tickets"
                },
                onClose = {
                    viewModel.clearSelectedTicket()
                    selectedTicketId = null
                    selectedEventId = null
                    pageName = "Events"
                },
                onEnter = viewModel::enterHall,
                onExit = viewModel::exitHall,
                modifier = modifier,
            )
        }
    }
}

/**
 * Renders the event list split into current and past sections, followed by the sync time, a
 * pending-sync notice, the last error and the synchronize button.
 */
@Composable
private fun EventsListPage(
    events: List<Event>,
    loadedAt: Long,
    loading: Boolean,
    error: String?,
    pendingCount: Int,
    onRefresh: () -> Unit,
    onEventClick: (Event) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Current events are sorted soonest first and past events most recent first, so both sections
    // begin with the event closest to now.
    val current = events.filter { !it.isPast() }.sortedBy { it.dateMillis() }
    val past = events.filter { it.isPast() }.sortedByDescending { it.dateMillis() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = tabScreenHorizontalPadding)
            .padding(top = tabScreenTopPadding, bottom = tabScreenBottomPadding),
    ) {
        TabTitleWithLogo(stringResource(R.string.tickets_title))
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The single no-events message appears only when loading has finished. While a first
            // load is running with an empty list, both section headers are shown, each with its
            // own empty-section text.
            if (events.isEmpty() && !loading) {
                item {
                    Text(
                        text = stringResource(R.string.no_events),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    )
                }
            } else {
                // Fixed keys for headers and placeholders, plus the "u-" and "p-" prefixes on
                // event keys, keep every key in the LazyColumn unique; a duplicate key would make
                // the lazy list throw.
                item(key = "header-current") {
                    Text(
                        text = stringResource(R.string.events_current),
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    )
                }
                if (current.isEmpty()) {
                    item(key = "empty-current") {
                        Text(
                            text = stringResource(R.string.no_current_events),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                } else {
                    items(current, key = { "u-${it.id}" }) { event ->
                        EventCard(event, past = false) { onEventClick(event) }
                    }
                }
                item(key = "header-past") {
                    Text(
                        text = stringResource(R.string.events_past),
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                    )
                }
                if (past.isEmpty()) {
                    item(key = "empty-past") {
                        Text(
                            text = stringResource(R.string.no_past_events),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            modifier = Modifier.padding(vertical = 8.dp),
                        )
                    }
                } else {
                    items(past, key = { "p-${it.id}" }) { event ->
                        EventCard(event, past = true) { onEventClick(event) }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // loadedAt is formatted for display; what a zero or unset value shows depends on
        // DateFormats.formatLoadedAt.
        Text(stringResource(R.string.synced_at, DateFormats.formatLoadedAt(loadedAt)), color = Color(0xFF9E9E9E))
        // Any queued offline action, even just one, shows the orange sync-required notice until
        // the pending list is empty.
        if (pendingCount > 0) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = stringResource(R.string.sync_required),
                color = TicketBorderOrange,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (error != null) {
            Spacer(Modifier.height(4.dp))
            Text(error, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
        }
        Spacer(Modifier.height(12.dp))
        // The button is disabled while a load is running, so a second synchronize cannot be
        // started from here until the first one finishes.
        TabBottomButton(stringResource(R.string.synchronize), onRefresh, enabled = !loading, loading = loading)
    }
}

/**
 * Renders one event as a clickable card. Past events get a gray, flat card with muted text, and
 * current events get a white, raised card with primary-colored stats.
 */
@Composable
internal fun EventCard(event: Event, past: Boolean, onClick: () -> Unit) {
    val cardColor = if (past) Color(0xFFE8E8E8) else Color.White
    val contentColor = if (past) Color(0xFF757575) else MaterialTheme.colorScheme.onSurface

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = cardColor),
        elevation = CardDefaults.cardElevation(defaultElevation = if (past) 0.dp else 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                event.name,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                color = contentColor,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                DateFormats.formatEventDate(event.date) + " · " + DateFormats.formatEventTime(event.date),
                color = contentColor,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The stats line is chosen in this order. Past events show scanned over total. Current
            // events with no scan yet show only the ticket total. Otherwise checked-in over total
            // is shown. Example: a current event with 40 of 150 checked in formats hall_stats with
            // 40 and 150.
            val stats = when {
                past -> stringResource(R.string.scanned_stats, event.scannedCount, event.totalTickets)
                !event.hasAnyScan -> stringResource(R.string.tickets_only_count, event.totalTickets)
                else -> stringResource(R.string.hall_stats, event.checkedInCount, event.totalTickets)
            }
            Text(
                text = stats,
                color = if (past) contentColor else MaterialTheme.colorScheme.primary,
            )
        }
    }
}

/**
 * Shows one event's tickets with a hall stats banner and a search field, and keeps the soft
 * keyboard out of the way while the user browses.
 */
@Composable
private fun EventTicketsPage(
    event: Event,
    listState: LazyListState,
    search: String,
    history: List<HistoryEntry>,
    onSearchChange: (String) -> Unit,
    onBack: () -> Unit,
    onTicketClick: (Ticket) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The system back gesture goes to the same onBack as the top bar button, which returns to the
    // event list.
    BackHandler(onBack = onBack)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // The effect restarts whenever scrolling starts or stops, but only the start clears focus, so
    // dragging the list hides the keyboard.
    LaunchedEffect(listState.isScrollInProgress) {
        if (listState.isScrollInProgress) {
            clearSearchFocus(focusManager, keyboardController)
        }
    }

    // The query is trimmed, and a blank query keeps every ticket. Otherwise a case-insensitive
    // substring match on the client name, barcode or order number is enough. Example: " 123 "
    // matches order number 51230 or barcode "AB123".
    val q = search.trim()
    val filtered = event.tickets.filter {
        q.isBlank() ||
            it.clientName.contains(q, ignoreCase = true) ||
            (it.barcode?.contains(q, ignoreCase = true) == true) ||
            (it.orderNumber?.toString()?.contains(q, ignoreCase = true) == true)
    }
    // Maps each ticket id to the newest createdAt among its history entries. Example: entries at
    // 1000 and 2500 for one ticket give 2500. groupBy never yields empty groups, so maxOf always
    // has values, and tickets without history are simply absent and get null below.
    val lastScanByTicket = history.groupBy { it.ticketId }.mapValues { entry -> entry.value.maxOf { it.createdAt } }

    Scaffold(
        modifier = modifier,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(event.name, fontWeight = FontWeight.Bold, maxLines = 1) },
                navigationIcon = {
                    ElevatedButton(
                        onClick = {
                            clearSearchFocus(focusManager, keyboardController)
                            onBack()
                        },
                        shape = MaterialTheme.shapes.extraSmall,
                    ) {
                        Text(
                            "<",
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(16.dp)
                .background(MaterialTheme.colorScheme.background)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { clearSearchFocus(focusManager, keyboardController) },
        ) {
            HallStatsBanner(event)
            OutlinedTextField(
                value = search,
                onValueChange = onSearchChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                placeholder = { Text(stringResource(R.string.search_tickets_hint)) },
                prefix = { Spacer(modifier = Modifier.width(18.dp)) },
                trailingIcon = {
                    if (search.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .clickable { onSearchChange("") }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                        ) {
                            Text(
                                "×",
                                style = MaterialTheme.typography.titleLarge,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                fontWeight = FontWeight.Normal,
                            )
                        }
                    } else {
                        Spacer(modifier = Modifier.width(16.dp))
                    }
                },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    clearSearchFocus(
                        focusManager,
                        keyboardController,
                    )
                }),
            )
            Spacer(Modifier.height(8.dp))
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The no-tickets text covers both an event without tickets and a search with no
                // match; the items call after it then adds nothing.
                if (filtered.isEmpty()) {
                    item { Text(stringResource(R.string.no_tickets)) }
                }
                items(filtered, key = { it.id }) { ticket ->
                    TicketListCard(
                        ticket,
                        lastScanByTicket[ticket.id],
                    ) {
                        // Focus is cleared before navigating so the keyboard does not stay open
                        // over the detail page.
                        clearSearchFocus(focusManager, keyboardController)
                        onTicketClick(ticket)
                    }
                }
            }
        }
    }
}

/**
 * Removes focus from the search field and hides the soft keyboard. Several places call it: list
 * scroll, tap on background, IME Done, back button and ticket click.
 */
internal fun clearSearchFocus(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
) {
    // force = true clears focus even if the focused node would otherwise keep it. The keyboard
    // controller may be null when none is available, so hiding is skipped in that case.
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
}

/**
 * Renders one ticket in the list with a status-colored border, a status label at the top end, seat
 * details and the time of the last scan.
 */
@Composable
internal fun TicketListCard(
    ticket: Ticket,
    lastScanAt: Long?,
    onClick: () -> Unit,
) {
    // checkedIn with checkedOut means the visitor has left and shows orange; checkedIn alone shows
    // green. Any ticket not checked in, including checkedOut without checkedIn, is gray and gets
    // no label.
    val borderColor = when {
        ticket.checkedIn && ticket.checkedOut -> TicketBorderOrange
        ticket.checkedIn -> TicketBorderGreen
        else -> TicketBorderGray
    }
    val statusLabel = when {
        ticket.checkedIn && ticket.checkedOut -> stringResource(R.string.status_left)
        ticket.checkedIn -> stringResource(R.string.status_redeemed)
        else -> null
    }
    // A blank sector string is treated like a missing one, so no empty "sector" label is shown.
    val sectorLabel = ticket.sector?.takeIf { it.isNotBlank() }?.let {
        "${stringResource(R.string.sector_label)} $it"
    }
    // Only the non-blank row and number parts are joined. Example: row "5" with a blank number
    // gives only the row label, and both blank join to an empty string, which takeIf turns into
    // null.
    val placeLabel = ticket.seat?.let { seat ->
        listOfNotNull(
            seat.row.takeIf { it.isNotBlank() }?.let {
                "${stringResource(R.string.seat_row_label)} $it"
            },
            seat.number.takeIf { it.isNotBlank() }?.let {
                "${stringResource(R.string.seat_label)} $it"
            },
        ).joinToString(", ").takeIf { it.isNotBlank() }
    }
    // A positive local history time comes first. Otherwise the ticket's own checkedAt ISO string
    // is used, and with neither no scan line is shown.
    val scanAtLabel = when {
        lastScanAt != null && lastScanAt > 0 -> DateFormats.formatLoadedAt(lastScanAt)
        !ticket.checkedAt.isNullOrBlank() -> DateFormats.formatIsoDateTime(ticket.checkedAt)
        else -> null
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(2.dp, borderColor),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp)
                    .padding(end = if (statusLabel != null) 72.dp else 0.dp),
            ) {
                Text(ticket.barcode ?: "—", fontWeight = FontWeight.SemiBold)
                Spacer(modifier = Modifier.height(4.dp))
                Text(ticket.clientName)
                if (sectorLabel != null || placeLabel != null) {
                    Spacer(modifier = Modifier.height(4.dp))
                    TicketPlaceLines(sectorLabel, placeLabel)
                }
                if (scanAtLabel != null) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        stringResource(R.string.last_scan_at, scanAtLabel),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                        fontSize = 13.sp,
                    )
                }
            }
            if (statusLabel != null) {
                Text(
                    statusLabel,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(10.dp),
                    color = borderColor,
                    fontWeight = FontWeight.Medium,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * Shows the sector and place labels as one line when they fit the available width, or as two
 * stacked lines when they do not.
 */
@Composable
private fun TicketPlaceLines(
    sectorLabel: String?,
    placeLabel: String?,
    style: TextStyle = MaterialTheme.typography.bodyLarge,
) {
    when {
        sectorLabel == null && placeLabel == null -> Unit
        sectorLabel == null -> {
            Text(placeLabel ?: "", style = style)
        }
        placeLabel == null -> {
            Text(sectorLabel, style = style)
        }
        else -> {
            val combined = "$sectorLabel, $placeLabel"
            val measurer = rememberTextMeasurer()
            val density = LocalDensity.current
            // Show both parts on one line only if they fit, otherwise stack them
            BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
                // The available width is converted to pixels and truncated to an integer so it can
                // be compared with the measured text width, which is also an integer.
                val maxWidthPx = with(density) { maxWidth.toPx() }.toInt()
                // The text is measured without wrapping and with at most one line, so the width is
                // the full single-line width. Example: 310 px measured against 300 px available
                // stacks the parts.
                val singleLineWidth = measurer.measure(combined, style, softWrap = false, maxLines = 1).size.width
                if (singleLineWidth <= maxWidthPx) {
                    Text(combined, style = style, softWrap = false, maxLines = 1)
                } else {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Text(sectorLabel, style = style)
                        Text(placeLabel, style = style)
                    }
                }
            }
        }
    }
}

/**
 * Shows one ticket's details, the enter and exit action buttons with their result message, and
 * every recorded operation for that ticket.
 */
@Composable
internal fun TicketDetailPage(
    event: Event,
    ticket: Ticket,
    operations: List<HistoryEntry>,
    loading: Boolean,
    actionMessage: TicketActionResult?,
    isOnline: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onEnter: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // System back returns to the ticket list, matching the "<" button, while the "X" action calls
    // onClose.
    BackHandler(onBack = onBack)
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ticket_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text(
                            "<",
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                },
                actions = {
                    TextButton(onClick = onClose) {
                        Text(
                            "X",
                            color = MaterialTheme.colorScheme.onPrimary,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                },
                windowInsets = WindowInsets(0, 0, 0, 0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            ConnectionStatusBadge(isOnline)
            Spacer(Modifier.height(12.dp))
            TicketInfoBlock(ticket, event.name)
            Spacer(Modifier.height(24.dp))
            TicketActionButtons(
                ticket,
                loading,
                actionMessage,
                onEnter,
                onExit,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = stringResource(R.string.ticket_operations),
                fontWeight = FontWeight.Light,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            if (operations.isEmpty()) {
                Text(
                    stringResource(R.string.ticket_operations_empty),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                )
            } else {
                // Operations are drawn eagerly inside the scrolling column rather than in a lazy
                // list, so every entry is composed at once, in list order.
                operations.forEach { entry ->
                    TicketOperationCard(entry)
                    Spacer(Modifier.height(8.dp))
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Renders one history entry with its time, an optional source email, a not-synced marker and the
 * action label in the top-end corner.
 */
@Composable
private fun TicketOperationCard(entry: HistoryEntry) {
    // Only CheckOut is orange; every other action type, including Return, gets the green border.
    val borderColor = if (entry.action == PendingActionType.CheckOut) {
        TicketBorderOrange
    } else {
        TicketBorderGreen
    }
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(2.dp, borderColor),
    ) {
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp)
                    .padding(end = 72.dp),
            ) {
                Text(
                    text = DateFormats.formatLoadedAt(entry.createdAt),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                )
                // The email line appears only when the entry has a source email.
                entry.sourceEmail?.let { email ->
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = email,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        fontSize = 12.sp,
                    )
                }
                // A null syncedAt means the entry is not confirmed as synced yet, so the orange
                // not-synced label is shown.
                if (entry.syncedAt == null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.history_not_synced),
                        color = TicketBorderOrange,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
            Text(
                text = ticketActionLabel(entry.action),
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp),
                color = borderColor,
                fontWeight = FontWeight.Medium,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Maps an action type to its history label. Return is labeled as an entry, like CheckIn. Because
 * this is an exhaustive when expression over the enum, adding a new PendingActionType breaks
 * compilation here until the new value is mapped.
 */
@Composable
private fun ticketActionLabel(type: PendingActionType): String = when (type) {
    PendingActionType.CheckIn, PendingActionType.Return -> stringResource(R.string.history_enter)
    PendingActionType.CheckOut -> stringResource(R.string.history_exit)
}
