/*
 * Asks the server to send a one-time code to an email address, without the authorization used by
 * the ticket calls. It posts JSON straight through the shared client on the IO dispatcher, and all
 * failures come back as a failed Result.
 */
package com.minevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ApiService.requestOtp(email: String): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val body = JSONObject().put("email", email).toString().toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url("${ApiConfig.BASE_URL}/api/mobile/auth/request")
            .post(body)
            .header("Content-Type", "application/json")
            .build()
        client.newCall(request).execute().use { response ->
            // Missing or blank body is treated as an empty JSON object.
            val raw = response.body?.string()?.takeIf { it.isNotBlank() } ?: "{}"
            val json = JSONObject(raw)
            // Both a non-2xx response and a 2xx body lacking success=true fail; this ApiException
            // gets no status, so its code stays 0.
            if (!response.isSuccessful || !json.optBoolean("success", false)) {
                throw ApiException(json.optString("error", "Не удалось отправить код"))
            }
            // The server's message is returned for display, with a fixed text when the field is
            // absent.
            json.optString("message", "Код отправлен")
        }
    }
}
