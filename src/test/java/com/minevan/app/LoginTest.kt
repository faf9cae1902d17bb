package com.minevan.app

import com.minevan.app.data.SessionRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginTest : AppTest() {
    @Test
    fun signInWithEmailedCode() {
        val screen = launch()
        advance(2_100)
        screen.type("Email", "staff-example.com").click("Получить код").waitFor("Введите корректный email")

        screen.type("Email", "staff@example.com").click("Получить код").waitFor("Код из письма")
        screen.waitFor("Код отправлен на staff@example.com")
        val code = server.codeFor("staff@example.com")
        val wrong = if (code == "000000") "111111" else "000000"
        screen.type("Код из письма", wrong).waitFor("Неверный или просроченный код")

        screen.click("Изменить email").waitFor("Получить код")
        assertFalse(screen.has("Код из письма") || screen.has("Код отправлен"))
        screen.click("Получить код").waitFor("Отправить код ещё раз")
        val second = server.codeFor("staff@example.com")
        // Six digits submit by themselves; the tabs follow.
        screen.type("Код из письма", second).waitFor("История")
        screen.waitFor("Профиль")
        val repository = SessionRepository(RuntimeEnvironment.getApplication())
        runBlocking {
            assertTrue(repository.getAccessToken().isNotBlank())
            assertEquals("staff@example.com", repository.email.first())
        }
    }
}
