/*
 * Persists the scanner's offline state as four JSON files in the app's private files directory:
 * cached events with their tickets, the time those events were loaded, queued ticket actions, and
 * scan history. Each save rebuilds its whole file from the list it is given and overwrites it, so
 * callers must pass the complete list, not only new items. Each load reads its file back and
 * returns an empty list, or 0 for the load time, when the file is missing or any part of it fails
 * to parse. Tickets go through two private converters that use the same keys.
 */
package com.minevan.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Holds no state besides these file handles, so several instances built from one Context read and
 * write the same files.
 */
class TicketsCache(context: Context) {
    private val eventsFile = File(context.filesDir, "events_cache.json")
    private val pendingFile = File(context.filesDir, "pending_actions.json")
    private val metaFile = File(context.filesDir, "tickets_meta.json")
    private val historyFile = File(context.filesDir, "scan_history.json")

    /**
     * Writes the events file first and then the metadata file holding loadedAt. loadLoadedAt reads
     * that value back, and clearSessionCache deletes both files together.
     */
    fun saveEvents(events: List<Event>, loadedAt: Long) {
        val eventsJson = JSONArray()

        events.forEach { event ->
            eventsJson.put(
                JSONObject()
                    .put("id", event.id)
                    .put("name", event.name)
                    .put("date", event.date)
                    .put("tickets", ticketsToJson(event.tickets))
            )
        }

        eventsFile.writeText(eventsJson.toString())
        metaFile.writeText(
            JSONObject()
                .put("loadedAt", loadedAt)
                .toString()
        )
    }

