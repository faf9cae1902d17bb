/*
 * Tests ApiService's parsing and error handling without the stub server. parseTicket gets
 * hand-written JSON to show which seat shapes, blank or "null" strings and history records it
 * accepts. getTickets runs against a local HttpServer that answers with an HTML error page. The
 * repository and the service use the Robolectric application, so saved tokens land where the
 * service reads them.
 */
package com.minevan.app.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private val repository = SessionRepository(RuntimeEnvironment.getApplication())
    private val api = ApiService(repository)

    /**
     * parseTicket needs no network; each case is one JSON object.
     */
    private fun ticket(json: String) = api.parseTicket(JSONObject(json))

    @Test
    fun seatFormsTheServerSends() {
        // A seat object with "Row" and "place" wins over the top-level row and seatNumber.
        assertEquals(Seat("4", "9"), ticket("""{"id":"a","seat":{"Row":"4","place":"9"},"row":"1","seatNumber":"1"}""").seat)
        // A seat without a row keeps an empty row rather than giving no seat.
        assertEquals(Seat("", "9"), ticket("""{"id":"a","seat":{"seat":"9"}}""").seat)
        // A seat with a blank row and number gives no seat, and the top-level row alone does not
        // bring one back.
        assertNull(ticket("""{"id":"a","seat":{"row":"","number":""},"row":"1"}""").seat)
        // With no seat object, the top-level row and place form the seat.
        assertEquals(Seat("2", "5"), ticket("""{"id":"a","row":"2","place":"5"}""").seat)
        // The string "null", an empty string and JSON null all read as absent, and the client name
        // is trimmed.
        val plain = ticket("""{"id":"a","barcode":"null","sector":"","orderNumber":null,"clientName":"  Ann  "}""")
        assertNull(plain.barcode)
        assertNull(plain.sector)
        assertNull(plain.orderNumber)
        assertEquals("Ann", plain.clientName)
    }

    @Test
    fun operationNamesTimesAndModes() {
        val operations = ticket(
            """{"id":"t","history":[
                {"typeTransaction":"ScannedBackTicket","createdAt":"2025-12-17T19:33:20Z","mode":"OFFLINE","source":{"email":"a@b.c","role":"null"}},
                {"type":"checkout","at":"1766000000000"},
                {"action":"in","isOut":false,"createdAtMs":1766000000000},
                {"kind":"check","isOut":true,"date":"2025-12-17T19:33:20Z"},
                {"type":"Проход","timestamp":"2025-12-17"},
                {"type":"scan","createdAt":"2025-12-17T19:33:20Z"},
                {"type":"checkin"},
                "not an object"
            ]}""",
        ).operations
        // Of the eight records only five become operations, kept in the listed order; the entry
        // that is not an object is among those skipped.
        assertEquals(
            listOf(PendingActionType.Return, PendingActionType.CheckOut, PendingActionType.Return, PendingActionType.CheckOut, PendingActionType.CheckIn),
            operations.map { it.action },
        )
        // The string "1766000000000" under "at" is read as epoch milliseconds.
        assertEquals(1_766_000_000_000L, operations[1].createdAt)
        // The mode comes from the record when given ("OFFLINE") and is Online otherwise.
        assertEquals(listOf(ScanMode.Offline, ScanMode.Online), operations.take(2).map { it.mode })
        assertEquals("a@b.c", operations[0].sourceEmail)
        // A role given as the string "null" reads as absent.
        assertNull(operations[0].sourceRole)
        // With no id in the record, the id is built from the ticket id, the action name and the
        // time: t, CheckOut and 1766000000000.
        assertEquals("t-CheckOut-1766000000000", operations[1].id)
    }

    @Test
    fun nonJsonErrorPageGivesTheDefaultMessageWithItsStatus() = runBlocking {
        val page = "<html><body>Bad gateway</body></html>".toByteArray()
        // Port 0 lets the system pick a free port, read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(502, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
        }
        server.start()
        try {
            // The service reads its base URL from this system property, the same one StubServer
            // sets.
            System.setProperty("scanner.api.url", "http://127.0.0.1:${server.address.port}")
            // Tokens valid for an hour let the request go out without a refresh first.
            repository.saveTokens(AuthTokens("access", "refresh", 3_600))
            val failure = api.getTickets().exceptionOrNull() as ApiException
            // An HTML body gives the call's default message, and the 502 status is still kept.
            assertEquals("Не удалось загрузить билеты", failure.message)
            assertEquals(502, failure.code)
        } finally {
            server.stop(0)
            // Clearing the repository keeps these tokens from reaching later tests.
            repository.clear()
        }
    }
}
