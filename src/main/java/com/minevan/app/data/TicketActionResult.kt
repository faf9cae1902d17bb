/*
 * Either an updated ticket with a message, or only an error message.
 */
package com.minevan.app.data

sealed class TicketActionResult {
    data class Success(val ticket: Ticket, val message: String) : TicketActionResult()
    data class Error(val message: String) : TicketActionResult()
}
