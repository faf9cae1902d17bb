package com.minevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineTest : AppTest() {
    private fun scanOffline(): Screen {
        grantCamera()
        return launchSignedIn().click("Начать").click("Офлайн").click("Вечерний концерт")
            .waitFor("Офлайн-режим")
            .scan("1000000001").click("Впустить").waitFor("Проход сохранён офлайн")
            .waitFor("Не отправлено: 1")
    }

    @Test
    fun offlineActionIsQueuedThenSent() {
        val screen = scanOffline()
        screen.click("Отправить отсканированные")
        waitUntil { !screen.has("Не отправлено") }
        screen.click("Закрыть").click("История").waitFor("Иван Петров")
        assertFalse(screen.has("Не синхронизировано"))
        // The local entry and the server's copy of the same operation are one entry.
        assertEquals(1, screen.texts().count { it == "Иван Петров" })
        screen.click("Билеты").waitFor("В зале: 1 из 3")
    }

    @Test
    fun queueHistoryEventsAndSettingSurviveARestart() {
        scanOffline().click("Назад").toggle().waitFor("Прошедший фестиваль")
        closeActivities()
        server.close() // the restart happens offline: only what was stored can show

        val screen = launchAgain()
        assertTrue(screen.texts().contains("1")) // queued-actions badge
        screen.click("История").waitFor("Не синхронизировано")
        screen.click("Билеты").waitFor("Есть действия, не отправленные на сервер")
        assertTrue(screen.texts().any { it.startsWith("Синхронизировано: ") && !it.endsWith("—") })
        screen.waitFor("В зале: 1 из 3")
        screen.click("Скан").click("Начать").click("Офлайн").waitFor("Прошедший фестиваль")
    }
}
