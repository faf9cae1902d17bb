/*
 * Suspends for one second, then clears the view model's splash flag to hide the splash.
 */
package com.minevan.app

import kotlinx.coroutines.delay

class SplashHider(
    private val model: AppViewModel
) {
    suspend operator fun invoke() {
        delay(1_000L)
        model._showSplash.value = false
    }
}
