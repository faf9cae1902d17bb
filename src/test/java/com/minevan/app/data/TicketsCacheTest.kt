/*
 * Runs TicketsCache under Robolectric and checks that it writes and reads back its stored data.
 * The cache saves events with their load time, pending actions and scan history, and a second
 * instance on the same application context must read back equal values. clearSessionCache drops
 * the events but keeps pending actions. Truncated JSON in any of the four files the cache uses
 * must load as empty lists and a load time of 0, not throw.
 */
package com.minevan.app.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TicketsCacheTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun everyFileRoundTrips() {
        val cache = TicketsCache(context)
        // One ticket has every field set and the other has each nullable field null, so both cases
        // must survive the round trip.
        val ticket = Ticket("t", "123", Seat("1", "2"), "A", 7, "Client", true, "2025-12-17T19:33:20.000Z", true)
        val bare = Ticket("u", null, null, null, null, "Other", false, null, false)
        val events = listOf(Event("e", "Event", "2025-12-17", listOf(ticket, bare)))
        // The two actions differ in their type and in a nullable fifth field, one set to "h" and
        // one null.
        val pending = listOf(PendingAction("p", "t", "e", PendingActionType.Return, "h", 5L), PendingAction("q", "u", "e", PendingActionType.CheckIn, null, 6L))
        val history = listOf(
            HistoryEntry("h", "t", "e", "Event", "Client", "123", "ряд 1, место 2", PendingActionType.Return, ScanMode.Offline, 5L, null, "a@b.c"),
            HistoryEntry("i", "u", "e", "Event", "Other", null, null, PendingActionType.CheckOut, ScanMode.Online, 4L, 9L, null),
        )
        cache.saveEvents(events, 42L)
        cache.savePending(pending)
        cache.saveHistory(history)

        // The values are read through a new instance, so they must come from what the first
        // instance stored.
        val reopened = TicketsCache(context)
        assertEquals(events, reopened.loadEvents())
        assertEquals(42L, reopened.loadLoadedAt())
        assertEquals(pending, reopened.loadPending())
        assertEquals(history, reopened.loadHistory())

        // Clearing the session cache must empty the events but keep the pending actions, which are
        // checked again below.
        reopened.clearSessionCache()
        assertTrue(reopened.loadEvents().isEmpty())
        assertEquals(pending, reopened.loadPending())
    }

    @Test
    fun damagedFilesLoadAsEmpty() {
        for (name in listOf("events_cache.json", "pending_actions.json", "tickets_meta.json", "scan_history.json")) {
            // Each file gets an object cut off after its first key, and this is done before the
            // cache is created.
            File(context.filesDir, name).writeText("[{\"id\": ")
        }
        val cache = TicketsCache(context)
        assertTrue(cache.loadEvents().isEmpty())
        // A damaged file gives a load time of 0, the same value DateFormats.formatLoadedAt shows
        // as a dash.
        assertEquals(0L, cache.loadLoadedAt())
        assertTrue(cache.loadPending().isEmpty())
        assertTrue(cache.loadHistory().isEmpty())
    }
}
