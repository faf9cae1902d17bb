/*
 * Tracks whether the active network offers internet and reports the result to a callback. start
 * registers a ConnectivityManager callback for internet-capable networks and reports the current
 * state at once. Each later network event re-queries the active network rather than using the
 * event's own network. stop undoes the registration.
 */
package com.minevan.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkMonitor(
    context: Context,
    private val onOnlineChanged: (Boolean) -> Unit,
) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * The callback can fire repeatedly with an unchanged value, since every event reports a fresh
     * isOnline result.
     */
    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onOnlineChanged(isOnline())
            }

            override fun onLost(network: Network) {
                onOnlineChanged(isOnline())
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                onOnlineChanged(isOnline())
            }
        }

    fun start() {
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // A registration failure is ignored, and the current state is still reported below.
        runCatching { connectivityManager.registerNetworkCallback(request, callback) }
        onOnlineChanged(isOnline())
    }

    fun stop() {
        // Unregister errors are ignored, such as stopping without a successful start.
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
    }

    fun isOnline(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
