/*
 * Asks the server to check a ticket in at a given moment, running the network work on the IO
 * dispatcher. The moment is sent as an ISO UTC string, and any exception thrown inside is returned
 * as a failed Result instead of propagating.
 */
package com.minevan.app.data

import com.minevan.app.util.DateFormats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ApiService.checkIn(ticketId: String, dateMillis: Long): Result<Ticket> =
    withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("ticketId", ticketId)
                .put("date", DateFormats.toIsoUtc(dateMillis))
                .toString()
                .toRequestBody(jsonMedia)
            val (code, json) = authorizedRequest("POST", "/api/mobile/tickets/checkin", body)
            // A body without success set to true counts as failure, and the HTTP code from
            // authorizedRequest travels with the exception.
            if (!json.optBoolean("success", false)) {
                throw ApiException(json.optString("error", "Ошибка погашения"), code)
            }
            parseTicket(json.getJSONObject("data"))
        }
    }
