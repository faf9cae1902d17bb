package com.minevan.app

import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer()
        clearStoredSession()
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun splashForTwoSecondsThenLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = Screen(activity)
        advance(1_900)
        assertTrue(screen.has("Сканер билетов"))
        assertFalse(screen.has("Получить код"))
        advance(200)
        screen.waitFor("Получить код")
    }
}
