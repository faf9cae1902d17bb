/*
 * Marks whether a recorded action was made online or offline.
 */
package com.minevan.app.data

enum class ScanMode {
    Online,
    Offline,
}
