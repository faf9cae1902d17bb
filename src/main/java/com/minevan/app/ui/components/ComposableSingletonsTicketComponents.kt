/*
 * Keeps two button-label lambdas as shared values, so every caller reuses the same instance; each
 * shows a light-weight Text from a string resource.
 */
package com.minevan.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.minevan.app.R

internal object ComposableSingletonsTicketComponentsKt {
  /**
   * The RowScope receiver lets this be passed directly to a Row-based content slot, such as a
   * Material button's.
   */
  internal val enterButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.action_enter),
        fontWeight = FontWeight.Light,
    )
  }
  internal val exitButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.action_exit),
        fontWeight = FontWeight.Light,
    )
  }
}
