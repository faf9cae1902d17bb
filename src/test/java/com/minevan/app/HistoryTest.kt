package com.minevan.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTest() {
    @Test
    fun newestFirstWithoutDuplicates() {
        val screen = launchSignedIn().click("Билеты").click("Вечерний концерт").click("Иван Петров")
            .click("Впустить").waitFor("Проход выполнен")
        screen.click("<").click("Иван Петров").click("Выпустить").waitFor("Выход выполнен")
        StubClient(server).post("/api/mobile/tickets/t-102/check-in", "{}") // another device
        screen.click("<").click("<").click("Синхронизировать")

        screen.click("История").waitFor("Анна Смирнова")
        val texts = screen.texts()
        // Newest first: Anna's entry by the other device, Ivan's exit and entry, each once, then the
        // past event's check-in that the server reports without operations.
        val names = listOf("Анна Смирнова", "Иван Петров", "Иван Петров", "Пётр Сидоров")
        assertEquals(names, texts.filter { it in names })
        assertEquals(listOf("Вход", "Выход", "Вход", "Вход"), texts.filter { it == "Вход" || it == "Выход" })
        assertEquals(listOf("other@example.com", "staff@example.com", "staff@example.com"), texts.filter { it.endsWith("@example.com") })
        assertEquals(2, texts.count { it == "Сектор Партер, Ряд 3, Место 12" })
        assertEquals(3, texts.count { it == "Вечерний концерт" })
        assertEquals(listOf("1000000002", "1000000001", "1000000001"), texts.filter { it.startsWith("100000000") })
    }
}
