/*
 * Exchanges an email and one-time code for access and refresh tokens on the IO dispatcher, posting
 * JSON directly through the shared client without authorization. Any failure, from HTTP errors to
 * missing fields, is returned as a failed Result rather than thrown.
 */
package com.minevan.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ApiService.verifyOtp(email: String, token: String): Result<AuthTokens> =
    withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("email", email)
                .put("token", token)
                .toString()
                .toRequestBody(jsonMedia)
            val request = Request.Builder()
                .url("${ApiConfig.BASE_URL}/api/mobile/auth/verify")
                .post(body)
                .header("Content-Type", "application/json")
                .build()
            client.newCall(request).execute().use { response ->
                // Missing or blank body is treated as an empty JSON object.
                val raw = response.body?.string()?.takeIf { it.isNotBlank() } ?: "{}"
                val json = JSONObject(raw)
                // A rejected code may still arrive with a 2xx status, so the success flag is
                // checked as well; the exception carries no status code.
                if (!response.isSuccessful || !json.optBoolean("success", false)) {
                    throw ApiException(json.optString("error", "Неверный или просроченный код"))
                }
                // getString throws when either token is missing, which runCatching turns into a
                // failure, while a missing expiresIn falls back to 43200.
                AuthTokens(
                    accessToken = json.getString("accessToken"),
                    refreshToken = json.getString("refreshToken"),
                    expiresIn = json.optLong("expiresIn", 43200)
                )
            }
        }
    }
