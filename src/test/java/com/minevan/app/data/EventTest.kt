/*
 * Checks how Event turns its date text into epoch millis and decides whether the event is past,
 * and how DateFormats writes and reads ISO times. For each of four spellings of one instant,
 * isPast must stay false at exactly date plus Event.PAST_OFFSET_MS and turn true one millisecond
 * later. A bare day counts from local midnight, and text that does not parse gives 0.
 */
package com.minevan.app.data

import com.minevan.app.util.DateFormats
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EventTest {
    private fun event(date: String) = Event("e", "Event", date, emptyList())

    @Test
    fun pastOnlySixHoursAfterTheDateInEveryServerForm() {
        val start = 1_766_000_000_000L // 2025-12-17T19:33:20Z
        // All four spellings name the same instant, since 22:33:20 at +03:00 is 19:33:20 UTC, and
        // each is given with and without milliseconds.
        for (date in listOf("2025-12-17T19:33:20Z", "2025-12-17T19:33:20.000Z", "2025-12-17T22:33:20+03:00", "2025-12-17T22:33:20.000+03:00")) {
            assertEquals(date, start, event(date).dateMillis())
            // At exactly the offset the event is not yet past, and one millisecond later it is, so
            // the comparison is strictly greater than.
            assertFalse(date, event(date).isPast(start + Event.PAST_OFFSET_MS))
            assertTrue(date, event(date).isPast(start + Event.PAST_OFFSET_MS + 1))
        }
        // A date with no time is expected at the start of that day in the device's default zone,
        // so the expected millis are computed here rather than written as a constant.
        val day = LocalDate.of(2025, 12, 17).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertFalse(event("2025-12-17").isPast(day + Event.PAST_OFFSET_MS))
        assertTrue(event("2025-12-17").isPast(day + Event.PAST_OFFSET_MS + 1))
        // A date that does not parse is never past and sorts first.
        assertFalse(event("скоро").isPast(Long.MAX_VALUE))
        assertEquals(0L, event("").dateMillis())
    }

    @Test
    fun isoTimesRoundTripAndBadTextGivesNull() {
        // The 123 ms part must come back as three fraction digits followed by Z.
        assertEquals("2025-12-17T19:33:20.123Z", DateFormats.toIsoUtc(1_766_000_000_123L))
        assertEquals(1_766_000_000_123L, DateFormats.parseIso(DateFormats.toIsoUtc(1_766_000_000_123L))?.time)
        // Plain epoch-millis digits and blank text are both rejected with null rather than an
        // exception.
        assertNull(DateFormats.parseIso("1766000000000"))
        assertNull(DateFormats.parseIso("  "))
        // A load time of 0 is shown as a dash instead of a date.
        assertEquals("—", DateFormats.formatLoadedAt(0))
    }
}
