/*
 * Describes one queued ticket action for an event, optionally tied to a history id.
 */
package com.minevan.app.data

data class PendingAction(
    val id: String,
    val ticketId: String,
    val eventId: String,
    val type: PendingActionType,
    val historyId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
