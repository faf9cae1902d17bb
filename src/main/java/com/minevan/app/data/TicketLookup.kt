/*
 * Bundles one Ticket together with one Event in a single value.
 */
package com.minevan.app.data

data class TicketLookup(
    val ticket: Ticket,
    val event: Event
)
