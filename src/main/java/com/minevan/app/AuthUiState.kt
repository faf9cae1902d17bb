/*
 * Sign-in form state. It starts at the Email step with empty fields and nothing loading.
 */
package com.minevan.app

data class AuthUiState(
    val step: AuthStep = AuthStep.Email,
    val email: String = "",
    val code: String = "",
    val isLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
