/*
 * Names the three pages of the tickets section: events, tickets and detail.
 */
package com.minevan.app.ui

enum class TicketsPage {
    Events,
    Tickets,
    Detail,
}
