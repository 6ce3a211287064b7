/*
 * Checks the game rules one at a time by putting objects straight into a level's private lists and
 * drawing a single frame, since the levels move and collide inside onDraw. Each test opens one
 * level through debug_level and then reads health, flags and the boss through reflection. The
 * worked numbers cover shot damage, the grace period after the start, the boss's 1200 health,
 * prizes, healing, missiles, the shield's duration, leaving enemies and the level 11 buttons. The
 * last test calls GameBalance.bossSize directly, with no level open.
 */
package com.soldelio.guanelfi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import com.soldelio.guanelfi.models.BalaGrande
import com.soldelio.guanelfi.models.Bullet
import com.soldelio.guanelfi.models.Bullet7
import com.soldelio.guanelfi.models.Enemy
import com.soldelio.guanelfi.models.Enemy9
import com.soldelio.guanelfi.models.EnemyType9
import com.soldelio.guanelfi.models.Player
import com.soldelio.guanelfi.models.Prize
import com.soldelio.guanelfi.models.Recuperacion
import com.soldelio.guanelfi.models.ShieldItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the levels rest on: hits, damage, healing, pick-ups and the boss's health. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
class RulesTest : AppTest() {
    private lateinit var view: View
    /**
     * Re-reads the field each time, so it always returns the current view's ship.
     */
    private val player get() = view.field("player") as Player

    private fun open(level: Int) {
        launch(debugLevel = level)
        view = gameView()
    }

    /**
     * Returns the level's own list rather than a copy, so anything added here enters the next
     * frame.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> list(name: String) = view.field(name) as MutableList<T>

    private fun boss() = view.field("mother")!!
    private fun bossHealth() = boss().field("health") as Int
    /**
     * A point 20 px right of and 100 px below the boss's top-left corner, where a shot hits it.
     */
    private fun atBoss() = boss().let { (it.field("x") as Float + 20) to (it.field("y") as Float + 100) }

