/*
 * Holds an event's tickets and derives attendance counts and timing from its ISO date, parsed
 * through DateFormats.
 */
package com.minevan.app.data

import com.minevan.app.util.DateFormats

data class Event(
    val id: String,
    val name: String,
    val date: String, // ISO date string
    val tickets: List<Ticket>,
) {
    val totalTickets: Int get() = tickets.size
    /**
     * Counts people currently inside, so a checked-out ticket drops out here but still counts in
     * scannedCount.
     */
    val checkedInCount: Int get() = tickets.count { it.checkedIn && !it.checkedOut }
    val scannedCount: Int get() = tickets.count { it.checkedIn }
    val hasAnyScan: Boolean get() = tickets.any { it.checkedIn }

    fun isPast(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val parsed = DateFormats.parseIso(date) ?: return false
        // event "ends" with a 6-hour grace window after the date
        return nowMillis > parsed.time + PAST_OFFSET_MS
    }

    /**
     * An unparseable date yields 0, placing such events earliest.
     */
    fun dateMillis(): Long = DateFormats.parseIso(date)?.time ?: 0L

    companion object {
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        const val PAST_OFFSET_MS: Long = 6L * 60L * 60L * 1000L
    }
}
