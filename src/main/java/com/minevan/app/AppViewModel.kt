/*
 * Holds the UI state of an event ticket-scanning app and drives sign-in, ticket loading, scanning,
 * hall entry and exit, queued offline actions, scan history and app updates. Callers read the
 * exposed StateFlows and call the public methods. Each change writes to a private
 * MutableStateFlow, and changes to events, the pending queue and history are also written to
 * TicketsCache so they survive restarts. Server results pass through applyServerEvents and
 * updateLocalTicket into the event list, and mergeHistoryFromServer turns their operations or
 * status changes into history entries. Actions made offline are queued with a link to their
 * history entry and replayed by pushPendingActions before the next ticket fetch.
 */
package com.minevan.app

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.minevan.app.data.ApiException
import com.minevan.app.data.ApiService
import com.minevan.app.data.AppUpdateService
import com.minevan.app.data.Event
import com.minevan.app.data.HistoryEntry
import com.minevan.app.data.NetworkMonitor
import com.minevan.app.data.PendingAction
import com.minevan.app.data.PendingActionType
import com.minevan.app.data.ScanMode
import com.minevan.app.data.SessionRepository
import com.minevan.app.data.Ticket
import com.minevan.app.data.TicketActionResult
import com.minevan.app.data.TicketLookup
import com.minevan.app.data.TicketsCache
import com.minevan.app.data.UpdateCheckResult
import com.minevan.app.util.DateFormats
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Builds its own repository, API, cache and update helpers from the Application, so every caller
 * sharing this instance sees one set of session, ticket and history state.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionRepository = SessionRepository(application)
    private val apiService = ApiService(sessionRepository)
    private val ticketsCache = TicketsCache(application)
    private val appUpdateService = AppUpdateService(application)

    /**
     * Started eagerly so the session flags have a value before any collector arrives; false and
     * the empty string stand until the repository emits.
     */
    val isLoggedIn = sessionRepository.isLoggedIn.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val userEmail = sessionRepository.email.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val showPastScanEvents = sessionRepository.showPastScanEvents.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _authState = MutableStateFlow(AuthUiState())
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()

    /**
     * Events with their tickets, as last received from the server or cache; lookups by event id
     * and ticket id go through this list.
     */
    private val _events = MutableStateFlow<List<Event>>(emptyList())
    val events: StateFlow<List<Event>> = _events.asStateFlow()

    /**
     * Epoch milliseconds of the last successful ticket list load, 0 when nothing has been loaded.
     */
    private val _loadedAt = MutableStateFlow(0L)
    val loadedAt: StateFlow<Long> = _loadedAt.asStateFlow()

    private val _ticketsLoading = MutableStateFlow(false)
    val ticketsLoading: StateFlow<Boolean> = _ticketsLoading.asStateFlow()

    private val _ticketsError = MutableStateFlow<String?>(null)
    val ticketsError: StateFlow<String?> = _ticketsError.asStateFlow()

    /**
     * Null while no scan mode is chosen; once a mode is set, Online or Offline also follows
     * network callbacks and request outcomes.
     */
    private val _scanMode = MutableStateFlow<ScanMode?>(null)
    val scanMode: StateFlow<ScanMode?> = _scanMode.asStateFlow()

    private val _selectedScanEventId = MutableStateFlow<String?>(null)
    /**
     * Recomputed whenever the event list or the chosen id changes, so the selected event shows
     * fresh ticket states after each refresh. It becomes null if the id no longer matches any
     * event. WhileSubscribed(5000) keeps it alive for five seconds after the last collector
     * leaves.
     */
    val selectedScanEvent = combine(_events, _selectedScanEventId) { events, selectedId ->
        selectedId?.let { id -> events.firstOrNull { it.id == id } }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _scannerFullscreen = MutableStateFlow(false)
    val scannerFullscreen: StateFlow<Boolean> = _scannerFullscreen.asStateFlow()

    /**
     * True once the operator picked Offline mode. While set, network callbacks are ignored,
     * polling stops and ticket actions go straight to the local queue.
     */
    private val _startedOffline = MutableStateFlow(false)
    /**
     * Connection state as shown to the user: it follows network callbacks and is forced false when
     * an online action fails for a reason other than a 409.
     */
    private val _isOnlineConnected = MutableStateFlow(true)
    val isOnlineConnected: StateFlow<Boolean> = _isOnlineConnected.asStateFlow()

    /**
     * Actions made offline, in the order they were made, waiting for pushPendingActions to send
     * them.
     */
    private val _pendingActions = MutableStateFlow<List<PendingAction>>(emptyList())
    val pendingActions: StateFlow<List<PendingAction>> = _pendingActions.asStateFlow()

    /**
     * Gate for the scanner: each accepted scan clears it so one barcode is handled at a time, and
     * resetScan, continueScanning or a barcode that is not found set it again.
     */
    private val _scanEnabled = MutableStateFlow(true)
    val scanEnabled: StateFlow<Boolean> = _scanEnabled.asStateFlow()

    private val _selectedTicket = MutableStateFlow<TicketLookup?>(null)
    val selectedTicket: StateFlow<TicketLookup?> = _selectedTicket.asStateFlow()

    private val _scanNotFound = MutableStateFlow<String?>(null)
    val scanNotFound: StateFlow<String?> = _scanNotFound.asStateFlow()

    private val _actionLoading = MutableStateFlow(false)
    val actionLoading: StateFlow<Boolean> = _actionLoading.asStateFlow()

    private val _actionMessage = MutableStateFlow<TicketActionResult?>(null)
    val actionMessage: StateFlow<TicketActionResult?> = _actionMessage.asStateFlow()

    private val _syncLoading = MutableStateFlow(false)
    val syncLoading: StateFlow<Boolean> = _syncLoading.asStateFlow()

    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = _syncMessage.asStateFlow()

    private val _history = MutableStateFlow<List<HistoryEntry>>(emptyList())
    val history: StateFlow<List<HistoryEntry>> = _history.asStateFlow()

    /**
     * Internal, so code elsewhere in the module can also hide the splash; the init block clears it
     * after two seconds.
     */
    internal val _showSplash = MutableStateFlow(true)
    val showSplash: StateFlow<Boolean> = _showSplash.asStateFlow()

    private val _updateState = MutableStateFlow(AppUpdateUiState())
    val updateState: StateFlow<AppUpdateUiState> = _updateState.asStateFlow()

    private val networkOnline = AtomicBoolean(true)
    /**
     * At most one polling loop exists, because updateTicketsPolling cancels this job before
     * starting a new one.
     */
    private var ticketsPollJob: Job? = null
    private val networkMonitor = NetworkMonitor(application) { online ->
        viewModelScope.launch(Dispatchers.Main.immediate) {
            onNetworkAvailabilityChanged(online)
        }
    }

    /**
     * Cached events, load time, queue and history are loaded synchronously first, so the UI has
     * data even when the device starts without a network.
     */
    init {
        _events.value = ticketsCache.loadEvents()
        _loadedAt.value = ticketsCache.loadLoadedAt()
        _pendingActions.value = ticketsCache.loadPending()
        _history.value = ticketsCache.loadHistory()
        networkMonitor.start()
        viewModelScope.launch {
            // The splash runs concurrently with the first sync and lasts at least 2000 ms.
            val splashJob = launch {
                delay(2000)
                _showSplash.value = false
            }
            // A first sync is started only when a session is already saved.
            if (sessionRepository.isLoggedIn.first()) {
                synchronize()
            }
            // Because the splash is joined first, the silent update check starts only after the
            // splash is gone, even when the sync finished earlier.
            splashJob.join()
            checkForUpdates(silent = true)
        }
    }

    fun setShowPastScanEvents(show: Boolean) {
        viewModelScope.launch {
            sessionRepository.setShowPastScanEvents(show)
        }
    }

    override fun onCleared() {
        ticketsPollJob?.cancel()
        networkMonitor.stop()
        super.onCleared()
    }

    /**
     * Called by the network monitor. The raw flag is always recorded, but a scan started in
     * Offline mode keeps its displayed state and polling unchanged. Only a change from offline to
     * online starts a quiet sync, so repeated online callbacks do not push the queue again.
     */
    internal fun onNetworkAvailabilityChanged(online: Boolean) {
        networkOnline.set(online)
        if (_startedOffline.value) return
        val wasOnline = _isOnlineConnected.value
        _isOnlineConnected.value = online
        // An active scan mode follows the connection; when no mode is chosen it stays null.
        if (_scanMode.value != null) {
            _scanMode.value = if (online) ScanMode.Online else ScanMode.Offline
        }
        if (online && !wasOnline) {
            synchronizeQuietly()
        }
        // Re-evaluated here so polling restarts or stops together with connectivity-driven mode
        // changes.
        updateTicketsPolling()
    }

    /**
     * Polls only while a scan mode is chosen, the scanner is fullscreen and the session was not
     * started offline; any other combination just stops the old loop.
     */
    private fun updateTicketsPolling() {
        ticketsPollJob?.cancel()
        val shouldPoll = !_startedOffline.value && _scanMode.value != null && _scannerFullscreen.value
        if (!shouldPoll) return

        ticketsPollJob = viewModelScope.launch {
            while (isActive) {
                delay(5_000)
                // The network is checked on each 5 s tick rather than once, so a dropped
                // connection skips ticks without ending the loop. The first refresh comes 5 s
                // after start, not at once.
                if (!_startedOffline.value && networkMonitor.isOnline()) {
                    refreshTicketsQuietly()
                }
            }
        }
    }

    fun onEmailChange(value: String) {
        _authState.value = _authState.value.copy(email = value, error = null)
    }

    /**
     * Ignored while a request runs, so the code cannot change under a verification. Non-digits are
     * dropped and the result is capped at six, e.g. "12a34-5678" becomes "123456". Reaching six
     * digits submits the code without a button press.
     */
    fun onCodeChange(value: String) {
        if (_authState.value.isLoading) return
        val digits = value.filter(Char::isDigit).take(6)
        _authState.value = _authState.value.copy(code = digits, error = null)
        if (digits.length == 6) verifyCode()
    }

    /**
     * The email check only requires a trimmed value that is not blank and contains "@". The email
     * is saved before the request, so it is kept even if sending fails.
     */
    fun requestCode() {
        val email = _authState.value.email.trim()
        if (email.isBlank() || !email.contains("@")) {
            _authState.value = _authState.value.copy(error = "Введите корректный email")
            return
        }
        viewModelScope.launch {
            _authState.value = _authState.value.copy(isLoading = true, error = null, message = null)
            sessionRepository.saveEmail(email)
            apiService.requestOtp(email)
                .onSuccess { message ->
                    _authState.value = _authState.value.copy(
                        step = AuthStep.Code,
                        message = message,
                        isLoading = false,
                    )
                }
                .onFailure { error ->
                    _authState.value = _authState.value.copy(
                        isLoading = false,
                        error = error.message ?: "Ошибка отправки кода",
                    )
                }
        }
    }

    /**
     * Works from one snapshot so the email and code sent are the ones checked. A code of any
     * length other than six, or a request already in flight, does nothing.
     */
    fun verifyCode() {
        val snapshot = _authState.value
        if (snapshot.isLoading) return
        val email = snapshot.email.trim()
        val code = snapshot.code.trim()
        if (code.length != 6) return
        viewModelScope.launch {
            _authState.value = snapshot.copy(isLoading = true, error = null, message = null)
            apiService.verifyOtp(email, code)
                .onSuccess { tokens ->
                    sessionRepository.saveTokens(tokens)
                    // A fresh AuthUiState clears the code, step and loading flag and keeps only
                    // the email.
                    _authState.value = AuthUiState(email = email)
                    // The queue and history are reread from the cache after the tokens are saved.
                    // A full sync then pushes any queued actions under the new session.
                    _pendingActions.value = ticketsCache.loadPending()
                    _history.value = ticketsCache.loadHistory()
                    synchronize()
                }
                .onFailure { error ->
                    _authState.value = _authState.value.copy(
                        isLoading = false,
                        error = error.message ?: "Неверный код",
                    )
                }
        }
    }

    fun backToEmail() {
        _authState.value = _authState.value.copy(step = AuthStep.Email, code = "", error = null, message = null)
    }

    /**
     * Fetches the ticket list without pushing the queue; a 401 answer ends the session through
     * logout.
     */
    fun loadTickets() {
        viewModelScope.launch {
            _ticketsLoading.value = true
            _ticketsError.value = null
            apiService.getTickets()
                .onSuccess { list ->
                    applyServerEvents(list)
                    _ticketsLoading.value = false
                }
                .onFailure { error ->
                    _ticketsLoading.value = false
                    _ticketsError.value = "Ошибка синхронизации"
                    if (error is ApiException && error.code == 401) logout()
                }
        }
    }

    /**
     * The visible sync pushes queued actions before fetching the ticket list, so the fetched list
     * already reflects them. The success message appears only when the push left no error, because
     * pushPendingActions sets ticketsError whenever it keeps an action.
     */
    fun synchronize() {
        viewModelScope.launch {
            _ticketsLoading.value = true
            _ticketsError.value = null
            _syncMessage.value = null

            pushPendingActions()

            apiService.getTickets()
                .onSuccess { list ->
                    applyServerEvents(list)
                    _ticketsLoading.value = false
                    if (_ticketsError.value == null) {
                        _syncMessage.value = "Синхронизация выполнена"
                    }
                }
                .onFailure {
                    _ticketsLoading.value = false
                    _ticketsError.value = "Ошибка синхронизации"
                }
        }
    }

    /**
     * Background variant with no loading indicator or messages. The syncLoading flag stops a
     * second quiet sync from starting while one runs, and a failed list fetch is simply ignored.
     */
    private fun synchronizeQuietly() {
        if (_syncLoading.value) return
        viewModelScope.launch {
            _syncLoading.value = true
            pushPendingActions()
            refreshTicketsQuietly()
            _syncLoading.value = false
        }
    }

    /**
     * Replays queued offline actions one by one against the server. For each action the server
     * ticket is fetched first, and if that fails the action is kept. If the server state already
     * makes the action pointless, e.g. a queued CheckIn for a ticket the server shows as checked
     * in, the action is dropped and its history entry marked synced. The push sends the original
     * createdAt, so the server gets the time the action was made, not the time it synced.
     */
    private suspend fun pushPendingActions() {
        if (_pendingActions.value.isEmpty()) return

        // Snapshot of the queue; actions added while the loop waits on network calls are not in
        // it, and the merge below keeps them.
        val queued = _pendingActions.value
        val remaining = mutableListOf<PendingAction>()
        var syncFailed = false

        for (pending in queued) {
            val ticketResult = apiService.getTicket(pending.ticketId)
            if (ticketResult.isFailure) {
                remaining.add(pending)
                syncFailed = true
                continue
            }

            val serverTicket = ticketResult.getOrThrow()
            val serverEvent = findEvent(pending.eventId)
            // The local copy and history are refreshed from the server before the transition
            // check, so the UI reflects the server even when the action is dropped.
            updateLocalTicket(serverTicket)
            if (serverEvent != null) mergeTicketTransactions(serverTicket, serverEvent)

            if (!isTransitionAllowed(serverTicket, pending.type)) {
                markHistorySynced(pending.historyId)
                continue
            }

            val pushResult = when (pending.type) {
                PendingActionType.CheckIn -> apiService.checkIn(pending.ticketId, pending.createdAt)
                PendingActionType.CheckOut -> apiService.checkOut(pending.ticketId, true, pending.createdAt)
                PendingActionType.Return -> apiService.checkOut(pending.ticketId, false, pending.createdAt)
            }

            pushResult.onSuccess { ticket ->
                updateLocalTicket(ticket)
                serverEvent?.let { mergeTicketTransactions(ticket, it) }
                markHistorySynced(pending.historyId)
            }.onFailure { error ->
                when {
                    // A 409 answer is treated as settled: the action is not retried, only the
                    // local ticket is refreshed and the entry marked synced.
                    error is ApiException && error.code == 409 -> {
                        apiService.getTicket(pending.ticketId).onSuccess { ticket ->
                            updateLocalTicket(ticket)
                            serverEvent?.let { mergeTicketTransactions(ticket, it) }
                        }
                        markHistorySynced(pending.historyId)
                    }
                    else -> {
                        // Any other failure keeps the action for the next sync and flags the sync
                        // as failed.
                        remaining.add(pending)
                        syncFailed = true
                    }
                }
            }
        }

        // Only actions that failed for reasons other than a conflict survive into the new queue,
        // followed by those queued while the push ran; it is persisted at once.
        val updated = remaining + _pendingActions.value.filterNot { it in queued }
        _pendingActions.value = updated
        ticketsCache.savePending(updated)
        if (syncFailed) {
            _ticketsError.value = "Ошибка синхронизации"
        }
    }

    /**
     * Refreshes tickets with no flags, no messages and no logout on failure.
     */
    private suspend fun refreshTicketsQuietly() {
        apiService.getTickets().onSuccess { list ->
            applyServerEvents(list)
        }
    }

    /**
     * Replaces the event list with the server's, carrying over known operations for tickets whose
     * server copy has none. History is merged against the old list before the new one is
     * published, since mergeHistoryFromServer needs both to detect status changes. The list and
     * its load time are then cached, and the selected ticket is swapped for its new copy if it is
     * still present. Last, changed tickets get their operations fetched.
     */
    private suspend fun applyServerEvents(serverEvents: List<Event>, enrichTransactions: Boolean = true) {
        val previous = _events.value
        // Maps ticket id to ticket from the old list; if two events hold the same ticket id, the
        // later one wins.
        val previousTickets = previous
            .flatMap { e -> e.tickets.map { t -> t.id to t } }
            .toMap()
        // Server lists may come without operations; keep the ones already known locally
        val prepared = serverEvents.map { event ->
            event.copy(
                tickets = event.tickets.map { ticket ->
                    ticket.copy(
                        operations = ticket.operations.ifEmpty { previousTickets[ticket.id]?.operations ?: emptyList() },
                    )
                },
            )
        }
        mergeHistoryFromServer(previous, prepared)
        val now = System.currentTimeMillis()
        _events.value = prepared
        _loadedAt.value = now
        ticketsCache.saveEvents(prepared, now)
        // If the selected ticket is gone from the new list, the old selection is kept as it is.
        _selectedTicket.value?.let { current ->
            val event = prepared.find { it.id == current.event.id }
            val ticket = event?.tickets?.find { it.id == current.ticket.id }
            if (event != null && ticket != null) {
                _selectedTicket.value = TicketLookup(ticket, event)
            }
        }
        if (enrichTransactions) {
            enrichTransactionsForChanged(previous, prepared)
        }
    }

    /**
     * Picks tickets whose check-in state differs from the previous list, tickets that are new and
     * already checked in, and checked-in tickets with neither operations nor a history entry. Each
     * one is fetched to get its operations. At most 40 distinct ids are fetched per call, so a
     * large batch of changes is enriched over several refreshes, and failed fetches are skipped.
     */
    private suspend fun enrichTransactionsForChanged(
        previous: List<Event>,
        next: List<Event>,
    ) {
        val prevTickets = previous
            .flatMap { e -> e.tickets.map { t -> t.id to t } }
            .toMap()
        val nextEventByTicketId = next
            .flatMap { e -> e.tickets.map { it.id to e } }
            .toMap()
        val changedIds = next
            .flatMap { it.tickets }
            .filter { ticket ->
                val before = prevTickets[ticket.id]
                // A ticket missing from the old list counts as changed only when it is already
                // checked in.
                val statusChanged = if (before == null) {
                    ticket.checkedIn
                } else {
                    before.checkedIn != ticket.checkedIn ||
                        before.checkedOut != ticket.checkedOut ||
                        before.checkedAt != ticket.checkedAt
                }
                val missingHistory = ticket.checkedIn &&
                    ticket.operations.isEmpty() &&
                    _history.value.none { it.ticketId == ticket.id }
                statusChanged || missingHistory
            }
            .map { it.id }

        for (ticketId in changedIds.distinct().take(40)) {
            val event = nextEventByTicketId[ticketId] ?: continue
            apiService.getTicket(ticketId).onSuccess { ticket ->
                updateLocalTicket(ticket)
                mergeTicketTransactions(ticket, event)
            }
        }
    }

    /**
     * Adds history for one ticket's server operations. With an empty previous list the ticket
     * looks new to mergeHistoryFromServer, and because operations are non-empty only the operation
     * loop adds entries, never the flag-derived ones.
     */
    private fun mergeTicketTransactions(ticket: Ticket, event: Event) {
        if (ticket.operations.isEmpty()) return
        mergeHistoryFromServer(previous = emptyList(), next = listOf(event.copy(tickets = listOf(ticket))))
    }

    /**
     * Builds history entries from server data and prepends the new ones to the stored history.
     * Each operation becomes one entry. A ticket without operations gets synthetic entries derived
     * from how its flags changed since previous, or from its current flags when it is new. Entries
     * are deduplicated by historyKey against the whole existing history.
     */
    private fun mergeHistoryFromServer(
        previous: List<Event>,
        next: List<Event>,
    ) {
        val added = mutableListOf<HistoryEntry>()
        val sourceEmailByKey = mutableMapOf<String, String?>()
        val prevTickets = previous
            .flatMap { e -> e.tickets.map { t -> t.id to (e to t) } }
            .toMap()
        // Keys already in history; addIfNew adds to this set, so duplicates within one call are
        // skipped too.
        val knownKeys = _history.value.map { historyKey(it) }.toMutableSet()

        // An entry whose key is already known is not added. A non-blank sourceEmail it carries is
        // remembered, so the stored entry can be filled in when it has none.
        fun addIfNew(entry: HistoryEntry) {
            val key = historyKey(entry)
            if (knownKeys.add(key)) {
                added.add(entry)
            } else if (!entry.sourceEmail.isNullOrBlank()) {
                sourceEmailByKey[key] = entry.sourceEmail
            }
        }

        for (event in next) {
            for (ticket in event.tickets) {
                for (op in ticket.operations) {
                    addIfNew(
                        HistoryEntry(
                            id = op.id,
                            ticketId = ticket.id,
                            eventId = event.id,
                            eventName = event.name,
                            clientName = ticket.clientName,
                            barcode = ticket.barcode,
                            seatLabel = ticket.seat?.let { "ряд ${it.row}, место ${it.number}" },
                            action = op.action,
                            mode = op.mode,
                            createdAt = op.createdAt,
                            syncedAt = op.createdAt,
                            sourceEmail = op.sourceEmail,
                        ),
                    )
                }

                // A ticket missing from previous has no flags to compare, so its current flags are
                // turned into entries instead.
                val before = prevTickets[ticket.id]?.second
                if (before == null) {
                    if (ticket.operations.isEmpty()) {
                        if (ticket.checkedIn) {
                            // The check-in time comes from checkedAt when it parses; a missing or
                            // unparsable value falls back to now.
                            val checkedAt = DateFormats.parseIso(ticket.checkedAt ?: "")?.time ?: System.currentTimeMillis()
                            addIfNew(remoteHistoryEntry(ticket, event, PendingActionType.CheckIn, checkedAt))
                        }
                        if (ticket.checkedOut) {
                            addIfNew(remoteHistoryEntry(ticket, event, PendingActionType.CheckOut, System.currentTimeMillis()))
                        }
                    }
                    continue
                }

                // Tickets with operations already got their entries above; the flag comparison
                // applies only to tickets without them.
                if (ticket.operations.isNotEmpty()) continue

                if (!before.checkedIn && ticket.checkedIn) {
                    val checkedAt = DateFormats.parseIso(ticket.checkedAt ?: "")?.time ?: System.currentTimeMillis()
                    addIfNew(remoteHistoryEntry(ticket, event, PendingActionType.CheckIn, checkedAt))
                }
                // A ticket that was out and is now in, with no operations, is recorded as a
                // Return.
                if (before.checkedOut && !ticket.checkedOut && ticket.checkedIn) {
                    addIfNew(remoteHistoryEntry(ticket, event, PendingActionType.Return, System.currentTimeMillis()))
                }
                // The flags give no checkout time, so now is used.
                if (!before.checkedOut && ticket.checkedOut) {
                    addIfNew(remoteHistoryEntry(ticket, event, PendingActionType.CheckOut, System.currentTimeMillis()))
                }
            }
        }

        if (added.isNotEmpty() || sourceEmailByKey.isNotEmpty()) {
            // New entries come first, then existing ones; distinctBy keeps the first per key, and
            // the list is sorted newest first before it is stored and cached.
            val merged = (added + _history.value).map { entry ->
                val sourceEmail = sourceEmailByKey[historyKey(entry)]
                if (!sourceEmail.isNullOrBlank() && entry.sourceEmail.isNullOrBlank()) {
                    entry.copy(sourceEmail = sourceEmail)
                } else {
                    entry
                }
            }.distinctBy { historyKey(it) }.sortedByDescending { it.createdAt }
            _history.value = merged
            ticketsCache.saveHistory(merged)
        }
    }

    /**
     * Two entries match when ticket, action and createdAt in whole seconds match. E.g. createdAt
     * 12_345_100 and 12_345_900 both give second 12345 and count as one entry, while 12_346_000 is
     * a separate one.
     */
    private fun historyKey(entry: HistoryEntry): String =
        "${entry.ticketId}|${entry.action}|${entry.createdAt / 1000}"

    /**
     * Synthetic entry for a status change seen on the server; its id is built from ticket id,
     * action and time, and its mode is Online.
     */
    private fun remoteHistoryEntry(
        ticket: Ticket,
        event: Event,
        type: PendingActionType,
        createdAt: Long,
    ): HistoryEntry = HistoryEntry(
        id = "srv-${ticket.id}-${type.name}-$createdAt",
        ticketId = ticket.id,
        eventId = event.id,
        eventName = event.name,
        clientName = ticket.clientName,
        barcode = ticket.barcode,
        seatLabel = ticket.seat?.let { "ряд ${it.row}, место ${it.number}" },
        action = type,
        mode = ScanMode.Online,
        createdAt = createdAt,
        syncedAt = createdAt,
    )

    /**
     * Choosing Offline pins the session offline until clearScanMode or logout. Choosing Online
     * marks the connection up and starts a quiet sync. Any open ticket is cleared first.
     */
    fun setScanMode(mode: ScanMode) {
        _scanMode.value = mode
        _startedOffline.value = mode == ScanMode.Offline
        _isOnlineConnected.value = mode == ScanMode.Online
        resetScan()
        updateTicketsPolling()
        if (mode == ScanMode.Online) synchronizeQuietly()
    }

    /**
     * Switching event clears the current ticket, so a result from one event is not shown under
     * another.
     */
    fun selectScanEvent(eventId: String) {
        _selectedScanEventId.value = eventId
        resetScan()
        updateTicketsPolling()
    }

    /**
     * Entering fullscreen outside an offline session also starts a quiet sync at once, since
     * polling first fires only after its 5 s delay.
     */
    fun setScannerFullscreen(enabled: Boolean) {
        _scannerFullscreen.value = enabled
        updateTicketsPolling()
        if (enabled && !_startedOffline.value) {
            synchronizeQuietly()
        }
    }

    /**
     * Returns to the no-mode state and stops polling directly rather than through
     * updateTicketsPolling.
     */
    fun clearScanMode() {
        _scanMode.value = null
        _selectedScanEventId.value = null
        _startedOffline.value = false
        _isOnlineConnected.value = true
        _scannerFullscreen.value = false
        ticketsPollJob?.cancel()
        ticketsPollJob = null
        resetScan()
    }

    /**
     * Ignored while scanning is disabled or an action runs. The barcode is trimmed and looked up
     * only in the selected event, and an unknown code re-enables scanning at once. A match is
     * shown immediately from local data, and outside an offline session the server copy is fetched
     * in the background.
     */
    fun onBarcodeScanned(value: String, format: String) {
        if (!_scanEnabled.value || _actionLoading.value) return
        _scanEnabled.value = false
        _scanNotFound.value = null
        _actionMessage.value = null

        val found = findTicketInSelectedEvent(value.trim())
        if (found == null) {
            _scanEnabled.value = true
            return
        }

        _selectedTicket.value = found
        if (!_startedOffline.value) {
            viewModelScope.launch {
                apiService.getTicket(found.ticket.id).onSuccess { server ->
                    updateLocalTicket(server)
                    mergeTicketTransactions(server, found.event)
                    // The fetched copy replaces the selection only if the same ticket is still
                    // open, so a slow response cannot overwrite a ticket scanned later.
                    _selectedTicket.value?.let { current ->
                        if (current.ticket.id == server.id) {
                            _selectedTicket.value = TicketLookup(server, findEvent(found.event.id) ?: found.event)
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens a ticket from a list rather than a scan. It leaves scanEnabled as it is, then
     * refreshes from the server like a scan.
     */
    fun openTicket(ticket: Ticket, event: Event) {
        _selectedTicket.value = TicketLookup(ticket, event)
        _actionMessage.value = null
        _scanNotFound.value = null
        if (!_startedOffline.value) {
            viewModelScope.launch {
                apiService.getTicket(ticket.id).onSuccess { server ->
                    updateLocalTicket(server)
                    mergeTicketTransactions(server, findEvent(event.id) ?: event)
                    _selectedTicket.value?.let { current ->
                        if (current.ticket.id == server.id) {
                            _selectedTicket.value = TicketLookup(server, findEvent(event.id) ?: event)
                        }
                    }
                }
            }
        }
    }

    fun clearSelectedTicket() {
        _selectedTicket.value = null
        _actionMessage.value = null
    }

    /**
     * Fresh status is fetched first. A ticket never checked in then gets CheckIn, a ticket that
     * left gets Return, and one already inside gets an error without any request.
     */
    fun enterHall() {
        val current = _selectedTicket.value ?: return
        viewModelScope.launch {
            _actionLoading.value = true
            _actionMessage.value = null

            val currentForAction = resolveTicketStatus(current) ?: run {
                _actionLoading.value = false
                return@launch
            }

            if (!currentForAction.ticket.checkedIn) {
                performTicketAction(currentForAction, PendingActionType.CheckIn)
            } else if (currentForAction.ticket.checkedOut) {
                performTicketAction(currentForAction, PendingActionType.Return)
            } else {
                _actionMessage.value = TicketActionResult.Error("Клиент уже в зале")
                _actionLoading.value = false
            }
        }
    }

    /**
     * Only a ticket that is checked in and not checked out can leave; anything else shows an error
     * without a request.
     */
    fun exitHall() {
        val current = _selectedTicket.value ?: return
        viewModelScope.launch {
            _actionLoading.value = true
            _actionMessage.value = null

            val currentForAction = resolveTicketStatus(current) ?: run {
                _actionLoading.value = false
                return@launch
            }

            if (!currentForAction.ticket.checkedIn || currentForAction.ticket.checkedOut) {
                _actionMessage.value = TicketActionResult.Error("Клиент не в зале")
                _actionLoading.value = false
                return@launch
            }

            performTicketAction(currentForAction, PendingActionType.CheckOut)
        }
    }

    /**
     * Outside an offline session, returns the server's current ticket and updates the local list
     * and selection with it. Offline, or when the fetch fails, the given lookup comes back
     * unchanged.
     */
    private suspend fun resolveTicketStatus(current: TicketLookup): TicketLookup? {
        if (_startedOffline.value) return current

        apiService.getTicket(current.ticket.id)
            .onSuccess { server ->
                updateLocalTicket(server)
                val event = findEvent(current.event.id) ?: current.event
                mergeTicketTransactions(server, event)
                _selectedTicket.value = TicketLookup(server, event)
                return TicketLookup(server, event)
            }
        return current
    }

    /**
     * Allowed moves: CheckIn only when not checked in, CheckOut only while inside, and Return only
     * after checking out. E.g. a ticket with checkedIn true and checkedOut true allows only
     * Return.
     */
    private fun isTransitionAllowed(ticket: Ticket, type: PendingActionType): Boolean = when (type) {
        PendingActionType.CheckIn -> !ticket.checkedIn
        PendingActionType.CheckOut -> ticket.checkedIn && !ticket.checkedOut
        PendingActionType.Return -> ticket.checkedIn && ticket.checkedOut
    }

    /**
     * Tries the action online and falls back to the offline queue when the request fails for a
     * reason other than a 409. actionTime is taken once, so the server call, history entry and
     * queued action all carry the same time. The online path rechecks the transition against the
     * server's current state before sending. On success, history comes from the returned
     * operations when present, otherwise from a locally made entry marked as synced.
     */
    private suspend fun performTicketAction(current: TicketLookup, type: PendingActionType) {
        val actionTime = System.currentTimeMillis()

        if (!_startedOffline.value) {
            // If this fetch fails the check is skipped and the request below is still sent.
            apiService.getTicket(current.ticket.id).onSuccess { server ->
                val event = findEvent(current.event.id) ?: current.event
                updateLocalTicket(server)
                mergeTicketTransactions(server, event)
                _selectedTicket.value = TicketLookup(server, event)

                if (!isTransitionAllowed(server, type)) {
                    _isOnlineConnected.value = true
                    _actionMessage.value = TicketActionResult.Error(
                        when (type) {
                            PendingActionType.CheckIn -> "Билет уже погашен"
                            PendingActionType.CheckOut -> "Клиент уже вышел"
                            PendingActionType.Return -> "Клиент уже в зале"
                        },
                    )
                    _actionLoading.value = false
                    // The labelled return leaves performTicketAction itself, not just the lambda,
                    // because onSuccess is inline.
                    return@performTicketAction
                }
            }

            val onlineResult = when (type) {
                PendingActionType.CheckIn -> apiService.checkIn(current.ticket.id, actionTime)
                PendingActionType.CheckOut -> apiService.checkOut(current.ticket.id, true, actionTime)
                PendingActionType.Return -> apiService.checkOut(current.ticket.id, false, actionTime)
            }

            onlineResult.onSuccess { ticket ->
                _isOnlineConnected.value = true
                if (_scanMode.value != null) {
                    _scanMode.value = ScanMode.Online
                }
                updateLocalTicket(ticket)
                val event = findEvent(current.event.id) ?: current.event
                if (ticket.operations.isNotEmpty()) {
                    mergeTicketTransactions(ticket, event)
                } else {
                    addHistory(current, type, ScanMode.Online, syncedImmediately = true, actionAt = actionTime)
                }
                _selectedTicket.value = TicketLookup(ticket, event)
                _actionMessage.value = TicketActionResult.Success(ticket, successMessage(type, online = true))
                _actionLoading.value = false
                return@performTicketAction
            }.onFailure { error ->
                if (error is ApiException && error.code == 409) {
                    // A 409 shows the server was reached, so the connection stays marked online
                    // and nothing is queued.
                    _isOnlineConnected.value = true
                    apiService.getTicket(current.ticket.id).onSuccess { ticket ->
                        updateLocalTicket(ticket)
                        val event = findEvent(current.event.id) ?: current.event
                        mergeTicketTransactions(ticket, event)
                        _selectedTicket.value = TicketLookup(ticket, event)
                    }
                    _actionMessage.value = TicketActionResult.Error(
                        error.message ?: "Статус уже изменён на другом устройстве",
                    )
                    _actionLoading.value = false
                    return@performTicketAction
                }
                // Other failures mark the connection down and switch the displayed mode to
                // Offline, then control falls through to the offline path. _startedOffline stays
                // false, so later network callbacks can switch the mode back.
                _isOnlineConnected.value = false
                if (_scanMode.value != null) {
                    _scanMode.value = ScanMode.Offline
                }
            }
        }

        // The fetch above may have updated the local list, so the ticket is looked up again before
        // deciding.
        val currentEvent = findEvent(current.event.id)
        val ticket = currentEvent?.tickets?.find { it.id == current.ticket.id } ?: current.ticket
        if (!isTransitionAllowed(ticket, type)) {
            _actionMessage.value = TicketActionResult.Error("Статус места уже актуален")
            _actionLoading.value = false
            return
        }
        applyOfflineAction(
            TicketLookup(ticket, currentEvent ?: current.event),
            type,
            actionAt = actionTime,
        )
    }

    /**
     * Applies the action to the local ticket, records an unsynced history entry and queues the
     * action with that entry's id, so pushPendingActions can mark the entry synced later.
     */
    private fun applyOfflineAction(
        current: TicketLookup,
        type: PendingActionType,
        actionAt: Long = System.currentTimeMillis(),
    ) {
        if (!isTransitionAllowed(current.ticket, type)) {
            _actionMessage.value = TicketActionResult.Error("Статус места уже актуален")
            _actionLoading.value = false
            return
        }
        // A repeat of the ticket's last queued action replaces it, so its createdAt is replaced by
        // this one; an earlier action of the same type stays, keeping the queue in order.
        val duplicate = _pendingActions.value.lastOrNull { it.ticketId == current.ticket.id }?.takeIf { it.type == type }
        if (duplicate != null) {
            val updated = _pendingActions.value.filterNot {
                it == duplicate
            }
            _pendingActions.value = updated
            ticketsCache.savePending(updated)
        }

        val updated = when (type) {
            // A check-in stores its time as ISO UTC and clears checkedOut; CheckOut and Return
            // only flip checkedOut.
            PendingActionType.CheckIn -> current.ticket.copy(
                checkedIn = true,
                checkedAt = DateFormats.toIsoUtc(actionAt),
                checkedOut = false,
            )
            PendingActionType.CheckOut -> current.ticket.copy(checkedOut = true)
            PendingActionType.Return -> current.ticket.copy(checkedOut = false)
        }
        updateLocalTicket(updated)
        val historyId = addHistory(current, type, ScanMode.Offline, syncedImmediately = false, actionAt = actionAt)
        enqueuePending(current.event.id, current.ticket.id, type, historyId, actionAt)
        val event = findEvent(current.event.id) ?: current.event
        _selectedTicket.value = TicketLookup(updated, event)
        _actionMessage.value = TicketActionResult.Success(updated, successMessage(type, online = false))
        _actionLoading.value = false
    }

    /**
     * CheckIn and Return both mean entering the hall, so they share one message.
     */
    private fun successMessage(type: PendingActionType, online: Boolean): String = when (type) {
        PendingActionType.CheckIn, PendingActionType.Return -> if (online) "Проход выполнен" else "Проход сохранён офлайн"
        PendingActionType.CheckOut -> if (online) "Выход выполнен" else "Выход сохранён офлайн"
    }

    fun syncPendingActions() {
        synchronizeQuietly()
    }

    /**
     * Full reset including the action spinner; continueScanning leaves actionLoading as it is.
     */
    fun resetScan() {
        _scanEnabled.value = true
        _selectedTicket.value = null
        _scanNotFound.value = null
        _actionMessage.value = null
        _actionLoading.value = false
    }

    fun continueScanning() {
        _scanEnabled.value = true
        _selectedTicket.value = null
        _scanNotFound.value = null
        _actionMessage.value = null
    }

    /**
     * Looks up the event by id in the current list; the result is a snapshot and does not follow
     * later refreshes.
     */
    fun findEvent(eventId: String): Event? = _events.value.find { it.id == eventId }

    /**
     * Does nothing while a check or download runs. In silent mode an up-to-date result or an error
     * leaves no message, so the startup check only shows something when an update is available.
     */
    fun checkForUpdates(silent: Boolean = false) {
        if (_updateState.value.checking || _updateState.value.downloading) return
        viewModelScope.launch {
            _updateState.value = _updateState.value.copy(
                checking = true,
                error = null,
                infoMessage = null,
                needsInstallPermission = false,
            )
            when (val result = appUpdateService.checkForUpdate()) {
                is UpdateCheckResult.Available -> {
                    _updateState.value = _updateState.value.copy(
                        checking = false,
                        available = result.info,
                    )
                }
                UpdateCheckResult.UpToDate -> {
                    _updateState.value = _updateState.value.copy(
                        checking = false,
                        available = null,
                        infoMessage = if (silent) null else "Установлена актуальная версия",
                    )
                }
                is UpdateCheckResult.Error -> {
                    _updateState.value = _updateState.value.copy(
                        checking = false,
                        error = if (silent) null else result.message,
                    )
                }
            }
        }
    }

    fun dismissUpdateDialog() {
        val state = _updateState.value
        // A forced update cannot be dismissed.
        if (state.available?.force == true) return
        _updateState.value = state.copy(
            available = null,
            error = null,
            infoMessage = null,
            needsInstallPermission = false,
        )
    }

    fun clearUpdateMessage() {
        _updateState.value = _updateState.value.copy(error = null, infoMessage = null)
    }

    /**
     * Install permission is checked before anything is downloaded; without it only
     * needsInstallPermission is set. Progress updates the state during the download, and the
     * finished file is stored for consumeInstallIntent.
     */
    fun startUpdateDownload() {
        val info = _updateState.value.available ?: return
        if (!appUpdateService.canInstallPackages()) {
            _updateState.value = _updateState.value.copy(needsInstallPermission = true)
            return
        }
        if (_updateState.value.downloading) return
        viewModelScope.launch {
            _updateState.value = _updateState.value.copy(
                downloading = true,
                progress = 0f,
                error = null,
                needsInstallPermission = false,
            )
            appUpdateService.downloadApk(info) { progress ->
                _updateState.value = _updateState.value.copy(progress = progress)
            }.onSuccess { file ->
                _updateState.value = _updateState.value.copy(
                    downloading = false,
                    progress = 1f,
                    pendingInstallFile = file,
                )
            }.onFailure { error ->
                _updateState.value = _updateState.value.copy(
                    downloading = false,
                    error = error.message ?: "Ошибка загрузки обновления",
                )
            }
        }
    }

    fun installPermissionSettingsIntent(): Intent =
        appUpdateService.installPermissionSettingsIntent()

    /**
     * Returns the install intent only once: the stored file is cleared before the intent is built,
     * so a second call returns null. A failure to build the intent becomes an error message.
     */
    fun consumeInstallIntent(): Intent? {
        val file = _updateState.value.pendingInstallFile ?: return null
        _updateState.value = _updateState.value.copy(pendingInstallFile = null)
        return runCatching {
            appUpdateService.installApkIntent(file)
        }.onFailure { error ->
            _updateState.value = _updateState.value.copy(
                error = error.message ?: "Не удалось открыть установщик",
            )
        }.getOrNull()
    }

    fun clearInstallPermissionFlag() {
        _updateState.value = _updateState.value.copy(needsInstallPermission = false)
    }

    /**
     * Clears the session and its cached data, then reloads the queue and history from the cache,
     * keeping whatever clearSessionCache left there. All scan state is reset, and the polling job
     * stops because the mode is now null.
     */
    fun logout() {
        viewModelScope.launch {
            sessionRepository.clear()
            ticketsCache.clearSessionCache()
            _events.value = emptyList()
            _loadedAt.value = 0L
            _pendingActions.value = ticketsCache.loadPending()
            _history.value = ticketsCache.loadHistory()
            _authState.value = AuthUiState()
            _scanMode.value = null
            _selectedScanEventId.value = null
            _startedOffline.value = false
            _isOnlineConnected.value = true
            _scannerFullscreen.value = false
            updateTicketsPolling()
            resetScan()
        }
    }

    /**
     * Prepends an entry so the newest comes first, caches the list and returns the new id so a
     * queued action can link to it. Online actions pass syncedImmediately true; offline ones leave
     * syncedAt null until markHistorySynced.
     */
    private fun addHistory(
        current: TicketLookup,
        type: PendingActionType,
        mode: ScanMode,
        syncedImmediately: Boolean,
        actionAt: Long = System.currentTimeMillis(),
    ): String {
        val historyId = UUID.randomUUID().toString()
        val entry = HistoryEntry(
            id = historyId,
            ticketId = current.ticket.id,
            eventId = current.event.id,
            eventName = current.event.name,
            clientName = current.ticket.clientName,
            barcode = current.ticket.barcode,
            seatLabel = current.ticket.seat?.let { "ряд ${it.row}, место ${it.number}" },
            action = type,
            mode = mode,
            createdAt = actionAt,
            syncedAt = if (syncedImmediately) actionAt else null,
            sourceEmail = userEmail.value.takeIf { it.isNotBlank() },
        )
        val updated = listOf(entry) + _history.value
        _history.value = updated
        ticketsCache.saveHistory(updated)
        return historyId
    }

    /**
     * Sets syncedAt to now on the entry with this id and stamps the current user's email when
     * known. A null or blank id returns early, and an id not in history leaves every entry
     * unchanged.
     */
    private fun markHistorySynced(historyId: String?) {
        if (historyId.isNullOrBlank()) return
        val syncedAt = System.currentTimeMillis()
        val email = userEmail.value.takeIf { it.isNotBlank() }
        val updated = _history.value.map {
            if (it.id == historyId) {
                it.copy(syncedAt = syncedAt, sourceEmail = email ?: it.sourceEmail)
            } else {
                it
            }
        }
        _history.value = updated
        ticketsCache.saveHistory(updated)
    }

    /**
     * Exact barcode match within the selected event only; null when no event is selected, the
     * event is gone or no ticket matches.
     */
    private fun findTicketInSelectedEvent(barcode: String): TicketLookup? {
        val eventId = _selectedScanEventId.value ?: return null
        val event = _events.value.find { it.id == eventId } ?: return null
        val ticket = event.tickets.find { it.barcode == barcode } ?: return null
        return TicketLookup(ticket, event)
    }

    private fun findTicket(barcode: String): TicketLookup? {
        _events.value.forEach { event ->
            event.tickets.find { it.barcode == barcode }?.let { ticket ->
                return TicketLookup(ticket, event)
            }
        }
        return null
    }

    /**
     * Replaces every ticket with this id across all events, keeping the old operations when the
     * new copy has none. The list is cached with the existing load time, so loadedAt moves only on
     * full list loads. The open ticket is swapped for the stored copy, which carries the kept
     * operations.
     */
    private fun updateLocalTicket(updated: Ticket) {
        val next = _events.value.map { event ->
            event.copy(
                tickets = event.tickets.map { ticket ->
                    if (ticket.id != updated.id) {
                        ticket
                    } else {
                        updated.copy(
                            operations = updated.operations.ifEmpty { ticket.operations },
                        )
                    }
                },
            )
        }
        _events.value = next
        ticketsCache.saveEvents(next, _loadedAt.value)
        _selectedTicket.value?.let { current ->
            if (current.ticket.id == updated.id) {
                val event = findEvent(current.event.id)
                val ticket = event?.tickets?.find { it.id == updated.id } ?: updated
                _selectedTicket.value = TicketLookup(ticket, findEvent(current.event.id) ?: current.event)
            }
        }
    }

    /**
     * Appends to the end of the queue so actions replay in the order they were made, and caches
     * the queue at once.
     */
    private fun enqueuePending(
        eventId: String,
        ticketId: String,
        type: PendingActionType,
        historyId: String,
        createdAt: Long = System.currentTimeMillis(),
    ) {
        val action = PendingAction(
            id = UUID.randomUUID().toString(),
            ticketId = ticketId,
            eventId = eventId,
            type = type,
            historyId = historyId,
            createdAt = createdAt,
        )
        val updated = _pendingActions.value + action
        _pendingActions.value = updated
        ticketsCache.savePending(updated)
    }
}
