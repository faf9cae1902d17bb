/*
 * Error raised by failed API calls; code defaults to 0 when no status is known.
 */
package com.minevan.app.data

class ApiException(message: String, val code: Int = 0) : Exception(message)
