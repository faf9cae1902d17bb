package com.minevan.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NetworkTest : AppTest() {
    private val connectivity get() =
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun setOnline(online: Boolean) {
        val shadow = shadowOf(connectivity)
        if (online) {
            shadow.setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
            )
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadow.setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            shadow.networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        } else {
            val lost = connectivity.activeNetwork
            shadow.setActiveNetworkInfo(null)
            shadow.networkCallbacks.forEach { it.onLost(lost!!) }
        }
    }

    @Test
    fun connectionChangesSwitchTheScanMode() {
        grantCamera()
        setOnline(true)
        val screen = launchSignedIn().click("Начать").click("Онлайн").click("Вечерний концерт").waitFor("Онлайн-режим")
        setOnline(false)
        screen.waitFor("Офлайн-режим")
        val listFetches = { server.console().count { it == "GET /api/mobile/tickets" } }
        val before = listFetches()
        setOnline(true)
        screen.waitFor("Онлайн-режим")
        waitUntil { listFetches() > before } // a reconnect syncs quietly

        // A session started offline stays offline.
        screen.click("Назад").click("Назад").click("Офлайн").click("Вечерний концерт").waitFor("Офлайн-режим")
        setOnline(false)
        setOnline(true)
        advance(100)
        assertTrue(screen.has("Офлайн-режим"))
    }
}
