/*
 * Identifies a seat by row and number, both kept as strings.
 */
package com.minevan.app.data

data class Seat(val row: String, val number: String)
