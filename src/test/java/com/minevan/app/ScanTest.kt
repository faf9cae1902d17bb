/*
 * Walks the scanning flow of the signed-in app. The sample QR link opens as a view intent, and the
 * event list hides past events until its switch is flipped, which also stores the preference. The
 * camera permission is asked for before the scanner shows, and decoded codes are handed straight
 * to the camera view. A code of another event leaves the scanner running, a known ticket can be
 * let in, and scanning it again offers the exit action instead.
 */
package com.minevan.app

import android.Manifest
import android.content.Intent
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest : AppTest() {
    @Test
    fun scanTicketsOfTheChosenEvent() {
        val screen = launchSignedIn().waitFor("Начать")
        screen.click("Пример QR-кода")
        val opened = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://stageon.example", opened.dataString)

        screen.click("Начать").click("Онлайн").waitFor("Вечерний концерт")
        assertFalse(screen.has("Прошедший фестиваль"))
        // toggle() needs exactly one switch on screen; flipping it also stores the preference that
        // is read back from the repository next.
        screen.toggle().waitFor("Прошедший фестиваль")
        assertTrue(runBlocking { SessionRepository(RuntimeEnvironment.getApplication()).showPastScanEvents.first() })

        screen.click("Вечерний концерт").waitFor("Для сканирования нужен доступ к камере")
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen.activity).lastRequestedPermission.requestedPermissions.single())
        // The permission is granted before the retry, so the second request finds it held and the
        // scanner opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        screen.click("Разрешить").waitFor("Наведите камеру на код билета")

        screen.scan("9000000001") // a ticket of another event: scanning goes on
        assertFalse(screen.has("Впустить"))
        screen.scan("1000000002").waitFor("Анна Смирнова").click("Впустить").waitFor("Проход выполнен")
        screen.click("Продолжить сканирование").waitFor("Наведите камеру на код билета")
        // The same ticket is now in the hall, so the exit action is offered instead of entry.
        screen.scan("1000000002").waitFor("Выпустить")

        screen.click("Назад").waitFor("Выберите мероприятие")
        screen.click("Закрыть").waitFor("Начать")
    }
}
