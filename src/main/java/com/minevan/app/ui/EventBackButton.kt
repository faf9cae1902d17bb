/*
 * Turns a back action into a composable lambda. It draws a CircleBackButton whose click first runs
 * clearSearchFocus with the stored focus manager and keyboard controller, then calls onBack.
 */
package com.minevan.app.ui

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.minevan.app.ui.components.CircleBackButton

class EventBackButton(
	private val focusManager: FocusManager,
	private val keyboardController: SoftwareKeyboardController,
	private val onBack: () -> Unit,
) : @Composable () -> Unit {
	@SuppressLint("ComposableNaming")
	@Composable
	override fun invoke() {
		// Keyed on all three constructor values, so recompositions of one instance reuse the same
		// click lambda.
		val onClick = remember(focusManager, keyboardController, onBack) {
		    {
		        clearSearchFocus(focusManager, keyboardController)
		        onBack()
		    }
		}
		CircleBackButton(onClick = onClick)
	}
}