    fun loadEvents(): List<Event> {
        if (!eventsFile.exists()) return emptyList()

        // Any failure, such as an element that is not an object or an event without an id, is
        // caught here. One bad record therefore empties the whole result instead of being skipped.
        return runCatching {
            val json = JSONArray(eventsFile.readText())
            buildList {
                for (index in 0 until json.length()) {
                    val eventJson = json.getJSONObject(index)
                    add(
                        Event(
                            id = eventJson.getString("id"),
                            name = eventJson.optString("name"),
                            date = eventJson.optString("date"),
                            tickets = ticketsFromJson(eventJson.optJSONArray("tickets") ?: JSONArray())
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Returns 0 both when nothing was ever saved and when the file cannot be parsed, so callers
     * cannot tell the two cases apart.
     */
    fun loadLoadedAt(): Long {
        if (!metaFile.exists()) return 0L

        return runCatching {
            JSONObject(metaFile.readText()).optLong("loadedAt", 0L)
        }.getOrDefault(0L)
    }

    /**
     * The action type is stored by its enum name, so renaming a PendingActionType constant makes
     * older saved files fail to load.
     */
    fun savePending(actions: List<PendingAction>) {
        val json = JSONArray()
        actions.forEach { action ->
            json.put(
                JSONObject()
                    .put("id", action.id)
                    .put("ticketId", action.ticketId)
                    .put("eventId", action.eventId)
                    .put("type", action.type.name)
                    .put("historyId", action.historyId)
                    .put("createdAt", action.createdAt)
            )
        }

        pendingFile.writeText(json.toString())
    }

    fun loadPending(): List<PendingAction> {
        if (!pendingFile.exists()) return emptyList()

        // An unknown type name makes valueOf throw, and the whole pending list then comes back
        // empty.
        return runCatching {
            val json = JSONArray(pendingFile.readText())
            buildList {
                for (index in 0 until json.length()) {
                    val actionJson = json.getJSONObject(index)
                    // An absent or blank historyId becomes null. A missing createdAt falls back to
                    // the load time, so such an action looks freshly created.
                    add(
                        PendingAction(
                            id = actionJson.getString("id"),
                            ticketId = actionJson.getString("ticketId"),
                            eventId = actionJson.getString("eventId"),
                            type = PendingActionType.valueOf(actionJson.getString("type")),
                            historyId = actionJson.optString("historyId").takeUnless { it.isBlank() || it == "null" },
                            createdAt = actionJson.optLong("createdAt", System.currentTimeMillis())
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * syncedAt is written as an explicit JSON null when it is absent. org.json drops a key whose
     * value is passed as null, so nullable fields such as barcode or sourceEmail simply vanish
     * from the file.
     */
    fun saveHistory(entries: List<HistoryEntry>) {
        val json = JSONArray()
        entries.forEach { entry ->
            json.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("ticketId", entry.ticketId)
                    .put("eventId", entry.eventId)
                    .put("eventName", entry.eventName)
                    .put("clientName", entry.clientName)
                    .put("barcode", entry.barcode)
                    .put("seatLabel", entry.seatLabel)
                    .put("action", entry.action.name)
                    .put("mode", entry.mode.name)
                    .put("createdAt", entry.createdAt)
                    .put("sourceEmail", entry.sourceEmail)
                    .put("syncedAt", entry.syncedAt ?: JSONObject.NULL)
            )
        }

        historyFile.writeText(json.toString())
    }

    fun loadHistory(): List<HistoryEntry> {
        if (!historyFile.exists()) return emptyList()

        // A missing mode is read as the name Online. A bad enum name, or a missing id, ticketId or
        // eventId, empties the whole history list.
        return runCatching {
            val json = JSONArray(historyFile.readText())
            buildList {
                for (index in 0 until json.length()) {
                    val entryJson = json.getJSONObject(index)
                    add(
                        HistoryEntry(
                            id = entryJson.getString("id"),
                            ticketId = entryJson.getString("ticketId"),
                            eventId = entryJson.getString("eventId"),
                            eventName = entryJson.optString("eventName"),
                            clientName = entryJson.optString("clientName"),
                            barcode = entryJson.optString("barcode").takeUnless { it.isBlank() || it == "null" },
                            seatLabel = entryJson.optString("seatLabel").takeUnless { it.isBlank() || it == "null" },
                            action = PendingActionType.valueOf(entryJson.getString("action")),
                            mode = ScanMode.valueOf(entryJson.optString("mode", "Online")),
                            createdAt = entryJson.optLong("createdAt", System.currentTimeMillis()),
                            syncedAt = if (entryJson.has("syncedAt") && !entryJson.isNull("syncedAt")) {
                                // Only a present, non-null syncedAt is read as a number, so an
                                // entry saved with JSON null loads with syncedAt null.
                                entryJson.getLong("syncedAt")
                            } else {
                                null
                            },
                            sourceEmail = entryJson.optString("sourceEmail").takeUnless { it.isBlank() || it == "null" }
                        )
                    )
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Drops only the cached events and their load time. Queued actions and scan history stay on
     * disk.
     */
    fun clearSessionCache() {
        eventsFile.delete()
        metaFile.delete()
    }

    /**
     * Removes every file, including pending actions that were never sent.
     */
    fun clearAll() {
        clearSessionCache()
        pendingFile.delete()
        historyFile.delete()
    }

    /**
     * A null seat is written as JSON null. ticketsFromJson then gets null from optJSONObject and
     * builds no Seat.
     */
    private fun ticketsToJson(tickets: List<Ticket>): JSONArray {
        return JSONArray().apply {
            tickets.forEach { ticket ->
                put(
                    JSONObject()
                        .put("id", ticket.id)
                        .put("barcode", ticket.barcode)
                        .put("sector", ticket.sector)
                        .put("orderNumber", ticket.orderNumber)
                        .put("clientName", ticket.clientName)
                        .put("checkedIn", ticket.checkedIn)
                        .put("checkedAt", ticket.checkedAt)
                        .put("checkedOut", ticket.checkedOut)
                        .put(
                            "seat",
                            ticket.seat?.let {
                                JSONObject()
                                    .put("row", it.row)
                                    .put("number", it.number)
                            } ?: JSONObject.NULL
                        )
                )
            }
        }
    }

    /**
     * Uses the same keys as ticketsToJson. An element that is not an object makes getJSONObject
     * throw, and loadEvents catches that by returning no events at all.
     */
    private fun ticketsFromJson(json: JSONArray): List<Ticket> {
        return buildList {
            for (index in 0 until json.length()) {
                val ticketJson = json.getJSONObject(index)
                // Null when the seat key is absent or holds JSON null.
                val seatJson = ticketJson.optJSONObject("seat")

                // Stored JSON nulls come back from optString as the text "null"
                add(
                    Ticket(
                        id = ticketJson.getString("id"),
                        barcode = ticketJson.optString("barcode").takeUnless { it.isBlank() || it == "null" },
                        seat = seatJson?.let {
                            // A seat object lacking row or number gets an empty string for that
                            // field, not null.
                            Seat(
                                row = it.optString("row"),
                                number = it.optString("number")
                            )
                        },
                        sector = ticketJson.optString("sector").takeUnless { it.isBlank() || it == "null" },
                        orderNumber = if (ticketJson.has("orderNumber") && !ticketJson.isNull("orderNumber")) {
                            // orderNumber stays null unless the key is present and not JSON null.
                            // An absent key, which is what putting a null produces, also yields
                            // null.
                            ticketJson.getInt("orderNumber")
                        } else {
                            null
                        },
                        clientName = ticketJson.optString("clientName").trim(),
                        checkedIn = ticketJson.optBoolean("checkedIn", false),
                        checkedAt = ticketJson.optString("checkedAt").takeUnless { it.isBlank() || it == "null" },
                        checkedOut = ticketJson.optBoolean("checkedOut", false)
                    )
                )
            }
        }
    }
}
