/*
 * Records one ticket action with its event, client and scan mode; syncedAt stays null until set.
 */
package com.minevan.app.data

data class HistoryEntry(
    val id: String,
    val ticketId: String,
    val eventId: String,
    val eventName: String,
    val clientName: String,
    val barcode: String?,
    val seatLabel: String? = null,
    val action: PendingActionType,
    val mode: ScanMode,
    val createdAt: Long = System.currentTimeMillis(),
    val syncedAt: Long? = null,
    val sourceEmail: String? = null,
)
