/*
 * Lists the three ticket actions that can be queued or recorded.
 */
package com.minevan.app.data

enum class PendingActionType {
    CheckIn,
    CheckOut,
    Return,
}
