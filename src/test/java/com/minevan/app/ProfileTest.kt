/*
 * Drives the signed-in app through Robolectric to check the profile screen: a check-in first, then
 * the version shown, a manual update check, and sign-out. After sign-out the cached events and the
 * access token are gone, while history and the past-events preference stay. A second test closes
 * the stub server before the profile opens, so a failed version check shows its error only when
 * the user asks for it.
 */
package com.minevan.app

import com.minevan.app.data.SessionRepository
import com.minevan.app.data.TicketsCache
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ProfileTest : AppTest() {
    @Test
    fun profileUpdateCheckAndLogout() {
        // The check-in leaves a history entry, so the later assertion that history outlives
        // sign-out has something to find.
        val screen = launchSignedIn().click("Билеты").click("Вечерний концерт").click("Иван Петров")
            .click("Впустить").waitFor("Проход выполнен")
        screen.click("<").click("<").click("Профиль").waitFor("staff@example.com").waitFor("Версия 1.0")
        screen.click("Проверить обновления").waitFor("Установлена актуальная версия").click("确定")

        val app = RuntimeEnvironment.getApplication()
        val repository = SessionRepository(app)
        // The preference is set before signing out, so reading it back afterwards shows that
        // sign-out keeps it.
        runBlocking { repository.setShowPastScanEvents(true) }
        screen.click("Выйти").waitFor("Получить код")
        val cache = TicketsCache(app)
        assertTrue(cache.loadEvents().isEmpty())
        assertTrue(cache.loadHistory().isNotEmpty())
        runBlocking {
            assertTrue(repository.getAccessToken().isEmpty())
            assertTrue(repository.showPastScanEvents.first())
        }
    }

    @Test
    fun unreachableVersionFileShowsOnlyOnTheManualCheck() {
        val screen = launchSignedIn()
        // Closing the server before the profile opens makes any version check fail; advancing the
        // looper clock lets such work run first.
        server.close()
        advance(100)
        screen.click("Профиль").waitFor("staff@example.com")
        assertTrue(!screen.has("Не удалось проверить обновления"))
        screen.click("Проверить обновления").waitFor("Не удалось проверить обновления")
    }
}
