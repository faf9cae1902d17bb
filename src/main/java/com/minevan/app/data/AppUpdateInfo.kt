/*
 * Describes a published app build: version, APK link, force flag and optional notes.
 */
package com.minevan.app.data

data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val force: Boolean = false,
    val notes: String? = null
)
