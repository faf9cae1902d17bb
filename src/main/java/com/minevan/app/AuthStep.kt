/*
 * Names the two sign-in stages: Email entry and Code entry.
 */
package com.minevan.app

enum class AuthStep {
    Email,
    Code
}
