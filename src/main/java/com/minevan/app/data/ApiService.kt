/*
 * Wraps a JSON-over-HTTP backend for login by emailed one-time code, session token renewal, and
 * loading and scanning tickets, turning responses into Event, Ticket and TicketOperation values.
 * Every public call runs on the IO dispatcher inside runCatching, so network, parse and
 * ApiException failures come back as a failed Result instead of being thrown. Tokens returned by
 * verifyOtp and refreshTokens are written to SessionRepository, and authorizedRequest reads them
 * back from there. Ticket calls go through authorizedRequest, which renews a near-expiry token
 * first and retries once after a 401. That renewal needs a stored refresh token, so verifyOtp has
 * to have succeeded at some point before.
 */
package com.minevan.app.data

import com.minevan.app.util.DateFormats
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ApiService(private val sessionRepository: SessionRepository) {

    /**
     * One client shared by all calls, with 20-second connect, read and write timeouts; it is
     * internal, so other code in the module can send requests with it.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * Serializes the refreshes started by ensureValidAccessToken and by the 401 retry in
     * authorizedRequest; a direct call to refreshTokens does not take it.
     */
    private val refreshMutex = Mutex()

    suspend fun requestOtp(email: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("email", email).toString()
                .toRequestBody(jsonMedia)
            val request = Request.Builder()
                .url("$baseUrl/api/mobile/auth/request-otp")
                .post(body)
                .header("Content-Type", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                val payload = response.body?.string().orEmpty().ifBlank { "{}" }
                val json = JSONObject(payload)
                // Both the HTTP status and the body's success flag must pass; a 200 reply without
                // success=true still fails.
                if (!response.isSuccessful || !json.optBoolean("success", false)) {
                    throw ApiException(json.optString("error", "Не удалось отправить код"), response.code)
                }
                json.optString("message", "OTP отправлен")
            }
        }
    }

    suspend fun verifyOtp(email: String, token: String): Result<AuthTokens> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("email", email)
                .put("token", token)
                .toString()

            val request = Request.Builder()
                .url("$baseUrl/api/mobile/auth/verify-otp")
                .post(body.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                val payload = response.body?.string().orEmpty().ifBlank { "{}" }
                val json = JSONObject(payload)
                if (!response.isSuccessful || !json.optBoolean("success", false)) {
                    throw ApiException(json.optString("error", "Неверный код"), response.code)
                }
                // The tokens are nested under "data" here, while refreshTokens reads them from the
                // top level of its reply.
                val data = json.getJSONObject("data")
                val tokens = AuthTokens(
                    accessToken = data.getString("accessToken"),
                    refreshToken = data.getString("refreshToken"),
                    expiresIn = data.optLong("expiresIn", 12 * 60 * 60)
                )
                sessionRepository.saveTokens(tokens)
                tokens
            }
        }
    }

    suspend fun refreshTokens(): Result<AuthTokens> = withContext(Dispatchers.IO) {
        runCatching {
            val refreshToken = sessionRepository.getRefreshToken()
            // A blank stored refresh token fails at once, with no network request.
            if (refreshToken.isBlank()) throw ApiException("Нет refresh token")

            val body = JSONObject().put("refreshToken", refreshToken).toString()
            val request = Request.Builder()
                .url("$baseUrl/api/mobile/auth/refresh")
                .post(body.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()

            client.newCall(request).execute().use { response ->
                val payload = response.body?.string().orEmpty().ifBlank { "{}" }
                val json = JSONObject(payload)
                if (!response.isSuccessful || !json.optBoolean("success", false)) {
                    throw ApiException(json.optString("error", "Сессия истекла"), response.code)
                }
                val tokens = AuthTokens(
                    accessToken = json.getString("accessToken"),
                    refreshToken = json.getString("refreshToken"),
                    expiresIn = json.optLong("expiresIn", 12 * 60 * 60)
                )
                // Overwrites the stored pair, so the next getAccessToken call returns the new
                // access token.
                sessionRepository.saveTokens(tokens)
                tokens
            }
        }
    }

    suspend fun getTickets(): Result<List<Event>> = withContext(Dispatchers.IO) {
        runCatching {
            val (code, json) = authorizedRequest(method = "GET", path = "/api/mobile/tickets")
            // A 2xx code is not enough; a reply that sets success to false, or has no success
            // flag, is also rejected.
            if (code !in 200..299 || !json.optBoolean("success", false)) {
                throw ApiException(json.optString("error", "Не удалось загрузить билеты"), code)
            }
            // A missing or non-array "data" gives an empty list rather than an error.
            parseEvents(json.optJSONArray("data") ?: JSONArray())
        }
    }

    suspend fun getTicket(ticketId: String): Result<Ticket> = withContext(Dispatchers.IO) {
        runCatching {
            val (code, json) = authorizedRequest(method = "GET", path = "/api/mobile/tickets/$ticketId")
            if (code !in 200..299 || !json.optBoolean("success", false)) {
                throw ApiException(json.optString("error", "Не удалось загрузить билет"), code)
            }
            parseTicket(json.getJSONObject("data"))
        }
    }

    /**
     * dateMillis is sent as the "date" field and defaults to the device clock at the moment of the
     * call.
     */
    suspend fun checkIn(ticketId: String, dateMillis: Long = System.currentTimeMillis()): Result<Ticket> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject().put("date", dateMillis).toString()
            val (code, json) = authorizedRequest(
                method = "POST",
                path = "/api/mobile/tickets/$ticketId/check-in",
                body = body.toRequestBody(jsonMedia)
            )
            if (code !in 200..299 || !json.optBoolean("success", false)) {
                throw ApiException(json.optString("error", "Ошибка check-in"), code)
            }
            parseTicket(json.getJSONObject("data"))
        }
    }

    /**
     * Posts to the check-out path with the isOut flag and the same "date" field as checkIn.
     */
    suspend fun checkOut(
        ticketId: String,
        isOut: Boolean,
        dateMillis: Long = System.currentTimeMillis()
    ): Result<Ticket> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("isOut", isOut)
                .put("date", dateMillis)
                .toString()
            val (code, json) = authorizedRequest(
                method = "POST",
                path = "/api/mobile/tickets/$ticketId/check-out",
                body = body.toRequestBody(jsonMedia)
            )
            if (code !in 200..299 || !json.optBoolean("success", false)) {
                throw ApiException(json.optString("error", "Ошибка check-out"), code)
            }
            parseTicket(json.getJSONObject("data"))
        }
    }

    /**
     * Returns the raw status code and the parsed body; callers decide success. Refresh failures
     * are thrown from here and end up in the caller's runCatching.
     */
    internal suspend fun authorizedRequest(
        method: String,
        path: String,
        body: RequestBody? = null
    ): Pair<Int, JSONObject> {
        ensureValidAccessToken()
        var accessToken = sessionRepository.getAccessToken()
        val first = authorizedRequestCall(path, method, body, accessToken)
        // Any status other than 401 is returned as is, including other errors, so only an expired
        // or rejected token causes a retry.
        if (first.first != 401) return first

        // Token was rejected: refresh once and retry with the new one
        refreshMutex.withLock {
            // Renews without re-checking the stored token, so every caller that got a 401 performs
            // its own refresh, one after another under the lock.
            refreshTokens().getOrThrow()
        }
        accessToken = sessionRepository.getAccessToken()
        // The retry result is returned even if it is another 401; there is no further loop.
        return authorizedRequestCall(path, method, body, accessToken)
    }

    private fun authorizedRequestCall(
        path: String,
        method: String,
        body: RequestBody?,
        accessToken: String
    ): Pair<Int, JSONObject> {
        // Only GET and POST are built; any other method throws IllegalStateException. A POST with
        // no body sends an empty request body.
        val request = when (method) {
            "GET" -> Request.Builder()
                .url("$baseUrl$path")
                .get()
                .header("Authorization", "Bearer $accessToken")
                .build()
            "POST" -> Request.Builder()
                .url("$baseUrl$path")
                .post(body ?: ByteArray(0).toRequestBody())
                .header("Authorization", "Bearer $accessToken")
                .header("Content-Type", "application/json")
                .build()
            else -> error("Unsupported method $method")
        }

        client.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty().ifBlank { "{}" }
            // A body that is not valid JSON becomes an empty object, so callers see success
            // missing and raise their fallback message with the real status code.
            val json = runCatching { JSONObject(payload) }.getOrElse { JSONObject() }
            return response.code to json
        }
    }

    /**
     * Refreshes when the token is within one minute of expiry or when no access token is stored.
     * Example: expiresAt = 1,000,000 and now = 950,000 gives 950,000 > 940,000, so it refreshes.
     * An expiresAt of 0 or less counts as no expiry, so only a blank token triggers a refresh.
     */
    private suspend fun ensureValidAccessToken() {
        val expiresAt = sessionRepository.getExpiresAt()
        // Refresh one minute before expiry
        val needsRefresh = expiresAt > 0 && System.currentTimeMillis() > expiresAt - 60_000
        if (!needsRefresh && sessionRepository.getAccessToken().isNotBlank()) return
        // The condition is checked again under the lock. A caller that waited while another one
        // refreshed finds a fresh token and skips its own refresh.
        refreshMutex.withLock {
            // Another caller may have refreshed while we waited for the lock
            val recentlyRefreshed = sessionRepository.getAccessToken().isBlank().not() &&
                (sessionRepository.getExpiresAt() <= 0 ||
                    System.currentTimeMillis() <= sessionRepository.getExpiresAt() - 60_000)
            if (!recentlyRefreshed) {
                refreshTokens().getOrThrow()
            }
        }
    }

    private fun parseEvents(array: JSONArray): List<Event> {
        val items = mutableListOf<Event>()
        for (i in 0 until array.length()) {
            val eventObj = array.getJSONObject(i)
            // Events without a tickets array get an empty ticket list.
            val ticketsArr = eventObj.optJSONArray("tickets") ?: JSONArray()
            items.add(
                Event(
                    id = eventObj.getString("id"),
                    name = eventObj.optString("name"),
                    date = eventObj.optString("date"),
                    tickets = parseTickets(ticketsArr)
                )
            )
        }
        return items
    }

    private fun parseTickets(array: JSONArray): List<Ticket> {
        val tickets = mutableListOf<Ticket>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            tickets.add(parseTicket(item))
        }
        return tickets
    }

    internal fun parseTicket(obj: JSONObject): Ticket {
        val seatObj = obj.optJSONObject("seat")
        // Seat data is read either from a nested "seat" object, trying several key spellings, or
        // from flat keys on the ticket itself; the nested object wins when present.
        val seat = when {
            seatObj != null -> {
                val row = seatObj.optString("row").ifBlank { seatObj.optString("Row") }
                val number = seatObj.optString("number")
                    .ifBlank { seatObj.optString("seat") }
                    .ifBlank { seatObj.optString("Number") }
                    .ifBlank { seatObj.optString("place") }
                // A seat with both row and number blank is treated as no seat at all.
                if (row.isBlank() && number.isBlank()) null else Seat(row, number)
            }
            obj.has("row") || obj.has("seatNumber") || obj.has("place") -> {
                val row = obj.optString("row")
                val number = obj.optString("seatNumber")
                    .ifBlank { obj.optString("place") }
                    .ifBlank { obj.optString("seat") }
                if (row.isBlank() && number.isBlank()) null else Seat(row, number)
            }
            else -> null
        }
        return Ticket(
            id = obj.getString("id"),
            barcode = obj.optString("barcode").takeIf { it.isNotBlank() && it != "null" },
            seat = seat,
            sector = obj.optString("sector").takeIf { it.isNotBlank() && it != "null" },
            orderNumber = if (obj.has("orderNumber") && !obj.isNull("orderNumber")) obj.getInt("orderNumber") else null,
            clientName = obj.optString("clientName").trim(),
            checkedIn = obj.optBoolean("checkedIn", false),
            checkedAt = obj.optString("checkedAt").takeIf { it.isNotBlank() && it != "null" },
            checkedOut = obj.optBoolean("checkedOut", false),
            operations = parseTicketOperations(obj)
        )
    }

    private fun parseTicketOperations(obj: JSONObject): List<TicketOperation> {
        // Operations come from the first array found among transactions, operations, history and
        // scans; later keys are ignored once one is present.
        val arr = obj.optJSONArray("transactions")
            ?: obj.optJSONArray("operations")
            ?: obj.optJSONArray("history")
            ?: obj.optJSONArray("scans")
            ?: return emptyList()
        val ticketId = obj.optString("id")
        val operations = mutableListOf<TicketOperation>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects, or whose type or time cannot be worked out, are
            // skipped rather than failing the whole ticket.
            val item = arr.optJSONObject(i) ?: continue
            val type = parseOperationAction(item) ?: continue
            val at = parseOperationTime(item) ?: continue
            // Without an id or _id, one is built from ticket id, action and time, e.g.
            // "t1-CheckIn-5000".
            val id = item.optString("id")
                .ifBlank { item.optString("_id") }
                .ifBlank { "$ticketId-${type.name}-$at" }
            // Only a mode of "offline", in any letter case, gives Offline; missing or other values
            // give Online.
            val source = when (item.optString("mode").lowercase()) {
                "offline" -> ScanMode.Offline
                else -> ScanMode.Online
            }
            val sourceObj = item.optJSONObject("source")
            val sourceEmail = sourceObj?.optString("email")?.takeIf { it.isNotBlank() && it != "null" }
            val sourceRole = sourceObj?.optString("role")?.takeIf { it.isNotBlank() && it != "null" }
            operations.add(
                TicketOperation(
                    id = id,
                    action = type,
                    createdAt = at,
                    mode = source,
                    sourceEmail = sourceEmail,
                    sourceRole = sourceRole
                )
            )
        }
        return operations
    }

    private fun parseOperationAction(op: JSONObject): PendingActionType? {
        // The first non-blank of typeTransaction, type, action and kind is used.
        val type = op.optString("typeTransaction")
            .ifBlank { op.optString("type") }
            .ifBlank { op.optString("action") }
            .ifBlank { op.optString("kind") }
        // Exact backend names are matched first; any other value is lower-cased and matched by
        // substring.
        return when (type) {
            "ScannedBackTicket" -> PendingActionType.Return
            "ScannedOutTicket" -> PendingActionType.CheckOut
            "ScannedInTicket" -> PendingActionType.CheckIn
            else -> {
                val normalized = type.lowercase()
                when {
                    // Order matters: back/return is tested before out, and out before in. For
                    // example, "checkout" contains "out" and becomes CheckOut, and "return_in"
                    // becomes Return. A bare "in" is a Return only when isOut is present and
                    // false; with isOut missing it falls through to CheckIn.
                    normalized.contains("back") || normalized.contains("return") || (normalized == "in" && !op.optBoolean("isOut", true)) -> PendingActionType.Return
                    normalized.contains("out") || normalized.contains("checkout") || normalized.contains("check_out") || normalized.contains("exit") || (normalized.contains("check") && op.optBoolean("isOut", false)) -> PendingActionType.CheckOut
                    // Any value that contains "in" ends up here, so a type such as "scan_in" gives
                    // CheckIn.
                    normalized.contains("in") || normalized.contains("checkin") || normalized.contains("check_in") || normalized.contains("enter") || normalized.contains("проход") -> PendingActionType.CheckIn
                    else -> null
                }
            }
        }
    }

    private fun parseOperationTime(op: JSONObject): Long? {
        // The first non-blank of five time keys is used.
        val raw = op.optString("createdAt")
            .ifBlank { op.optString("checkedAt") }
            .ifBlank { op.optString("at") }
            .ifBlank { op.optString("date") }
            .ifBlank { op.optString("timestamp") }
        if (raw.isNotBlank()) {
            // An ISO date gives the time value from the parsed date; otherwise the text must be a
            // plain number, so "12345" gives 12345. Text that is neither gives null and the
            // operation is skipped.
            val iso = DateFormats.parseIso(raw)?.time
            if (iso != null) return iso
            return raw.toLongOrNull()
        }
        // Used only when none of the text keys is present, and only a positive createdAtMs is
        // accepted.
        return op.optLong("createdAtMs", 0L).takeIf { it > 0 }
    }

    companion object {
        /**
         * A getter, so ApiConfig.BASE_URL is read on every request instead of being copied once.
         */
        private val baseUrl get() = ApiConfig.BASE_URL
    }
}
