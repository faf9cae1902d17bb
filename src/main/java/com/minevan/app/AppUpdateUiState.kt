/*
 * Holds the app-update screen's state as immutable values. By default no update is known, nothing
 * is checking or downloading, progress is zero and no install file is pending.
 */
package com.minevan.app

import com.minevan.app.data.AppUpdateInfo
import java.io.File

data class AppUpdateUiState(
    val available: AppUpdateInfo? = null,
    val checking: Boolean = false,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val error: String? = null,
    val infoMessage: String? = null,
    val needsInstallPermission: Boolean = false,
    val pendingInstallFile: File? = null,
)