    @Test
    fun hostileShotsHurtOnlyAfterTheGracePeriodAndByTheirKind() {
        open(1)
        // A start time of now places the shot inside the grace period, so it is removed without
        // costing health.
        view.setField("levelStartTime", System.currentTimeMillis())
        list<Bullet>("enemyBullets").add(Bullet(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        assertEquals(100, player.health)
        assertTrue(list<Bullet>("enemyBullets").isEmpty())

        // A start time of 0 places the level start far in the past, so shots hurt from then on.
        view.setField("levelStartTime", 0L)
        list<Bullet>("enemyBullets").add(Bullet(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        // An enemy shot costs 8 (100 to 92) and a boss shot costs 14 (92 to 78).
        assertEquals(92, player.health)
        list<Bullet>("motherBullets").add(Bullet(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        assertEquals(78, player.health)

        // At 5 health the next 8-point hit ends the game.
        player.health = 5
        list<Bullet>("enemyBullets").add(Bullet(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        assertEquals(true, view.field("gameOver"))
    }

    @Test
    fun theEighteenthKillBringsTheBossWhichFallsToShotsAndPrizes() {
        open(1)
        // At 17 kills, one bullet placed inside the enemy at (500, 300) makes the 18th kill and
        // spawns the boss at 1200 health.
        view.setField("enemyDestroyedCount", 17)
        list<Enemy>("enemies").add(Enemy(500f, 300f, 100f, 100f, 0f, Long.MAX_VALUE))
        list<Bullet>("bullets").add(Bullet(520f, 320f, 10f, 10f, 0f))
        frame(view)
        assertNotNull(view.field("mother"))
        assertEquals(1200, bossHealth())

        val (bx, by) = atBoss()
        list<Bullet>("bullets").add(Bullet(bx, by, 10f, 10f, 0f))
        frame(view)
        // One ordinary bullet costs the boss 10: 1200 to 1190.
        assertEquals(1190, bossHealth())

        // A prize is the super power: a fifth of the boss's full health.
        list<Prize>("prizes").add(Prize(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        // A prize costs the boss 240, a fifth of 1200: 1190 to 950.
        assertEquals(950, bossHealth())

        // At 200 health the 240-point prize finishes the boss and wins the level.
        boss().setField("health", 200)
        list<Prize>("prizes").add(Prize(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        assertEquals(true, view.field("victory"))
    }

    @Test
    fun pickUpsHealArmAndShield() {
        // Level 10 names its pick-up lists recoveries, balas and shields.
        open(10)
        player.health = 95
        list<Recuperacion>("recoveries").add(Recuperacion(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        // The recovery leaves health at 100, the ship's maxHealth.
        assertEquals(100, player.health)

        view.call("spawnMother")
        list<BalaGrande>("balas").add(BalaGrande(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        assertEquals(true, view.field("isUsingMissile"))
        val before = bossHealth()
        val (bx, by) = atBoss()
        list<Bullet7>("bullets").add(Bullet7(bx, by, 10f, 10f, 0f, hasImage = true))
        frame(view)
        // A missile (a Bullet7 with hasImage set) costs the boss 60.
        assertEquals(before - 60, bossHealth())

        player.health = 50
        list<ShieldItem>("shields").add(ShieldItem(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        list<Bullet7>("enemyBullets").add(Bullet7(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        // With the shield up, an enemy shot leaves health at 50.
        assertEquals(50, player.health)
        // The shield lasts four seconds.
        view.setField("shieldStartTime", System.currentTimeMillis() - 5_000)
        frame(view)
        assertEquals(false, view.field("isShieldActive"))
    }

    @Test
    fun aSpecialEnemyTakesItsMissilesAlongWhenItLeaves() {
        open(9)
        // An enemy at x = -200 is off the left edge, and its Long.MAX_VALUE time value keeps that
        // value from triggering anything first. One frame must remove both the enemy and every
        // missile whose parentEnemy is that enemy.
        val enemy = Enemy9(-200f, 100f, 100f, 100f, 0f, Long.MAX_VALUE, type = EnemyType9.SPECIAL_ENEMY9)
        list<Enemy9>("enemies").add(enemy)
        view.call("initializeEnemyRotatingMissiles", enemy)
        frame(view)
        assertTrue(list<Enemy9>("enemies").none { it === enemy })
        assertTrue(list<Any>("enemyRotatingMissiles").none { it.field("parentEnemy") === enemy })
    }

    /** Where the button holding [text] is drawn. */
    private fun button(text: String): RectF {
        val at = frame(view)[text]!!
        val rects = mutableListOf<RectF>()
        view.draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(rect: RectF, paint: Paint) { rects += RectF(rect) }
        })
        return rects.last { it.contains(at.x, at.y) }
    }

    @Test
    fun level11sButtonsTakeTapsWhereTheyAreDrawn() {
        // Level 11 uses the same kill with a prize, and then two taps 5 px inside the drawn button
        // corners lead to its note and on to level 12.
        open(11)
        view.call("spawnMother")
        boss().setField("health", 1)
        list<Prize>("prizes").add(Prize(player.x, player.y, 10f, 10f, 0f))
        frame(view)
        button("Continuar").let { tap(view, it.left + 5, it.top + 5) }
        assertEquals(true, view.field("showDevelopmentNoteFlag"))
        button("\u00c2\u00a1Continuar!").let { tap(view, it.left + 5, it.top + 5) }
        settle { screenLevel() == 12 }
    }

    @Test
    fun bossSizeKeepsItsFloorOverTheScreenCaps() {
        // At density 1, a 1920 by 1080 screen gives 345.6 and a 1000 by 1000 screen gives 220, the
        // floor the test name refers to.
        assertEquals(345.6f, GameBalance.bossSize(1920, 1080, 1f), 0.01f)
        assertEquals(220f, GameBalance.bossSize(1000, 1000, 1f), 0.01f)
    }
}
