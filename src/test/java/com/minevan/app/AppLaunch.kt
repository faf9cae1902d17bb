package com.minevan.app

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start as the README gives it: MainActivity under Robolectric against the stubs/ server
 * (options in -Dstub.args), leaving PNGs of what it shows in target/screens. Not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class AppLaunch {
    @Test
    fun start() {
        val options = System.getProperty("stub.args").orEmpty().split(' ').filter { it.isNotBlank() }
        StubServer(*options.toTypedArray()).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity)
            val out = File(System.getProperty("project.basedir"), "target/screens")
            screen.shoot(File(out, "1-splash.png"))
            advance(2_100)
            waitUntil { !screen.has("Сканер билетов") }
            advance(500)
            screen.shoot(File(out, "2-start.png"))
            println("MainActivity shows: ${screen.texts()}; PNGs in $out")
        }
    }
}
