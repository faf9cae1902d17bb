package com.minevan.app.ui

/**
 * Steps of the scan flow, in declared order from intro to camera.
 */
private enum class ScanFlow { Intro, Mode, Event, Camera }
