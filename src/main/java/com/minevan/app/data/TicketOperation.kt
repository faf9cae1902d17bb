/*
 * Records one ticket action; mode defaults to Online, and source email and role default to null.
 */
package com.minevan.app.data

data class TicketOperation(
    val id: String,
    val action: PendingActionType,
    val createdAt: Long,
    val mode: ScanMode = ScanMode.Online,
    val sourceEmail: String? = null,
    val sourceRole: String? = null
)
