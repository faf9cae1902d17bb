/*
 * An update check ends as an available update, up to date, or an error.
 */
package com.minevan.app.data

sealed class UpdateCheckResult {
    data class Available(val info: AppUpdateInfo) : UpdateCheckResult()
    data object UpToDate : UpdateCheckResult()
    data class Error(val message: String) : UpdateCheckResult()
}
