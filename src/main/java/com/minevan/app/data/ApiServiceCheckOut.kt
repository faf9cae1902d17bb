/*
 * Asks the server to check a ticket out at a given moment, on the IO dispatcher, sending the isOut
 * flag with the ISO UTC date. Any exception thrown inside, including a server rejection, comes
 * back as a failed Result.
 */
package com.minevan.app.data

import com.minevan.app.util.DateFormats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ApiService.checkOut(
    ticketId: String,
    isOut: Boolean,
    dateMillis: Long
): Result<Ticket> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject()
            .put("ticketId", ticketId)
            .put("isOut", isOut)
            .put("date", DateFormats.toIsoUtc(dateMillis))
            .toString()
            .toRequestBody(jsonMedia)
        val (code, json) = authorizedRequest("POST", "/api/mobile/tickets/checkout", body)
        // A missing success flag is treated as false, so only an explicit success passes, and the
        // status code is kept on the exception.
        if (!json.optBoolean("success", false)) {
            throw ApiException(json.optString("error", "Ошибка checkout"), code)
        }
        parseTicket(json.getJSONObject("data"))
    }
}
