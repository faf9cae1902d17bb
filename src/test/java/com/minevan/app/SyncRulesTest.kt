/*
 * Exercises AppViewModel directly, without an activity, for its sync rules: replaying a stored
 * queue of offline actions, keeping an action queued while a send is in flight, polling the ticket
 * list only while scanning online, and the six-digit sign-in code. View models come from one
 * ViewModelStore that is cleared after each test, so none goes on working in the next. State is
 * seeded through TicketsCache, and the stub server's console shows which requests actually reached
 * it.
 */
package com.minevan.app

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.minevan.app.data.HistoryEntry
import com.minevan.app.data.PendingAction
import com.minevan.app.data.PendingActionType
import com.minevan.app.data.ScanMode
import com.minevan.app.data.TicketsCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncRulesTest : AppTest() {
    /**
     * Holds the view model for the whole test, so each viewModel() call returns the same instance
     * until the store is cleared.
     */
    private val store = ViewModelStore()

    private fun viewModel(): AppViewModel {
        val app = RuntimeEnvironment.getApplication()
        // AndroidViewModelFactory builds AppViewModel from the Application; clearStoredState
        // resets the factory it keeps between tests.
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[AppViewModel::class.java]
    }

    @After
    fun clearViewModel() = store.clear()

    /**
     * Builds an offline history row of event ev-1 with the given action and time; the fields left
     * empty or null are never checked.
     */
    private fun entry(id: String, ticketId: String, type: PendingActionType, at: Long) =
        HistoryEntry(id, ticketId, "ev-1", "Вечерний концерт", "", null, null, type, ScanMode.Offline, at)

    @Test
    fun queueIsReplayedInOrderDroppingWhatTheServerNoLongerAllows() {
        signIn()
        // Times start a minute in the past and step by one second, so the queue has a clear order
        // and no action lies in the future.
        val at = System.currentTimeMillis() - 60_000
        val cache = TicketsCache(RuntimeEnvironment.getApplication())
        // Four actions: a check-in and then a check-out of t-101, a check-in of t-001 that the
        // server already counts as done, and a check-in of the unknown t-404. The fifth field
        // links each action to its history entry.
        cache.savePending(
            listOf(
                PendingAction("1", "t-101", "ev-1", PendingActionType.CheckIn, "h1", at),
                PendingAction("2", "t-101", "ev-1", PendingActionType.CheckOut, "h2", at + 1_000),
                PendingAction("3", "t-001", "ev-0", PendingActionType.CheckIn, "h3", at + 2_000),
                PendingAction("4", "t-404", "ev-1", PendingActionType.CheckIn, "h4", at + 3_000),
            ),
        )
        // Only h1 and h3 have local history; the checks below mark h3 as synced and merge h1 with
        // the server's copy.
        cache.saveHistory(listOf(entry("h1", "t-101", PendingActionType.CheckIn, at), entry("h3", "t-001", PendingActionType.CheckIn, at + 2_000)))

        val vm = viewModel()
        // Creating the view model starts the sync; one action left and loading off means the
        // replay has finished.
        waitUntil { vm.pendingActions.value.size == 1 && !vm.ticketsLoading.value }
        // The unknown ticket stays queued and the sync reports an error.
        assertEquals("4", vm.pendingActions.value.single().id)
        assertEquals("Ошибка синхронизации", vm.ticketsError.value)
        assertEquals(listOf("4"), cache.loadPending().map { it.id })
        // Check-in then check-out reached the server in that order.
        val ticket = vm.findEvent("ev-1")!!.tickets.first { it.id == "t-101" }
        assertTrue(ticket.checkedIn && ticket.checkedOut)
        // The already checked-in ticket was dropped, its history marked synced.
        assertEquals(1, server.console().count { it.startsWith("POST /api/mobile/tickets/t-101/") && it.endsWith("check-in") })
        assertTrue(server.console().none { it.startsWith("POST /api/mobile/tickets/t-001/") })
        assertNotNull(vm.history.value.first { it.id == "h3" }.syncedAt)
        // The local entry and the server's copy of the check-in are one entry.
        assertEquals(1, vm.history.value.count { it.ticketId == "t-101" && it.action == PendingActionType.CheckIn })
    }

    @Test
    fun actionQueuedWhileTheQueueIsSentStaysQueued() {
        signIn()
        val vm = viewModel()
        waitUntil { vm.findEvent("ev-1") != null && !vm.ticketsLoading.value }
        // In offline mode enterHall queues the check-in locally instead of sending it.
        vm.setScanMode(ScanMode.Offline)
        vm.selectScanEvent("ev-1")
        vm.onBarcodeScanned("1000000001", "QR_CODE")
        vm.enterHall()
        // synchronize() returns while its request waits for the looper, so the second action below
        // is queued during the send.
        vm.synchronize() // suspends on the server until the main looper runs again
        vm.continueScanning()
        vm.onBarcodeScanned("1000000002", "QR_CODE")
        vm.enterHall()
        waitUntil { !vm.ticketsLoading.value }
        // Only the action queued before the send was removed; the one queued during it stays in
        // memory and on disk.
        assertEquals(listOf("t-102"), vm.pendingActions.value.map { it.ticketId })
        assertEquals(listOf("t-102"), TicketsCache(RuntimeEnvironment.getApplication()).loadPending().map { it.ticketId })
    }

    @Test
    fun listIsPolledEveryFiveSecondsOnlyWhileScanningOnline() {
        setOnline(true)
        signIn()
        val vm = viewModel()
        // Counts full list fetches in the server console; each poll adds one.
        val fetches = { server.console().count { it == "GET /api/mobile/tickets" } }
        waitUntil { fetches() >= 1 && !vm.ticketsLoading.value }
        vm.setScanMode(ScanMode.Offline)
        vm.setScannerFullscreen(true)
        val offline = fetches()
        // Eleven seconds span two five-second intervals, so any polling in offline fullscreen mode
        // would show up as new fetches.
        advance(11_000)
        // An always-true condition idles the looper for one frame, so work due after the advance
        // runs before counting.
        waitUntil { true }
        assertEquals(offline, fetches())

        vm.setScanMode(ScanMode.Online) // starts one quiet sync, then the polling
        // syncLoading turning off marks the end of the quiet sync that switching to online starts.
        waitUntil { fetches() > offline && !vm.syncLoading.value }
        val online = fetches()
        // A single five-second step must bring at least one more fetch.
        advance(5_000)
        waitUntil { fetches() > online }
    }

    @Test
    fun codeKeepsSixDigitsAndSubmitsItself() {
        // There is no signIn here: the whole sign-in flow runs through the view model.
        val vm = viewModel()
        vm.onEmailChange("staff@example.com")
        vm.requestCode()
        waitUntil { vm.authState.value.step == AuthStep.Code }
        // Only the digits of "12a3 4" are kept, giving 1234, and four digits do not submit.
        vm.onCodeChange("12a3 4")
        assertEquals("1234", vm.authState.value.code)
        assertTrue(server.console().none { it.contains("verify-otp") })
        val code = server.codeFor("staff@example.com")
        // A seventh digit is cut off at six, and a full code submits itself, which signs the user
        // in.
        vm.onCodeChange(code + "9")
        assertEquals(code, vm.authState.value.code)
        waitUntil { vm.isLoggedIn.value }
        assertNull(vm.authState.value.error)
    }
}
