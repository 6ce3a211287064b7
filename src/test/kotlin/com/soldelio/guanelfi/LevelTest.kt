/*
 * Runs the same scenarios against every level from 1 to 15, once per parameter, on a fixed 640 by
 * 360 dp landscape screen. Each test logs in a fresh account registered on the server, opens the
 * level through the debug_level extra, and checks that the shown view has the expected class name.
 * Frames are driven by hand: frame moves and collides the level and reports where each text was
 * drawn. playUntil and chase keep the ship in front of the boss until a button text appears, and
 * then the test taps that button.
 */
package com.soldelio.guanelfi

import android.media.SoundPool
import android.view.MotionEvent
import android.view.View
import com.soldelio.guanelfi.models.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Each of the fifteen levels, opened as MainActivity opens it, played to its victory and to its defeat. */
@RunWith(ParameterizedRobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
class LevelTest(private val level: Int) : AppTest() {
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "level {0}")
        fun levels() = (1..15).map { arrayOf<Any>(it) }

        /**
         * Class names by level: levels 1 to 3 use the GameView spelling and levels 4 to 15 use
         * Gameview, so index level - 1 picks the expected name.
         */
        val views = listOf("GameView", "GameView2", "GameView3") + (4..15).map { "Gameview$it" }
    }

    /**
     * field takes the first name that exists, because some levels name the ship player and others
     * jugador.
     */
    private fun player(view: View) = view.field("player", "jugador") as Player

    /**
     * Plays frames, keeping the ship just in front of the boss, until [text] is drawn; returns where.
     */
    private fun playUntil(view: View, text: String): android.graphics.PointF {
        // 4000 frames is the limit before the test fails; the loop returns early at the first
        // frame that draws the text.
        repeat(4000) {
            chase(view)
            frame(view)[text]?.let { return it }
        }
        throw AssertionError("$text never drawn in level $level")
    }

    private fun chase(view: View) {
        // This only acts once a boss exists. It places the ship 10 px left of the boss and centers
        // it on the boss's height: a boss at y 100 with height 200 and a ship 50 tall gives p.y =
        // 175.
        view.field("mother")?.let { boss ->
            val p = player(view)
            p.y = boss.field("y") as Float + boss.field("height") as Float / 2 - p.height / 2
            p.x = boss.field("x") as Float - p.width - 10
        }
    }

    private fun sounds(view: View) = shadowOf(view.field("soundPool") as SoundPool)

    private fun tapText(view: View, text: String) {
        val at = playUntil(view, text)
        // Text is drawn at its baseline, so tapping 10 px above lands inside the button that holds
        // the text.
        tap(view, at.x, at.y - 10)
    }

    /**
     * The nanoTime suffix makes each email unique, so registration is never refused as a repeat.
     */
    private val userId by lazy { account("nivel$level-${System.nanoTime()}@guanelfi.test") }

    private fun open(): View {
        launch(debugLevel = level, loggedInAs = userId)
        // The test waits for the rewarded ad to load, because winning shows it and the victory
        // test checks the ADS log for it.
        settle { activity.rewardedAd != null }
        val view = gameView()
        assertEquals(views[level - 1], view.javaClass.simpleName)
        return view
    }

    @Test
    fun dragFireWinAndContinue() {
        val view = open()
        val ship = player(view)
        // A ship that no run of point-blank volleys can bring down.
        ship.setField("maxHealth", 1_000_000)
        ship.health = ship.maxHealth
        val (x, y) = ship.x to ship.y
        // A press followed by a move 40 px right and 30 px down must drag the ship away from where
        // it started.
        touch(view, MotionEvent.ACTION_DOWN, 400f, 300f)
        touch(view, MotionEvent.ACTION_MOVE, 440f, 330f)
        assertNotEquals(x to y, ship.x to ship.y)

        // The live list is kept, so it shows bullets the later frames add.
        val shots = view.field("bullets", "balas") as List<*>
        var fired = false
        repeat(300) { if (!fired) fired = frame(view).let { shots.isNotEmpty() } }
        assertTrue("level $level fires", fired)

        // Health 1 makes the first hit on the boss end the level.
        view.call("spawnMother")
        view.field("mother")!!.setField("health", 1)
        playUntil(view, "Continuar")
        assertEquals(true, view.field("victory"))
        // Once the level is won, 30 more frames with real time passing must add no player_shot
        // playbacks.
        val fires = sounds(view).getResourcePlaybacks(R.raw.player_shot).size
        repeat(30) { Thread.sleep(20); frame(view) }
        assertEquals("level $level stops firing once won", fires, sounds(view).getResourcePlaybacks(R.raw.player_shot).size)
        // Levels 11 to 14 show a note with a second Continuar after the first.
        val next = { screenLevel() == level + 1 || level == 15 && activity.currentScreen == MainActivity.Screen.Menu }
        // Up to 10 rounds, each tapping any drawn text that contains Continuar, stop as soon as
        // the next level or, after level 15, the Menu is shown.
        repeat(10) {
            if (next()) return@repeat
            frame(view).entries.firstOrNull { "Continuar" in it.key }?.let { (_, at) ->
                tap(view, at.x, at.y - 10)
            }
            settle()
        }
        assertTrue(next())
        assertTrue(ShadowLog.getLogsForTag("ADS").any { it.msg.startsWith("Rewarded mostrado") })
        // Progress is capped at 15, so winning level 15 saves 15 and not 16.
        assertEquals(minOf(level + 1, 15), activity.getSharedPreferences("GamePreferences", 0).getInt("currentGameViewIndex", 0))
        settle { runBlocking { savedLevel(userId) } == minOf(level + 1, 15) }
    }

    /** A level built but not yet laid out, as before Compose's first layout pass, runs its loops unharmed. */
    @Test
    fun loopsWaitForTheFirstLayout() {
        launch(loggedInAs = userId)
        // Built directly and never attached, so it has no layout; 2000 ms of main-looper time must
        // run without failing.
        val view = activity.call("createGameView", activity, level) as PauseableGameView
        advance(2000)
        view.dispose()
    }

    @Test
    fun loseThenRetryThenLeave() {
        var view = open()
        view.call("spawnMother")
        // Health 1 lets the boss's next hit lose the level.
        player(view).health = 1
        val at = playUntil(view, "Reintentar")
        // A lost level stays lost: the boss's further shots end nothing again and the dead ship fires no more.
        val played = { listOf(R.raw.player_shot, R.raw.explosion_final_sound).map { sounds(view).getResourcePlaybacks(it).size } }
        val before = played()
        // A boss at 1 health would die to the next shot if the lost level still played.
        view.field("mother")?.setField("health", 1)
        repeat(30) { Thread.sleep(20); chase(view); frame(view) }
        assertEquals(before, played())
        assertEquals(false, view.field("victory"))
        tap(view, at.x, at.y - 10)
        // Reintentar builds a fresh view for the same level, with full health, and leaves the
        // saved level at the current one.
        settle { gameView() !== view }
        assertEquals(level, screenLevel())
        val again = gameView()
        assertNotSame(view, again)
        assertEquals(100, player(again).health)
        settle { runBlocking { savedLevel(userId) } == level }

        view = again
        view.call("spawnMother")
        player(view).health = 1
        // Salir from a lost level returns to the Menu.
        tapText(view, "Salir")
        settle { activity.currentScreen == MainActivity.Screen.Menu }
    }
}
