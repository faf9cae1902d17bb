package com.minevan.app.util

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

/**
 * Server times are ISO-8601: UTC ("…Z") or with an offset, with or without milliseconds, or a plain
 * date, which is read as the start of that day in the device's zone. Shown times use the device's
 * zone.
 */
object DateFormats {
    private val isoUtc = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC)
    private val eventDate = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    private val eventTime = DateTimeFormatter.ofPattern("HH:mm")
    private val dateTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    fun toIsoUtc(millis: Long): String = isoUtc.format(Instant.ofEpochMilli(millis))

    /**
     * Null for blank or unparseable text.
     */
    fun parseIso(value: String): Date? {
        val text = value.trim()
        if (text.isEmpty()) return null
        val instant = runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
            ?: runCatching { LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant() }.getOrNull()
            ?: return null
        return Date.from(instant)
    }

    fun formatEventDate(iso: String): String = format(iso, eventDate)

    fun formatEventTime(iso: String): String = format(iso, eventTime)

    /**
     * A dash when nothing was loaded yet (0).
     */
    fun formatLoadedAt(millis: Long): String =
        if (millis <= 0L) "—" else dateTime.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()))

    fun formatIsoDateTime(iso: String): String = format(iso, dateTime)

    // Text that does not parse is shown as it came.
    private fun format(iso: String, formatter: DateTimeFormatter): String {
        val date = parseIso(iso) ?: return iso
        return formatter.format(date.toInstant().atZone(ZoneId.systemDefault()))
    }
}
