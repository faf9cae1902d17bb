/*
 * Holds one ticket's seat, holder, check-in state and list of recorded operations.
 */
package com.minevan.app.data

data class Ticket(
    val id: String,
    val barcode: String?,
    val seat: Seat?,
    val sector: String?,
    val orderNumber: Int?,
    val clientName: String,
    val checkedIn: Boolean,
    val checkedAt: String?,
    val checkedOut: Boolean,
    val operations: List<TicketOperation> = emptyList()
) {
    /**
     * Mirrors checkedIn only; checkedOut never changes this value.
     */
    val wasScanned: Boolean get() = checkedIn
}
