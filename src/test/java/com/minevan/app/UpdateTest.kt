/*
 * Runs the app against a stub server that offers a newer version. An optional update shows its
 * version name, notes and a later button. Pressing update first opens the system page for install
 * permission; once that is allowed, the package is downloaded into the cache and the installer
 * opens through the file provider. The forced variant has no later button and stays shown after a
 * back press on the dialog.
 */
package com.minevan.app

import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    /**
     * Options the stub serves as the available version, its name and release notes.
     */
    override val serverOptions = arrayOf("--version-code", "2", "--version-name", "2.0", "--notes", "Исправлены ошибки")

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        val screen = launch()
        // 2.1 s of looper time takes the app past its splash, after which the update dialog
        // appears.
        advance(2_100)
        screen.waitFor("Доступна новая версия 2.0").waitFor("Исправлены ошибки").waitFor("稍后")

        // Without the install permission the system page for it opens first.
        screen.click("立即更新")
        waitUntil { shadowOf(screen.activity).peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen.activity).nextStartedActivity.action)

        // With install permission allowed, the same button now goes on to the download.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        screen.click("立即更新")
        waitUntil { shadowOf(screen.activity).peekNextStartedActivity() != null }
        val install = shadowOf(screen.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.minevan.app.fileprovider/updates/update.apk", install.dataString)
        // The file must hold exactly 256 KiB, showing the whole download was written to the cache.
        assertEquals(256 * 1024L, File(RuntimeEnvironment.getApplication().cacheDir, "updates/update.apk").length())
    }
}

@RunWith(RobolectricTestRunner::class)
class ForcedUpdateTest : AppTest() {
    /**
     * --force makes the offered version mandatory, so the dialog has no later button.
     */
    override val serverOptions = arrayOf("--version-code", "3", "--force")

    @Test
    fun forcedUpdateCannotBeDismissed() {
        val screen = launch()
        advance(2_100)
        screen.waitFor("立即更新")
        assertFalse(screen.has("稍后"))
        // After a back press and 100 ms the update button must still be shown.
        ShadowDialog.getLatestDialog().onBackPressed()
        advance(100)
        screen.waitFor("立即更新")
    }
}
