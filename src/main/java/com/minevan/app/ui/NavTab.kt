package com.minevan.app.ui

/**
 * Tabs of the bottom bar, in their order.
 */
enum class NavTab { Scan, Tickets, History, Profile }
