package com.minevan.app

import com.minevan.app.data.ApiException
import com.minevan.app.data.ApiService
import com.minevan.app.data.AuthTokens
import com.minevan.app.data.SessionRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest : AppTest() {
    // Tokens live 61 s, so one second later they are inside the app's one-minute margin.
    override val serverOptions = arrayOf("--token-ttl", "61")

    @Test
    fun accessTokenIsRenewedBeforeExpiryAndAfterA401() = runBlocking {
        signIn()
        val repository = SessionRepository(RuntimeEnvironment.getApplication())
        val api = ApiService(repository)
        val first = repository.getAccessToken()
        Thread.sleep(1_100)
        assertEquals(3, api.getTickets().getOrThrow().size)
        val renewed = repository.getAccessToken()
        assertNotEquals(first, renewed)

        // A token the server no longer knows: one refresh, then the call is retried.
        repository.saveTokens(AuthTokens("revoked", repository.getRefreshToken(), 3_600))
        assertEquals("t-101", api.getTicket("t-101").getOrThrow().id)
        assertTrue(repository.getAccessToken() !in listOf("revoked", renewed))

        // A refresh the server refuses fails the call.
        repository.saveTokens(AuthTokens("revoked", "unknown", 3_600))
        val failure = api.getTickets().exceptionOrNull() as ApiException
        assertEquals(401, failure.code)
        assertEquals("Сессия истекла", failure.message)
    }
}
