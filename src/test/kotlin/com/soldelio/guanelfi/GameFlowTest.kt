/*
 * Checks the back-button dialog and the pause handling of a running level, reached through the
 * debug_level extra. Each dialog button is clicked on the latest AlertDialog that Robolectric
 * recorded, and then the main looper is settled. Pausing is read from the level's private isPaused
 * field and driven either by the dialog or by moving the ActivityScenario through lifecycle
 * states. The last test shows that the debug shortcut needs a debuggable build.
 */
package com.soldelio.guanelfi

import android.app.AlertDialog
import android.content.DialogInterface
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

/** The back button's dialog, pausing and resuming, and the debug shortcut to a level. */
@RunWith(RobolectricTestRunner::class)
class GameFlowTest : AppTest() {
    /**
     * Reads the level's own pause flag by reflection, since the activity's screen state does not
     * show it.
     */
    private fun paused() = gameView().field("isPaused") as Boolean

    private fun back(button: Int) {
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(button).performClick()
        settle()
    }

    @Test
    fun backDialogResumesRestartsAndLeaves() {
        launch(debugLevel = 2, loggedInAs = 1)
        // The negative button resumes, so the level must no longer be paused.
        back(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(false, paused())
        // Pressing back without answering leaves the dialog open and the level paused.
        activity.onBackPressed()
        assertEquals(true, paused())
        // Neutral restarts; for a logged-in user that lands on the Menu.
        back(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(MainActivity.Screen.Menu, activity.currentScreen)
        back(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backDialogsRestartKeepsTheLoginScreenBeforeLogin() {
        launch()
        // Without a login, neutral stays on Login instead of opening the Menu.
        back(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(MainActivity.Screen.Login, activity.currentScreen)
    }

    @Test
    fun pauseAndResumeKeepTheLevel() {
        launch(debugLevel = 5)
        // Dropping to STARTED runs onPause, which pauses the level and stores its index, 5, in
        // GamePreferences.
        scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(true, paused())
        assertEquals(5, activity.getSharedPreferences("GamePreferences", 0).getInt("currentGameViewIndex", 0))
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertEquals(false, paused())
        // Resuming keeps the same level class rather than rebuilding another one.
        assertTrue(gameView() is Gameview5)
    }

    @Test
    fun debugLevelIsIgnoredOnAReleaseBuild() {
        // Without FLAG_DEBUGGABLE the debug_level extra is ignored and the app opens on Login.
        launch(debugLevel = 5, debuggable = false)
        compose.onNodeWithText("Iniciar sesión").assertExists()
    }
}
