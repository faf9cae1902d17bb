package com.minevan.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest : AppTest() {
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
