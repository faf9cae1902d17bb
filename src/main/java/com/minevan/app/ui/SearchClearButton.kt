/*
 * Shows a clear button only while searchQuery is non-empty. Clicking it reports an empty string
 * through onSearchQueryChange.
 */
package com.minevan.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SearchClearButton(
	private val searchQuery: String,
	private val onSearchQueryChange: (String) -> Unit,
) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		if (searchQuery.isNotEmpty()) {
		    // Because remember sits inside the if, the lambda is dropped when the query becomes
		    // empty and is created again when the button reappears.
		    val onClick = remember(onSearchQueryChange) {
		        { onSearchQueryChange("") }
		    }
		    IconButton(
		        onClick = onClick,
		        content = clearSearchIcon,
		    )
		}
	}
}
