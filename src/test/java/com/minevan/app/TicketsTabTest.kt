/*
 * Checks the tickets tab against the stub server's data. Events are grouped into current and past
 * in a fixed order with ticket and scan counts, and a search by name, order number or barcode
 * narrows the ticket list. A ticket can be let in and then out. A check-in made by another device
 * wins over the local state, and with the server gone a check-in is stored offline and counted on
 * the tab.
 */
package com.minevan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TicketsTabTest : AppTest() {
    @Test
    fun eventsAndTheirTickets() {
        val screen = launchSignedIn().click("Билеты").waitFor("Вечерний концерт")
        val texts = screen.texts()
        val order = listOf("Текущие мероприятия", "Вечерний концерт", "Утренний спектакль", "Прошедшие мероприятия", "Прошедший фестиваль")
        // Filtering the screen texts down to these labels keeps their screen order, so sections
        // and events must appear exactly in this sequence.
        assertEquals(order, texts.filter { it in order })
        assertTrue(texts.contains("Билетов: 3"))
        assertTrue(texts.contains("Отсканировано: 1 из 1"))
        // The sync time must be filled in rather than left as the dash placeholder.
        assertTrue(texts.any { it.startsWith("Синхронизировано: ") && !it.endsWith("—") })

        screen.click("Вечерний концерт").waitFor("В зале: 0 из 3")
        screen.type("Имя, штрихкод или номер заказа", "анна").waitFor("Анна Смирнова")
        assertFalse(screen.has("Иван Петров"))
        // type() finds the field by the text it currently shows, so each new query is typed over
        // the previous one.
        screen.type("анна", "5002").waitFor("Олег Козлов")
        assertFalse(screen.has("Анна Смирнова"))
        screen.type("5002", "1000000001").waitFor("Иван Петров")
        assertFalse(screen.has("Олег Козлов"))
    }

    @Test
    fun enterAndExitTheHall() {
        val screen = launchSignedIn().click("Билеты").click("Вечерний концерт").click("Иван Петров")
        screen.waitFor("Статус: Не в зале").click("Впустить").waitFor("Проход выполнен")
        screen.waitFor("Статус: В зале")
        screen.click("<").click("Иван Петров").click("Выпустить").waitFor("Выход выполнен")
        screen.waitFor("Статус: Вышел")

        // Another device lets Anna in meanwhile: the server's state wins.
        val other = StubClient(server)
        other.post("/api/mobile/tickets/t-102/check-in", "{}")
        // The exit action shows that the app displays the server's state for Anna, not its own.
        screen.click("<").click("Анна Смирнова").waitFor("Выпустить")

        // Without the server the action is kept for later.
        server.close()
        screen.click("<").click("Олег Козлов").click("Впустить").waitFor("Проход сохранён офлайн")
        screen.click("<").click("<").waitFor("Есть действия, не отправленные на сервер")
        assertTrue(screen.texts().contains("1")) // the badge on the Tickets tab
    }
}
