/*
 * Suspending function object that moves the held LazyListState to item 0 with scrollToItem, which
 * jumps there without animation.
 */
package com.minevan.app.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

private class TicketListScrollToTop(
    private val ticketListState: LazyListState
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ticketListState.scrollToItem(0)
    }
}
