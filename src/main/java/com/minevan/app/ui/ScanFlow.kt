/*
 * Lists four scan flow states: Intro, Mode, Event and Camera.
 */
package com.minevan.app.ui

enum class ScanFlow { Intro, Mode, Event, Camera }
