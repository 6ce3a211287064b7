/*
 * Drives the canvas MenuView by tapping the centers of its private button rectangles, read by
 * reflection. The Start and Continue flows are checked against both the game server's saved
 * progress and the local GamePreferences fallback when the server is down. Transitions go through
 * ads, so the tests first wait for the interstitial to load and then for the level shown and the
 * progress saved. The last test runs the two ad timeout runnables by hand with one shared
 * AtomicBoolean, to show that the continuation fires only once.
 */
package com.soldelio.guanelfi

import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The canvas menu's buttons, and the interstitial ad between the menu and level 1. */
@RunWith(RobolectricTestRunner::class)
class MenuTest : AppTest() {
    /**
     * Draws one frame before reading the rectangle, so the test taps the position the last draw
     * left in it.
     */
    private fun tapButton(name: String) {
        val menu = menuView()
        frame(menu)
        val r = menu.field(name) as RectF
        tap(menu, r.centerX(), r.centerY())
    }

    @Test
    fun startShowsTheInterstitialThenLevelOneAndSavesIt() {
        val userId = account("fer@guanelfi.test")
        launch(loggedInAs = userId)
        // The test waits until an interstitial is loaded, so Start goes through the ad before
        // opening level 1.
        settle { activity.interstitialAd != null }
        tapButton("startButtonRect")
        // Both the screen and the server's saved level must reach 1; the server answer arrives on
        // another thread.
        settle { screenLevel() == 1 && runBlocking { savedLevel(userId) } == 1 }
        assertTrue(gameView() is GameView)
        assertEquals(1, activity.getSharedPreferences("GamePreferences", 0).getInt("currentGameViewIndex", 0))
        // The shown ad was used up and a fresh one requested.
        settle { activity.interstitialAd != null }
    }

    @Test
    fun continueOpensTheLevelSavedOnTheServer() {
        val userId = account("gil@guanelfi.test")
        // Saves level 4 straight through the app's Retrofit client, as if a previous session had
        // reached it.
        runBlocking { RetrofitClient.instance.saveProgress(SaveProgressRequest(userId, 4)) }
        launch(loggedInAs = userId)
        tapButton("continueButtonRect")
        settle { screenLevel() == 4 }
        assertTrue(gameView() is Gameview4)
    }

    @Test
    fun continueWithoutSavedProgressShowsTheRefusalAndUnlocksTheMenu() {
        launch(loggedInAs = account("hugo@guanelfi.test"))
        tapButton("continueButtonRect")
        // A new account has no progress, and the menu must unlock itself after the refusal:
        // inputLocked and isProcessingTransition both go back to false.
        settle { ShadowToast.getTextOfLatestToast() == "No hay progreso guardado." }
        assertFalse(menuView().field("inputLocked") as Boolean)
        assertFalse(activity.isProcessingTransition)
        assertEquals(MainActivity.Screen.Menu, activity.currentScreen)
    }

    @Test
    fun continueWithoutServerOpensTheLocallySavedLevel() {
        val userId = account("ines@guanelfi.test")
        // Writes level 3 locally under the same user_id, and then takes the server down so
        // Continue can only use this local copy.
        run {
            val app = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()
            app.getSharedPreferences("GamePreferences", 0).edit()
                .putInt("currentGameViewIndex", 3).putInt("user_id", userId).commit()
        }
        launch(loggedInAs = userId)
        Server.down()
        try {
            tapButton("continueButtonRect")
            settle { screenLevel() == 3 }
        } finally {
            Server.up()
        }
        assertTrue(gameView() is GameView3)
    }

    @Test
    fun settingsHelpSoundAndExit() {
        // User id 5 is set only in the preferences; none of these buttons reaches the server.
        launch(loggedInAs = 5)
        tapButton("settingsButtonRect")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ajustes"))
        tapButton("helpButtonRect")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ayuda"))
        // Sound is a toggle: the first tap turns it off and the second turns it back on.
        tapButton("soundToggleButtonRect")
        assertFalse(menuView().field("soundEnabled") as Boolean)
        tapButton("soundToggleButtonRect")
        assertTrue(menuView().field("soundEnabled") as Boolean)
        tapButton("exitButtonRect")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adTimeoutsMoveOnOnceWhenNoAdReports() {
        launch(loggedInAs = 5)
        val handler = Handler(Looper.getMainLooper())
        val done = AtomicBoolean()
        var calls = 0
        // Both runnables share done, and each counts its continuation in calls.
        val interstitial = InterstitialTimeoutRunnable(activity, handler, done) { calls++ }
        val rewarded = RewardedAdTimeoutRunnable(activity, handler, done) { calls++ }
        // An ad still on screen defers the timeout by five seconds.
        activity.isShowingFullScreenAd = true
        interstitial.run()
        assertEquals(0, calls)
        activity.isShowingFullScreenAd = false
        advance(5_000)
        assertEquals(1, calls)
        // The shared flag lets the continuation run only once, whichever path comes second.
        rewarded.run()
        assertEquals(1, calls)
    }
}
