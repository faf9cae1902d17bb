package com.minevan.app.data

/**
 * expiresIn is the access token's lifetime in seconds.
 */
data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
)
