/*
 * Wraps a fixed online flag, so invoking it passes that flag to the view model.
 */
package com.minevan.app

class NetworkAvailabilityUpdate(
    private val model: AppViewModel,
    private val online: Boolean
) {
    operator fun invoke() {
        model.onNetworkAvailabilityChanged(online)
    }
}
