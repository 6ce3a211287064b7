/*
 * Checks what happens at launch: the Login screen, both ads loading, and the version check against
 * the server's versionInfo.json. NATIVE graphics mode makes drawing produce real pixels, so the
 * first test can save a screenshot of the decor view. The update tests edit the version file
 * before launch; host copies the file back before every test, so the edits never reach another
 * test. With the server down, the version check must only log and leave Login usable.
 */
package com.soldelio.guanelfi

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The program's start; its first test is also the README's start command, writing target/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun startShowsLoginWithAdsLoaded() {
        launch()
        compose.onNodeWithText("Iniciar sesión").assertExists()
        settle { activity.interstitialAd != null && activity.rewardedAd != null }
        val root = activity.window.decorView
        // The bitmap matches the decor view's laid-out size, so it captures the whole screen as
        // drawn.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Version 1 on the server equals the manifest's: no update dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun newerVersionOnTheServerOffersTheUpdate() {
        // Raising latestVersionCode from 1 to 2 makes the server report a newer version than the
        // installed one.
        Server.versionFile.writeText(Server.versionFile.readText().replace("\"latestVersionCode\": 1", "\"latestVersionCode\": 2"))
        launch()
        settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Actualización Disponible", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun aMandatoryUpdateCannotBePutOff() {
        // With forceUpdate true as well, the dialog hides its negative button, so the update
        // cannot be put off.
        Server.versionFile.writeText(Server.versionFile.readText().replace("\"latestVersionCode\": 1", "\"latestVersionCode\": 2")
            .replace("\"forceUpdate\": false", "\"forceUpdate\": true"))
        launch()
        settle { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun updateCheckWithoutServerIsOnlyLogged() {
        Server.down()
        try {
            launch()
            // The check fails on the network and only writes under the UpdateManager log tag: no
            // dialog appears, and Login still shows.
            settle { ShadowLog.getLogsForTag("UpdateManager").isNotEmpty() }
        } finally {
            Server.up()
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        compose.onNodeWithText("Iniciar sesión").assertExists()
    }
}
