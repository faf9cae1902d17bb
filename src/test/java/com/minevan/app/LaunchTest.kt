package com.minevan.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {
    @Test
    fun splashForTwoSecondsThenLogin() {
        val screen = launch()
        advance(1_900)
        assertTrue(screen.has("Сканер билетов"))
        assertFalse(screen.has("Получить код"))
        advance(200)
        screen.waitFor("Получить код")
    }

    @Test
    fun storedSessionOpensTheTabsAndSyncs() {
        signIn()
        val screen = launch()
        advance(2_100)
        screen.waitFor("Профиль").click("Билеты").waitFor("Вечерний концерт")
    }
}
