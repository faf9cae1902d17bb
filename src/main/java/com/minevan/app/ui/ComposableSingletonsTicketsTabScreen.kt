/*
 * Holds reusable composable pieces for a tickets tab: headers, empty-state messages and spacers
 * for a lazy list of current and past events, plus placeholder and icon slots for a search field.
 * As top-level values, each lambda is created once and shared by every caller. Pieces with a
 * LazyItemScope receiver can only be passed to lazy-list item builders. The others fit plain slot
 * parameters.
 */
package com.minevan.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.minevan.app.R

/**
 * Gives a 4dp gap, half of listItemSpacer.
 */
internal val smallListItemSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(4.dp))
}
/**
 * Its 4dp top padding is smaller than the past header's 12dp, so the past section sits further
 * from the content above it.
 */
internal val currentEventsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.events_current),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Light,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
    )
}
/**
 * Alpha 0.55 is dimmer than the headers' 0.7. The 8dp bottom padding keeps the past header apart;
 * noPastEventsText has no padding.
 */
internal val noCurrentEventsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.no_current_events),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
        modifier = Modifier.padding(bottom = 8.dp),
    )
}
internal val pastEventsHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.events_past),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Light,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
    )
}
internal val noPastEventsText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.no_past_events),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
    )
}
/**
 * With softWrap off, one line and Visible overflow, a long hint is drawn past its bounds instead
 * of wrapping or being cut with an ellipsis.
 */
internal val searchTicketsPlaceholder: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.search_tickets_hint),
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Visible,
        softWrap = false,
    )
}
/**
 * It has a content description, unlike searchLeadingIcon, whose null description leaves it out of
 * accessibility services.
 */
internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.clear_search),
    )
}
/**
 * The end padding is applied outside the 18dp size, so the icon takes 20dp of width. The -6dp
 * offset then shifts the drawing left without changing that measured width.
 */
internal val searchLeadingIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Search,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
        modifier = Modifier
            .padding(end = 2.dp)
            .size(18.dp)
            .offset(x = (-6).dp),
    )
}
/**
 * Same 8dp gap as slotSpacer, but typed as a lazy-list item rather than a plain slot.
 */
internal val listItemSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
}
/**
 * It is the same 8dp gap as listItemSpacer, but for plain slots rather than lazy-list items.
 */
internal val slotSpacer: @Composable () -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
}
