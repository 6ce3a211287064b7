/*
 * Runs one level of a side-scrolling shooter as a custom View, driven by three runnables on the
 * main-thread Handler: a 23 ms game tick that moves every object, resolves collisions and requests
 * a redraw, a player fire loop, and a 25 s prize drop. Enemies spawn from the right while no boss
 * is present, and once a bullet kill lifts the destroyed count to 260 or more, an orbiting boss
 * appears; destroying it sets victory, while player health at zero sets game over. onSizeChanged
 * must run before anything moves, because it builds the player and the scale factor, and the loops
 * check for that. Touch drags the ship and handles the end-screen buttons, which call back into
 * MainActivity, while pauseGame, resumeGame and dispose start, stop and release the loops and the
 * audio.
 */
package com.soldelio.guanelfi

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.soldelio.guanelfi.models.BalaGrande
import com.soldelio.guanelfi.models.Bullet7
import com.soldelio.guanelfi.models.BulletMother7
import com.soldelio.guanelfi.models.Enemy9
import com.soldelio.guanelfi.models.EnemyType9
import com.soldelio.guanelfi.models.Explosion
import com.soldelio.guanelfi.models.Mother11
import com.soldelio.guanelfi.models.Player
import com.soldelio.guanelfi.models.Prize
import com.soldelio.guanelfi.models.Recuperacion
import com.soldelio.guanelfi.models.ShieldItem

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class Gameview15 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs), PauseableGameView {

    // Datos clave de la corona de misiles
    data class CrownMissile(
        var x: Float,
        var y: Float,
        var width: Float,
        var height: Float,
        val parentEnemy: Enemy9? = null
    )

    // Estados principales
    private var isDisposed = false
    /**
     * While true, the game tick and the fire and prize loops skip their work, and touch input is
     * swallowed; pauseGame also removes the loops from the handler outright.
     */
    private var isPaused = false
    /**
     * Set only by the Continue tap just before dispose, so that a later resumeGame cannot restart
     * loops on a view that is leaving.
     */
    private var isAdvancingLevel = false

    /**
     * Built in onSizeChanged, not in the constructor, because its size and position need the view
     * height; the runnables test isInitialized so that ticks posted from init do nothing until
     * layout.
     */
    private lateinit var player: Player
    private var globalTime: Float = 0f
    /**
     * Counts every player bullet that lands on the boss; 200 hits end the fight whatever health
     * remains.
     */
    private var motherShotCount = 0

    // Recursos visuales
    private val playerShip: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_player)
    /**
     * Each bitmap is decoded once when the view is built and always drawn stretched into a
     * destination RectF, so its pixel size does not decide its on-screen size.
     */
    private val enemyShip: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_enemy_normal)
    private val newEnemyShip: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_enemy_new)
    private val specialEnemyShipBitmap: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_enemy_special)
    private val zigzagEnemyShipBitmap: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_enemy_zigzag)
    private val spiralEnemyShipBitmap: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_enemy_spiral)
    private val explosionImage: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_boss)
    private val prizeImage: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_prize)
    private val recoveryImage: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_life)
    private val balaGrandeImage: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_missile)
    private val bulletDiagonalImage: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_enemy_bullet)
    private val rotatingMissileImage: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_missile)
    private val shieldItemImage: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level15_shield)

    // Listas de objetos en pantalla
    private val bullets = mutableListOf<Bullet7>()
    /**
     * All of these lists are touched only from Handler callbacks on the main looper and from View
     * callbacks, which share one thread, so no locking is needed; removal while looping always
     * goes through an explicit iterator.
     */
    private val enemyBullets = mutableListOf<Bullet7>()
    private val motherBullets = mutableListOf<BulletMother7>()
    private val enemies = mutableListOf<Enemy9>()
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()
    private val recoveries = mutableListOf<Recuperacion>()
    private val balas = mutableListOf<BalaGrande>()
    /**
     * Boss crown missiles carry no parentEnemy and stay where they were placed, while enemy crown
     * missiles are moved each tick around their parent and are dropped when it dies.
     */
    private val motherCrownMissiles = mutableListOf<CrownMissile>()
    private val enemyCrownMissiles = mutableListOf<CrownMissile>()
    private val shields = mutableListOf<ShieldItem>()

    /**
     * Set once a big-missile pickup touches the player and never cleared afterwards, so later
     * shots are larger, use the missile image and deal triple damage.
     */
    private var isUsingMissile = false
    /**
     * Wall-clock time of the last boss-contact damage; with collisionCooldown it limits body
     * contact to one hit of 20 per second.
     */
    private var lastMotherCollisionTime = 0L

    private val collisionCooldown = 1000L
    private var specialEnemySpawned = false
    private val minimumHorizontalSpacing = 200f

    // Flags de estado
    private var isShieldActive = false
    /**
     * Wall-clock start of the current shield; onDraw compares it with shieldDuration, so time
     * spent paused still counts against the 10 s.
     */
    private var shieldStartTime = 0L
    private var gameOver = false
    private var victory = false
    private var showContinueButton = false
    /**
     * Incremented by both bullet kills and super-power kills; only the bullet-kill path checks it
     * against 260 to spawn the boss.
     */
    private var enemyDestroyedCount = 0
    private var newEnemiesDestroyed = 0
    private var showDevelopmentNoteFlag = false

    /**
     * Minimum gap between spawns; with the 23 ms tick, a new enemy appears at most about once
     * every 42 ticks.
     */
    private val enemySpawnInterval = 950L
    /**
     * Delay between player shots, reused as the repost delay of shootingRunnable.
     */
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val enemyFireInterval = 560L
    private var lastEnemySpawnTime = 0L
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    private var mother: Mother11? = null
    private val motherFireInterval = 1250L
    /**
     * Assigned in onSizeChanged; onDraw tests isInitialized so that a draw before layout skips the
     * background.
     */
    private lateinit var backgroundBitmap: Bitmap

    /**
     * A first prize also drops immediately each time startLoops posts prizeRunnable, at init and
     * on every resume, before the 25 s cadence begins.
     */
    private val prizeDropInterval = 25000L
    private val bulletSpeed = 16.5f

    /**
     * Stays 1 until onSizeChanged sets it from screen density; every size, speed and text measure
     * below is multiplied by it.
     */
    private var scaleFactor = 1f
    private val shieldDuration = 10_000L
    /**
     * Spawning stops while 13 enemies are alive and resumes as soon as kills or off-screen removal
     * drop the count.
     */
    private val maxEnemiesOnScreen = 13

    /**
     * Filled only by drawButtons while the game-over screen is drawn; until then both are empty
     * and contains() returns false, so taps cannot hit them early.
     */
    private val retryButtonRect = RectF()
    private val exitButtonRect = RectF()

    /**
     * Bound to the main looper, so all three loops, the delayed defeat sound and every touch and
     * draw callback run on one thread in sequence.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Sonidos
    private var soundPool: SoundPool? = null
    /**
     * A sound ID stays 0 only when no SoundPool exists; SoundPool.load returns the ID to pass to
     * play().
     */
    private var playerShootSoundId = 0
    private var motherShootSoundId = 0
    private var explosionSoundId = 0
    private var explosionFinalSoundId = 0
    private var defeatSoundId = 0
    /**
     * Looping track started from showVictoryMessage; paused, resumed and finally stopped and
     * released by the lifecycle methods below.
     */
    private var victoryMediaPlayer: MediaPlayer? = null

    // ------------------------------------------------------
    // LOOPS
    // ------------------------------------------------------
    private fun startLoops() {
        // Removing before posting keeps each runnable queued at most once, so calling startLoops
        // again on resume does not double the tick rate.
        handler.removeCallbacks(gameLoopRunnable)
        handler.removeCallbacks(shootingRunnable)
        handler.removeCallbacks(prizeRunnable)

        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    private fun stopLoops() {
        handler.removeCallbacks(gameLoopRunnable)
        handler.removeCallbacks(shootingRunnable)
        handler.removeCallbacks(prizeRunnable)
    }

    /**
     * Reposts itself 23 ms after finishing its work, so the real period is 23 ms plus the update
     * time; it keeps running during game over and victory, when only the collision pass is
     * skipped.
     */
    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // Nothing moves until layout has made the player.
            if (!isPaused && ::player.isInitialized) {
                // Everything moves first and collisions are tested last, so hits are judged on
                // this tick's positions; updateCrownMissiles runs after updateEnemies so enemy
                // crown missiles follow where their parent has just moved.
                updateBullets()
                updateEnemyBullets()
                updateMotherBullets()
                updateEnemies()
                updateMotherShip()
                updatePrizes()
                updateExplosions()
                updateRecoverImages()
                updateBalasImages()
                updateCrownMissiles()
                updateShields()
                checkCollisions()
                // Asks for a redraw; onDraw also expires the shield, so this call also keeps that
                // timer checked every tick.
                invalidate()
            }
            // Reposted even while paused; only stopLoops or disposal, which returns before this
            // line, ends the chain.
            handler.postDelayed(this, 23L)
        }
    }

    /**
     * Adds one player bullet per interval; game over and victory stop firing but not the
     * rescheduling.
     */
    private val shootingRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // The ship fires only during play, once layout has made it.
            if (!isPaused && !gameOver && !victory && ::player.isInitialized) {
                fireBullet()
            }
            handler.postDelayed(this, bulletFireInterval)
        }
    }

    /**
     * Gated only by the pause flag, so prizes keep falling after game over or victory.
     */
    private val prizeRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            if (!isPaused) {
                dropPrize()
            }
            handler.postDelayed(this, prizeDropInterval)
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below handler and the three runnables, which must already exist when startLoops posts
     * them.
     */
    init {
        // Carga de sonidos
        soundPool = SoundPool.Builder().setMaxStreams(5).build()
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0

        // MusicPlayer de victoria
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(1.0f, 1.0f)
            isLooping = true
        }
        // Loops start before layout; the isInitialized checks in the runnables keep them idle
        // until onSizeChanged creates the player.
        startLoops()
    }

    /**
     * Runs on first layout and on every later size change, each time rebuilding the background,
     * the scale factor and a fresh Player, so any size change also resets player position and
     * health.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.level15_background)
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w, h, true)

        // For example, a 480 dpi screen gives 480 / 380 ≈ 1.263, so the ship starts 15 × 1.263 ≈
        // 18.9 px from the left edge.
        scaleFactor = resources.displayMetrics.densityDpi / 380f
        val playerWidth = GameBalance.advancedPlayerWidth(scaleFactor)
        val playerHeight = GameBalance.advancedPlayerHeight(scaleFactor)

        // Placed at the left edge and vertically centred; touch moves it by drag deltas, not by
        // its speed field.
        player = Player(
            x = 15f * scaleFactor,
            y = h / 2f - playerHeight / 2f,
            width = playerWidth,
            height = playerHeight,
            speed = 15f * scaleFactor
        )

        // Clears the end-of-game and pause flags, so a size change during the end screen returns
        // to play.
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    // ------------------------------------------------------
    // PANTALLA DEL JEFE (con sus missile crown)
    // ------------------------------------------------------
    private fun initializeMotherMovement() {
        // Sets the orbit used by updateMotherShip: centred on the view with radius a third of the
        // shorter side. Positions from spawnMother hold only until the first update moves the boss
        // onto this circle at angle 0, to the right of centre.
        mother?.let {
            it.centerX = width / 2f
            it.centerY = height / 2f
            it.orbitRadius = min(width, height) / 3f
            it.angle = 0f
            // Radians added per tick: a full turn takes 2π / 0.013 ≈ 483 ticks, at least 11 s at
            // 23 ms per tick.
            it.rotationSpeed = 0.013f
        }
    }

    /**
     * Places 12 missiles in a ring of radius 170 × scale around the boss spawn position; they
     * never move afterwards because they have no parent enemy.
     */
    private fun initializeMotherCrownMissiles() {
        mother?.let { boss ->
            motherCrownMissiles.clear()
            val crownRadius = 170f * scaleFactor
            val missileW = GameBalance.orbitMissileSize(scaleFactor)
            val missileH = GameBalance.orbitMissileSize(scaleFactor)

            val centerX = boss.x + boss.width / 2f
            val centerY = boss.y + boss.height / 2f

            for (i in 0 until 12) {
                // Steps of 30°: with i = 3 the angle is π/2, and since screen y grows downward,
                // that missile sits 170 × scale px straight below the centre.
                val angle = i * 2 * Math.PI / 12
                val mx = centerX + cos(angle).toFloat() * crownRadius - missileW / 2f
                val my = centerY + sin(angle).toFloat() * crownRadius - missileH / 2f
                motherCrownMissiles.add(CrownMissile(mx, my, missileW, missileH))
            }
        }
    }

    // ------------------------------------------------------
    // DIBUJO
    // ------------------------------------------------------
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // After dispose nothing is drawn, so released resources are not touched.
        if (isDisposed) return

        if (this::backgroundBitmap.isInitialized) {
            canvas.drawBitmap(
                backgroundBitmap,
                null,
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                null
            )
        }

        // Game over replaces the whole playfield with the loss text and buttons; victory draws on
        // top of the normal playfield.
        if (!gameOver) {
            drawPlayerHealthBar(canvas)
            drawMotherHealthBar(canvas)
            drawPlayer(canvas)

            if (isShieldActive) drawPlayerShield(canvas)

            drawBullets(canvas)
            drawEnemyBullets(canvas)
            drawMotherBullets(canvas)
            drawEnemies(canvas)
            drawMotherShip(canvas)
            drawPrizes(canvas)
            drawExplosions(canvas)
            drawRecoverImages(canvas)
            drawBalasImages(canvas)
            drawCrownMissiles(canvas)
            drawShields(canvas)
            drawEnemyDestroyedCounter(canvas)
        } else {
            drawGameOverText(canvas)
        }

        // showVictoryMessage also starts the music and enables the Continue tap, so the victory
        // path depends on onDraw running.
        if (victory) {
            showVictoryMessage(canvas)
            drawContinueButton(canvas)
        }

        // Escudo de 10s
        if (isShieldActive && System.currentTimeMillis() - shieldStartTime >= shieldDuration) {
            // Expiry is checked here, not in the tick, so the shield stays up until the next draw
            // after 10 s have passed; collisions in that tick still see it active.
            isShieldActive = false
        }
    }

    private fun drawCrownMissiles(canvas: Canvas) {
        val paint = Paint()
        // Both crown lists share one image and are drawn at their current top-left positions and
        // sizes.
        val allMissiles = listOf(motherCrownMissiles, enemyCrownMissiles).flatten()
        allMissiles.forEach { m ->
            val dest = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
            canvas.drawBitmap(rotatingMissileImage, null, dest, paint)
        }
    }

    // ------------------------------------------------------
    // UPDATE ENEMY CROWN
    // ------------------------------------------------------
    private fun updateCrownMissiles() {
        // Missiles without a parent, such as the boss crown, are skipped and keep their positions.
        enemyCrownMissiles.forEach { missile ->
            val parent = missile.parentEnemy ?: return@forEach
            // indexOf uses data-class equality, so two missiles with identical fields get the same
            // index and therefore the same slot.
            val idx = enemyCrownMissiles.indexOf(missile)
            // Quarter turns by list index: index 0 sits to the right of the parent, 1 below, 2 to
            // the left, 3 above, and index 4 wraps to the right again, at a distance of one parent
            // width from its centre.
            val angle = idx.toDouble() * 2 * Math.PI / 4
            val centerX = parent.x + parent.width / 2f
            val centerY = parent.y + parent.height / 2f
            val dist = parent.width.toFloat()
            missile.x = centerX + dist * cos(angle).toFloat() - missile.width / 2f
            missile.y = centerY + dist * sin(angle).toFloat() - missile.height / 2f
        }
    }

    // ------------------------------------------------------
    // TOUCH
    // ------------------------------------------------------
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Consumes every event while paused or disposed so that nothing beneath the view reacts.
        if (isPaused || isDisposed) return true

        // The Continue tap works only after showVictoryMessage has drawn once and set
        // showContinueButton.
        if (victory && showContinueButton && event.action == MotionEvent.ACTION_DOWN) {
            // Built from the same scaled offsets as the rectangle drawContinueButton draws, so the
            // hit area matches the visible button.
            val continueButtonRect = RectF(
                width / 2f - 150f * scaleFactor,
                height / 2f + 200f * scaleFactor,
                width / 2f + 150f * scaleFactor,
                height / 2f + 300f * scaleFactor
            )
            if (continueButtonRect.contains(event.x, event.y)) {
                // Set before dispose so that a resume arriving during the level change is ignored;
                // dispose runs before the activity call so loops and audio stop first.
                isAdvancingLevel = true
                dispose()
                (context as MainActivity).onContinueToNextLevel()
                return true
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (gameOver) {
                    // These rectangles hold what drawButtons last drew, so hit tests match the
                    // buttons on screen. The plain cast requires the context to be MainActivity.
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    } else if (exitButtonRect.contains(event.x, event.y)) {
                        victoryMediaPlayer?.stop()
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // Every press records an anchor, so a drag moves the ship by finger movement
                // instead of snapping it to the finger.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver) {
                    // The offset since the last event is applied and the anchor advanced, so the
                    // ship keeps its distance from the finger throughout a drag.
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    player.x = (player.x + dx)
                        .coerceIn(-85f, width - player.width + 85f)
                    player.y = (player.y + dy)
                        .coerceIn(-85f, height - player.height + 85f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        // Every event is consumed so that the gesture's later MOVE events keep coming to this
        // view.
        return true
    }

    // ------------------------------------------------------
    // DISPARO JUGADOR
    // ------------------------------------------------------
    private fun fireBullet() {
        // Size and damage depend on the missile flag at the moment of firing; hasImage records
        // that choice so drawBullets can draw the bullet as a missile.
        val w = if (isUsingMissile) GameBalance.missileWidth(scaleFactor) else GameBalance.playerBulletWidth(scaleFactor)
        val h = if (isUsingMissile) GameBalance.missileHeight(scaleFactor) else GameBalance.playerBulletHeight(scaleFactor)
        // Starts at the ship's right edge, vertically centred on it, and only moves right.
        bullets.add(
            Bullet7(
                x = player.x + player.width,
                y = player.y + player.height / 2f - h / 2f,
                width = w,
                height = h,
                speed = bulletSpeed,
                hasImage = isUsingMissile
            )
        )
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun dropPrize() {
        // Random horizontal spot within the view width, starting at the top and falling 3 × scale
        // px per tick; it is removed once its top passes the bottom.
        val s = GameBalance.pickupSize(scaleFactor)
        prizes.add(
            Prize(
                x = (Math.random() * (width - s)).toFloat(),
                y = 0f,
                width = s,
                height = s,
                speed = scaleFactor * 3f
            )
        )
    }

    private fun updateBullets() {
        val it = bullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            // Moves 2 × bulletSpeed = 33 px per tick, unscaled, and is removed when its left edge
            // passes the right side.
            b.x += b.speed * 2f
            if (b.x > width) it.remove()
        }
    }

    private fun updateEnemyBullets() {
        val it = enemyBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            // dx and dy are direction factors scaled by speed; enemy shots are built with dy = -1,
            // so they rise 20.5 × scale px per tick, and the spread shots with dx = ±0.5 also
            // drift sideways.
            b.x += b.dx * b.speed
            b.y += b.dy * b.speed
            // Removed when fully past the top or left edge, or as soon as its top-left leaves the
            // right or bottom edge.
            if (b.x < -b.width || b.y < -b.height || b.x > width || b.y > height) {
                it.remove()
            }
        }
    }

    private fun updateMotherBullets() {
        val it = motherBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x += b.dx * b.speed
            b.y += b.dy * b.speed
            // Tests only the top-left point, so a boss bullet disappears as soon as that corner
            // leaves the view on any side.
            if (b.x < 0f || b.x > width || b.y < 0f || b.y > height) {
                it.remove()
            }
        }
    }

    private fun updatePrizes() {
        val it = prizes.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.y += p.speed
            if (p.y > height) it.remove()
        }
    }

    private fun updateRecoverImages() {
        val it = recoveries.iterator()
        while (it.hasNext()) {
            val r = it.next()
            // Dropped pickups drift left at the speed of the enemy that released them and vanish
            // once fully past the left edge; the shield and big-missile lists below behave the
            // same way.
            r.x -= r.speed
            if (r.x + r.width < 0) it.remove()
        }
    }

    private fun updateBalasImages() {
        val it = balas.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x -= b.speed
            if (b.x + b.width < 0) it.remove()
        }
    }

    private fun updateShields() {
        val it = shields.iterator()
        while (it.hasNext()) {
            val s = it.next()
            s.x -= s.speed
            if (s.x + s.width < 0) it.remove()
        }
    }

    // ------------------------------------------------------
    // ENEMIGOS
    // ------------------------------------------------------
    private fun updateEnemies() {
        // Spawns at most one enemy per call, then moves each enemy by its type, fires when its
        // timer allows, and drops any enemy that has fully left the view on the left.
        val currentTime = System.currentTimeMillis()
        if (enemies.size < maxEnemiesOnScreen &&
            mother == null &&
            currentTime - lastEnemySpawnTime > enemySpawnInterval
        ) {
            // Each of the five types has a 20% chance: p = 0.35, for example, falls in [0.2, 0.4)
            // and gives a zigzag enemy.
            val p = Math.random()
            val et = when {
                p < 0.2 -> EnemyType9.NEW_ENEMY9
                p < 0.4 -> EnemyType9.ZIGZAG_ENEMY9
                p < 0.6 -> EnemyType9.SPIRAL_ENEMY9
                p < 0.8 -> EnemyType9.SPECIAL_ENEMY9
                else -> EnemyType9.NORMAL9
            }

            // Chasers and special enemies use the larger special size; the other three use the
            // normal enemy size.
            val size = if (et == EnemyType9.SPECIAL_ENEMY9 || et == EnemyType9.SPIRAL_ENEMY9) {
                GameBalance.specialEnemySize(scaleFactor)
            } else {
                GameBalance.enemySize(scaleFactor)
            }

            // Enters 50 × scale px beyond the right edge at a random height that keeps the whole
            // body on screen; lastFireTime is set to now, so its first shot comes more than 560 ms
            // later.
            enemies.add(
                Enemy9(
                    x = width + 50f * scaleFactor,
                    y = (Math.random() * (height - size)).toFloat(),
                    width = size,
                    height = size,
                    speed = 9.3f * scaleFactor,
                    lastFireTime = currentTime,
                    type = et
                )
            )
            lastEnemySpawnTime = currentTime
        }

        globalTime += 0.05f

        val it = enemies.iterator()
        while (it.hasNext()) {
            val e = it.next()

            // Every branch changes position by a fixed amount per tick, so speeds are in pixels
            // per 23 ms tick.
            when (e.type) {
                EnemyType9.NORMAL9 -> {
                    e.x -= e.speed
                    // Vertical drift depends on the enemy's own x, so enemies at the same x drift
                    // alike, by up to 20 px per tick.
                    e.y += (sin(e.x * 0.05) * 20.0).toFloat()
                }

                EnemyType9.ZIGZAG_ENEMY9 -> {
                    e.x -= e.speed
                    // Drift depends on the enemy's current y, so each move feeds the next one.
                    e.y += (cos(e.y * 0.05) * 20.0).toFloat()
                }

                EnemyType9.SPIRAL_ENEMY9 -> {
                    // The distance is measured between top-left corners, so the chaser steers
                    // toward the ship's top-left; the zero check avoids dividing by zero when they
                    // coincide.
                    val dist = sqrt(
                        (player.x - e.x) * (player.x - e.x) +
                                (player.y - e.y) * (player.y - e.y)
                    )
                    // Persigue al jugador a la mitad de su velocidad
                    if (dist != 0f) {
                        e.x += ((player.x - e.x) / dist) * (e.speed / 2f)
                        e.y += ((player.y - e.y) / dist) * (e.speed / 2f)
                    }
                    e.angle += 0.1f
                }

                EnemyType9.NEW_ENEMY9 -> {
                    e.x -= e.speed
                    // Random vertical jitter of up to ±5 px per tick.
                    e.y += ((Math.random() - 0.5) * 10f).toFloat()
                }

                EnemyType9.SPECIAL_ENEMY9 -> {
                    // Moves left at 55% speed while bobbing up to 5 px per tick along a sine of
                    // its own angle.
                    e.angle += 0.05f
                    e.x -= e.speed * 0.55f
                    e.y += sin(e.angle.toDouble()).toFloat() * 5f
                }
            }

            // Disparo
            if (currentTime - e.lastFireTime > enemyFireInterval) {
                // The count cycles in threes from this increment: two single straight shots, then
                // on the third a three-shot spread for special enemies and nothing for the other
                // types.
                e.fireCount++
                val bw = GameBalance.enemyBulletWidth(scaleFactor)
                val bh = GameBalance.enemyBulletHeight(scaleFactor)
                if (e.fireCount % 3 != 0) {
                    enemyBullets.add(
                        Bullet7(
                            x = e.x,
                            y = e.y + e.height / 3f - bh / 2f,
                            width = bw,
                            height = bh,
                            speed = scaleFactor * 20.5f,
                            dx = 0f,
                            dy = -1f
                        )
                    )
                } else {
                    // The spread shots use the image and deal 15 damage instead of 10 in
                    // checkCollisions.
                    if (e.type == EnemyType9.SPECIAL_ENEMY9) {
                        val dxs = listOf(-0.5f, 0f, 0.5f)
                        dxs.forEach { dx ->
                            enemyBullets.add(
                                Bullet7(
                                    x = e.x,
                                    y = e.y + e.height / 2f - bh / 2f,
                                    width = bw,
                                    height = bh,
                                    speed = scaleFactor * 20.5f,
                                    dx = dx,
                                    dy = -1f,
                                    hasImage = true
                                )
                            )
                        }
                    }
                }
                e.lastFireTime = currentTime
            }

            // A chaser follows the player rather than moving left, so it is removed here only if
            // it ends up fully past the left edge.
            if (e.x + e.width < 0) it.remove()
        }
    }

    // ------------------------------------------------------
    // JEFE / POWER
    // ------------------------------------------------------
    private fun updateMotherShip() {
        mother?.let { m ->
            m.angle += m.rotationSpeed
            // Places the boss so that its centre lies on the orbit set by
            // initializeMotherMovement, one rotationSpeed further along each tick.
            m.x = m.centerX + m.orbitRadius * cos(m.angle) - m.width / 2f
            m.y = m.centerY + m.orbitRadius * sin(m.angle) - m.height / 2f
            // Fires a full ring every 1250 ms, timed against the boss's own lastFireTime.
            if (System.currentTimeMillis() - m.lastFireTime > motherFireInterval) {
                fireMotherBulletsSpiral(m)
                m.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    private fun fireMotherBulletsSpiral(m: Mother11) {
        val cx = m.x + m.width / 2f
        val cy = m.y + m.height / 2f
        // 48 bullets spaced 360 / 48 = 7.5° apart, all starting at the boss centre.
        val num = 48
        val step = 360f / num
        val size = GameBalance.orbitMissileSize(scaleFactor)
        for (i in 0 until num) {
            // The clock adds an offset that turns once every 3.6 s, so successive rings start at
            // different angles: if the time modulo 3600 is 1250, bullet 0 leaves at 125° and
            // bullet 1 at 132.5°.
            val ang = i * step + (System.currentTimeMillis() % 3600) / 10f
            val rad = Math.toRadians(ang.toDouble())
            motherBullets.add(
                BulletMother7(
                    x = cx,
                    y = cy,
                    width = size,
                    height = size,
                    speed = 11.5f * scaleFactor,
                    dx = cos(rad).toFloat(),
                    dy = sin(rad).toFloat(),
                    hasImage = true
                )
            )
        }
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun spawnMother() {
        // Called only from the bullet-kill path in checkCollisions; 6500 health also sets the
        // scale of the 20% super-power damage.
        val mSize = GameBalance.bossSize(width, height, scaleFactor)
        mother = Mother11(
            x = width - mSize - 40f * scaleFactor,
            y = height / 2f - mSize / 2f,
            width = mSize,
            height = mSize,
            speed = 6.82f * scaleFactor,
            health = 6500,
            maxHealth = 6500
        )
        // The orbit is set first and the crown second, so the crown ring is built around the spawn
        // position, not around the first orbit position.
        initializeMotherMovement()
        initializeMotherCrownMissiles()
    }

    private fun activateSuperPower() {
        // The snapshot keeps the killed set while the live list is emptied; each enemy then counts
        // as destroyed and drops the same pickup as a bullet kill, including the cap of three
        // recoveries.
        val enemiesSnapshot = enemies.toList()
        enemies.clear()

        enemyCrownMissiles.forEach { m -> createExplosion(m.x, m.y) }
        enemyCrownMissiles.clear()

        motherCrownMissiles.forEach { m -> createExplosion(m.x, m.y) }
        motherCrownMissiles.clear()

        enemiesSnapshot.forEach { e ->
            createExplosion(e.x, e.y)
            enemyDestroyedCount++
            when (e.type) {
                EnemyType9.NEW_ENEMY9 -> {
                    newEnemiesDestroyed++
                    if (recoveries.size < 3) {
                        recoveries.add(
                            Recuperacion(
                                x = e.x,
                                y = e.y,
                                width = GameBalance.pickupSize(scaleFactor),
                                height = GameBalance.pickupSize(scaleFactor),
                                speed = e.speed
                            )
                        )
                    }
                }
                EnemyType9.SPECIAL_ENEMY9 -> {
                    balas.add(
                        BalaGrande(
                            x = e.x,
                            y = e.y,
                            width = GameBalance.pickupSize(scaleFactor),
                            height = GameBalance.pickupSize(scaleFactor),
                            speed = e.speed
                        )
                    )
                }
                EnemyType9.SPIRAL_ENEMY9 -> {
                    shields.add(
                        ShieldItem(
                            x = e.x,
                            y = e.y,
                            width = GameBalance.pickupSize(scaleFactor),
                            height = GameBalance.pickupSize(scaleFactor),
                            speed = e.speed
                        )
                    )
                }
                else -> {}
            }
        }

        // Both hostile bullet lists are emptied with an explosion at each bullet; player bullets
        // are kept.
        enemyBullets.forEach { createExplosion(it.x, it.y) }
        enemyBullets.clear()

        motherBullets.forEach { createExplosion(it.x, it.y) }
        motherBullets.clear()

        mother?.let { m ->
            m.health -= (m.maxHealth * 0.2f).toInt()
            if (m.health <= 0) destroyMother()
        }

        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Each explosion lives 800 ms of wall-clock time, matching the lifetime value passed when it
     * is created.
     */
    private fun updateExplosions() {
        val currentTime = System.currentTimeMillis()
        val it = explosions.iterator()
        while (it.hasNext()) {
            val ex = it.next()
            if (currentTime - ex.startTime > 800L) it.remove()
        }
    }

    // ------------------------------------------------------
    // COLISIONES (con RectF)
    // ------------------------------------------------------
    private fun checkCollisions() {
        // Early exit once the game has ended, so nothing can be hit after victory or game over
        // even though objects keep moving.
        if (victory || gameOver || isDisposed) return
        val currentTime = System.currentTimeMillis()

        // Balas del jugador
        val bIt = bullets.iterator()
        // Each player bullet is tested against boss crown, enemy crown, enemies and then the boss,
        // and removed at its first hit, so one bullet damages at most one target per tick.
        while (bIt.hasNext()) {
            val b = bIt.next()
            var hitSomething = false

            // Crown del jefe
            val mIt = motherCrownMissiles.iterator()
            while (mIt.hasNext()) {
                val m = mIt.next()
                val bRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                val mRect = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                if (RectF.intersects(bRect, mRect)) {
                    bIt.remove()
                    createExplosion(m.x, m.y)
                    mIt.remove()
                    hitSomething = true
                    break
                }
            }
            // The bullet is already removed, so the later stages must be skipped for it.
            if (hitSomething) continue

            // Crown de enemigos
            val emIt = enemyCrownMissiles.iterator()
            while (emIt.hasNext()) {
                val m = emIt.next()
                val bRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                val mRect = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                if (RectF.intersects(bRect, mRect)) {
                    bIt.remove()
                    createExplosion(m.x, m.y)
                    emIt.remove()
                    hitSomething = true
                    break
                }
            }
            if (hitSomething) continue

            // Enemigos
            val eIt = enemies.iterator()
            while (eIt.hasNext()) {
                val en = eIt.next()
                val bRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                val eRect = RectF(en.x, en.y, en.x + en.width, en.y + en.height)
                if (RectF.intersects(bRect, eRect)) {
                    bIt.remove()
                    // 30 damage per plain bullet and 90 per missile; how many hits an enemy takes
                    // depends on its starting health.
                    en.health -= if (isUsingMissile) 90 else 30
                    if (en.health <= 0) {
                        if (en.type == EnemyType9.NEW_ENEMY9) {
                            newEnemiesDestroyed++
                            if (recoveries.size < 3) {
                                recoveries.add(
                                    Recuperacion(
                                        x = en.x,
                                        y = en.y,
                                        width = GameBalance.pickupSize(scaleFactor),
                                        height = GameBalance.pickupSize(scaleFactor),
                                        speed = en.speed
                                    )
                                )
                            }
                        }
                        if (en.type == EnemyType9.SPECIAL_ENEMY9) {
                            balas.add(
                                BalaGrande(
                                    x = en.x,
                                    y = en.y,
                                    width = GameBalance.pickupSize(scaleFactor),
                                    height = GameBalance.pickupSize(scaleFactor),
                                    speed = en.speed
                                )
                            )
                        }
                        if (en.type == EnemyType9.SPIRAL_ENEMY9) {
                            shields.add(
                                ShieldItem(
                                    x = en.x,
                                    y = en.y,
                                    width = GameBalance.pickupSize(scaleFactor),
                                    height = GameBalance.pickupSize(scaleFactor),
                                    speed = en.speed
                                )
                            )
                        }
                        eIt.remove()
                        // Crown missiles tied to this enemy go with it, so none stay orbiting a
                        // removed parent.
                        enemyCrownMissiles.removeAll { it.parentEnemy == en }
                        createExplosion(en.x, en.y)
                        enemyDestroyedCount++

                        // Única manera de spawnear al jefe
                        if (enemyDestroyedCount >= 260 && mother == null) {
                            // Only a bullet kill checks the count, so kills from a super power
                            // that pass 260 summon the boss at the next bullet kill.
                            spawnMother()
                        }
                    } else {
                        // A non-fatal hit shows a half-size explosion at the bullet.
                        createExplosion(b.x, b.y, 0.5f)
                    }
                    hitSomething = true
                    break
                }
            }
            if (hitSomething) continue

            // Jefe
            mother?.let { m ->
                val bRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                val mRect = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                if (RectF.intersects(bRect, mRect)) {
                    bIt.remove()
                    createExplosion(m.x, m.y)
                    motherShotCount++
                    m.health -= if (isUsingMissile) 60 else 20
                    // Two limits end the fight: with plain bullets the 200th hit comes first (200
                    // × 20 = 4000, leaving 2500 health), while with missiles health runs out at
                    // the 109th hit (109 × 60 = 6540).
                    if (motherShotCount >= 200 || m.health <= 0) destroyMother()
                }
            }
        }

        // Balas enemigas hacia el jugador
        val ebIt = enemyBullets.iterator()
        while (ebIt.hasNext()) {
            val b = ebIt.next()
            val bRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            val pRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bRect, pRect)) {
                ebIt.remove()
                // A shielded player still absorbs the bullet but takes no damage.
                if (!isShieldActive) {
                    player.health -= if (b.hasImage) 15 else 10
                    createExplosion(player.x, player.y)
                    // Health is not clamped at zero.
                    if (player.health <= 0) endGame()
                }
            }
        }

        // Balas del jefe hacia el jugador
        val mbIt = motherBullets.iterator()
        while (mbIt.hasNext()) {
            val b = mbIt.next()
            val bRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            val pRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bRect, pRect)) {
                mbIt.remove()
                if (!isShieldActive) {
                    // Boss bullets deal 25 each, and several can land in one tick.
                    player.health -= 25
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) endGame()
                }
            }
        }

        // Jugador vs jefe
        mother?.let { m ->
            val mRect = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
            val pRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(mRect, pRect)) {
                // Shielded contact does not restart the cooldown, so damage can resume the moment
                // the shield ends.
                if (!isShieldActive && currentTime - lastMotherCollisionTime >= collisionCooldown) {
                    player.health -= 20
                    createExplosion(player.x, player.y)
                    lastMotherCollisionTime = currentTime
                    if (player.health <= 0) endGame()
                }
            }
        }

        // Prizes
        val pIt = prizes.iterator()
        while (pIt.hasNext()) {
            val p = pIt.next()
            val pRect = RectF(p.x, p.y, p.x + p.width, p.y + p.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(pRect, playerRect)) {
                pIt.remove()
                // Prizes are checked after all bullet loops have finished, so the lists the super
                // power clears have no iterator open over them; it never touches the prize list
                // itself.
                activateSuperPower()
            }
        }

        // Escudos
        val sIt = shields.iterator()
        while (sIt.hasNext()) {
            val s = sIt.next()
            val sRect = RectF(s.x, s.y, s.x + s.width, s.y + s.height)
            val pRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(sRect, pRect)) {
                sIt.remove()
                // A second shield pickup restarts the 10 s timer rather than adding to it.
                isShieldActive = true
                shieldStartTime = currentTime
            }
        }

        // Recuperación
        val reIt = recoveries.iterator()
        while (reIt.hasNext()) {
            val r = reIt.next()
            val rRect = RectF(r.x, r.y, r.x + r.width, r.y + r.height)
            val pRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(rRect, pRect)) {
                reIt.remove()
                // Heals 10, never above maxHealth.
                player.health = min(player.maxHealth, player.health + 10)
            }
        }

        // Misil grande
        val baIt = balas.iterator()
        while (baIt.hasNext()) {
            val bala = baIt.next()
            val brRect = RectF(bala.x, bala.y, bala.x + bala.width, bala.y + bala.height)
            val pRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(brRect, pRect)) {
                baIt.remove()
                // Turns on missile mode for all later shots, with no time limit.
                isUsingMissile = true
            }
        }
    }

    /**
     * Game over stops collisions, firing and the playfield drawing, but not movement or prize
     * drops.
     */
    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        // The delayed defeat sound is removed by dispose if the view is disposed within that
        // second.
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1_000)
        invalidate()
    }

    /**
     * Delegates the restart to the activity, which reloads this level.
     */
    private fun restartGame() {
        // Vuelve a cargar este mismo nivel desde la actividad
        (context as MainActivity).onContinueToSameLevel()
    }

    /**
     * The explosion's top-left is placed at (x, y), not centred on it; at scale 1 the default is
     * 200 × 170 px, sz 0.5 gives 100 × 85 and sz 2 gives 400 × 340.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        val ew = 200 * sz * scaleFactor
        val eh = 170 * sz * scaleFactor
        explosions.add(
            Explosion(
                x = x,
                y = y,
                width = ew,
                height = eh,
                startTime = System.currentTimeMillis(),
                800L
            )
        )
        // Volume grows with size: 0.75 for sz 0.5, 1.0 for sz 1 and 1.5 for the boss explosion at
        // sz 2.
        soundPool?.play(explosionSoundId, 0.5f + sz / 2f, 0.5f + sz / 2f, 1, 0, 1f)
    }

    /**
     * Does nothing if there is no boss, so several hits in one tick set victory only once.
     */
    private fun destroyMother() {
        mother?.let { m ->
            createExplosion(m.x, m.y, 2f)
            mother = null
            victory = true
            invalidate()
        }
    }

    // ------------------------------------------------------
    // DIBUJO UI
    // ------------------------------------------------------
    private fun drawPlayerHealthBar(canvas: Canvas) {
        val p = Paint().apply { style = Paint.Style.FILL }
        val barWidth = 300 * scaleFactor
        val barHeight = 30 * scaleFactor
        val left = 40 * scaleFactor
        val top = 40 * scaleFactor
        p.color = Color.RED
        canvas.drawRect(left, top, left + barWidth, top + barHeight, p)
        // Green covers the share of health left: 75 of 100 fills 225 of the 300 px bar at scale 1.
        val healthWidth = barWidth * (player.health / player.maxHealth.toFloat())
        p.color = Color.GREEN
        canvas.drawRect(left, top, left + healthWidth, top + barHeight, p)
    }

    private fun drawMotherHealthBar(canvas: Canvas) {
        mother?.let { m ->
            val p = Paint().apply { style = Paint.Style.FILL }
            val barWidth = 300 * scaleFactor
            val barHeight = 30 * scaleFactor
            // Right-aligned with the same 40 × scale margin as the player bar; 5200 of 6500 health
            // fills 80%, or 240 px at scale 1.
            val left = width - barWidth - 40 * scaleFactor
            val top = 40 * scaleFactor
            p.color = Color.RED
            canvas.drawRect(left, top, left + barWidth, top + barHeight, p)
            val healthWidth = barWidth * (m.health / m.maxHealth.toFloat())
            p.color = Color.YELLOW
            canvas.drawRect(left, top, left + healthWidth, top + barHeight, p)
        }
    }

    private fun drawPlayer(canvas: Canvas) {
        val dest = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
        canvas.drawBitmap(playerShip, null, dest, null)
    }

    private fun drawPlayerShield(canvas: Canvas) {
        // The shield image extends 20 px, unscaled, past each side of the ship.
        val inflate = 20f
        val dest = RectF(
            player.x - inflate,
            player.y - inflate,
            player.x + player.width + inflate,
            player.y + player.height + inflate
        )
        canvas.drawBitmap(shieldItemImage, null, dest, null)
    }

    private fun drawBullets(canvas: Canvas) {
        // Only bullets fired in missile mode get the missile image; shots fired before the pickup
        // stay plain white rectangles.
        bullets.forEach { b ->
            if (isUsingMissile && b.hasImage) {
                val dest = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                canvas.drawBitmap(balaGrandeImage, null, dest, null)
            } else {
                val p = Paint().apply { color = Color.WHITE }
                canvas.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p)
            }
        }
    }

    private fun drawEnemyBullets(canvas: Canvas) {
        enemyBullets.forEach { b ->
            if (b.hasImage) {
                val dest = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                canvas.drawBitmap(bulletDiagonalImage, null, dest, null)
            } else {
                val p = Paint().apply { color = Color.RED }
                canvas.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p)
            }
        }
    }

    private fun drawMotherBullets(canvas: Canvas) {
        motherBullets.forEach { b ->
            if (b.hasImage) {
                val dest = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                canvas.drawBitmap(bulletDiagonalImage, null, dest, null)
            } else {
                val p = Paint().apply { color = Color.YELLOW }
                canvas.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p)
            }
        }
    }

    private fun drawEnemies(canvas: Canvas) {
        // The when covers every EnemyType9 used in this view, each with its own bitmap.
        enemies.forEach { e ->
            val eb = when (e.type) {
                EnemyType9.NORMAL9 -> enemyShip
                EnemyType9.ZIGZAG_ENEMY9 -> zigzagEnemyShipBitmap
                EnemyType9.SPIRAL_ENEMY9 -> spiralEnemyShipBitmap
                EnemyType9.NEW_ENEMY9 -> newEnemyShip
                EnemyType9.SPECIAL_ENEMY9 -> specialEnemyShipBitmap
            }
            val dest = RectF(e.x, e.y, e.x + e.width, e.y + e.height)
            canvas.drawBitmap(eb, null, dest, null)

            // A health bar 5 px tall, 10 px above the enemy, is drawn only for enemies whose
            // maxHealth exceeds 1.
            if (e.maxHealth > 1) {
                val p = Paint()
                val barLeft = e.x
                val barTop = e.y - 10f
                val barRight = e.x + e.width
                val barBottom = e.y - 5f
                p.color = Color.RED
                canvas.drawRect(barLeft, barTop, barRight, barBottom, p)
                val hw = e.width * (e.health / e.maxHealth.toFloat())
                p.color = Color.GREEN
                canvas.drawRect(barLeft, barTop, e.x + hw, barBottom, p)
            }
        }
    }

    private fun drawMotherShip(canvas: Canvas) {
        mother?.let { m ->
            canvas.drawBitmap(motherShip, null, RectF(m.x, m.y, m.x + m.width, m.y + m.height), null)
        }
    }

    private fun drawPrizes(canvas: Canvas) {
        prizes.forEach { p ->
            canvas.drawBitmap(prizeImage, null, RectF(p.x, p.y, p.x + p.width, p.y + p.height), null)
        }
    }

    private fun drawExplosions(canvas: Canvas) {
        explosions.forEach { ex ->
            canvas.drawBitmap(explosionImage, null, RectF(ex.x, ex.y, ex.x + ex.width, ex.y + ex.height), null)
        }
    }

    private fun drawRecoverImages(canvas: Canvas) {
        recoveries.forEach { r ->
            canvas.drawBitmap(recoveryImage, null, RectF(r.x, r.y, r.x + r.width, r.y + r.height), null)
        }
    }

    private fun drawBalasImages(canvas: Canvas) {
        balas.forEach { bala ->
            canvas.drawBitmap(balaGrandeImage, null, RectF(bala.x, bala.y, bala.x + bala.width, bala.y + bala.height), null)
        }
    }

    private fun drawShields(canvas: Canvas) {
        shields.forEach { s ->
            canvas.drawBitmap(shieldItemImage, null, RectF(s.x, s.y, s.x + s.width, s.y + s.height), null)
        }
    }

    private fun drawEnemyDestroyedCounter(canvas: Canvas) {
        val label = Paint().apply {
            color = Color.BLUE
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        val number = Paint().apply {
            color = 0xFFFF00FF.toInt()
            textSize = 60f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        val centerX = width / 2f
        // Label and count are centred horizontally at 100 and 160 × scale px from the top.
        canvas.drawText("ENEMIGOS DESTRUIDOS:", centerX, 100f * scaleFactor, label)
        canvas.drawText("$enemyDestroyedCount", centerX, 160f * scaleFactor, number)
    }

    private fun drawGameOverText(canvas: Canvas) {
        val p = Paint().apply {
            color = Color.RED
            textSize = 150f * scaleFactor
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("PERDISTE", width / 2f, height / 2f, p)
        // Drawing the buttons also records their rectangles for the touch handler, so this call
        // must come before any retry or exit tap can register.
        drawButtons(canvas)
    }

    private fun drawButtons(canvas: Canvas) {
        val bg = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val txt = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }
        val bw = 200f * scaleFactor
        val bh = 50f * scaleFactor

        // At scale 1 and height 1080, Retry spans y 590 to 690 and Exit spans y 740 to 840, both
        // 400 px wide around the centre.
        retryButtonRect.set(
            width / 2 - bw,
            height / 2 + bh,
            width / 2 + bw,
            height / 2 + 3f * bh
        )
        canvas.drawRect(retryButtonRect, bg)
        canvas.drawText(
            "Reintentar",
            retryButtonRect.centerX(),
            retryButtonRect.centerY() + 15f * scaleFactor,
            txt
        )

        exitButtonRect.set(
            width / 2 - bw,
            height / 2 + 4f * bh,
            width / 2 + bw,
            height / 2 + 6f * bh
        )
        canvas.drawRect(exitButtonRect, bg)
        canvas.drawText(
            "Salir",
            exitButtonRect.centerX(),
            exitButtonRect.centerY() + 15f * scaleFactor,
            txt
        )
    }

    private fun showVictoryMessage(canvas: Canvas) {
        val p = Paint().apply {
            color = Color.rgb(255, 94, 183)
            textSize = 88f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        val sub = Paint().apply {
            color = Color.WHITE
            textSize = 42f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        canvas.drawText("GALAXIA COMPLETADA", width / 2f, height / 2f, p)
        canvas.drawText("TOCA CONTINUAR PARA VOLVER AL MENU", width / 2f, height / 2f + 95f * scaleFactor, sub)

        // Starts the looping track on the first victory draw when it is not playing and the game
        // is not paused; later draws find it playing and skip.
        if (!isPaused && victoryMediaPlayer?.isPlaying == false) {
            victoryMediaPlayer?.start()
        }
        // This flag is what lets onTouchEvent accept the Continue tap.
        showContinueButton = true
        // Requesting a redraw from within onDraw keeps the victory screen redrawing every frame.
        invalidate()
    }

    private fun drawContinueButton(canvas: Canvas) {
        val p = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val tp = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }
        // Must stay in step with the hit rectangle built in onTouchEvent, or the visible button
        // and its tap area will differ.
        val r = RectF(
            width / 2 - 150f * scaleFactor,
            height / 2 + 200f * scaleFactor,
            width / 2 + 150f * scaleFactor,
            height / 2 + 300f * scaleFactor
        )
        canvas.drawRect(r, p)
        canvas.drawText("Continuar", r.centerX(), r.centerY() + 15f * scaleFactor, tp)
    }

    private fun showDevelopmentNote(canvas: Canvas) {
        // Fondo del popup
        val bp = Paint().apply {
            color = Color.BLACK
            alpha = 200
        }
        // A dark, mostly opaque rounded panel from a third of the height down to 100 × scale below
        // the centre.
        val rect = RectF(
            50f * scaleFactor,
            height / 3f,
            width - 50f * scaleFactor,
            height / 2f + 100f * scaleFactor
        )
        canvas.drawRoundRect(rect, 50f * scaleFactor, 50f * scaleFactor, bp)

        // Texto
        val tp = Paint().apply {
            color = Color.WHITE
            textSize = 45f * scaleFactor
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
        }

        val msgs = listOf(
            "\u00c2\u00a1Gracias por jugar!",
            "La aventura apenas comienza.",
            "Nuevos desaf\u00c3\u00ados y emociones te esperan.",
            "\u00c2\u00bfEst\u00c3\u00a1s listo para enfrentarlos?",
            "\u00c2\u00a1Lo mejor est\u00c3\u00a1 por venir!"
        )
        // Five lines, 50 × scale px apart, starting 50 × scale px below the top of the panel.
        var y = height / 3f + 50f * scaleFactor
        msgs.forEach { line ->
            canvas.drawText(line, width / 2f, y, tp)
            y += 50f * scaleFactor
        }

        // Botón "¡Continuar!"
        val buttonP = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textP = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }
        // Sits 120 to 220 × scale px below the centre, inside the lower part of the panel.
        val br = RectF(
            width / 2 - 150f * scaleFactor,
            height / 2 + 120f * scaleFactor,
            width / 2 + 150f * scaleFactor,
            height / 2 + 220f * scaleFactor
        )
        canvas.drawRect(br, buttonP)
        canvas.drawText(
            "\u00c2\u00a1Continuar!",
            br.centerX(),
            br.centerY() + 15f * scaleFactor,
            textP
        )
    }

    // ------------------------------------------------------
    // PAUSE / RESUME
    // ------------------------------------------------------
    override fun pauseGame() {
        // Stopping the loops, not only setting the flag, keeps the handler queue empty while
        // paused.
        isPaused = true
        stopLoops()
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    override fun resumeGame() {
        // Ignored after dispose or during a level change, so released players are not restarted;
        // startLoops also drops one prize right away.
        if (isDisposed || isAdvancingLevel) return
        isPaused = false
        startLoops()
        soundPool?.autoResume()
        // The music restarts only when the level was won.
        if (victory) {
            victoryMediaPlayer?.start()
        }
    }

    /**
     * Left empty: restarts go through the activity, which reloads the level.
     */
    override fun resetGame() {
        // No se reinicia en caliente
    }

    override fun dispose() {
        // Runs at most once; all later lifecycle calls see isDisposed and return.
        if (isDisposed) return
        isDisposed = true
        isPaused = true
        stopLoops()
        // Also clears the pending delayed defeat sound and anything else posted to this handler.
        handler.removeCallbacksAndMessages(null)
        try {
            // Release errors are ignored so that teardown always reaches the null assignments,
            // after which every ?. call on audio does nothing.
            victoryMediaPlayer?.stop()
            victoryMediaPlayer?.release()
        } catch (e: Exception) { }
        victoryMediaPlayer = null
        try {
            soundPool?.release()
        } catch (e: Exception) { }
        soundPool = null
    }

    override fun onDetachedFromWindow() {
        // Leaving the window always disposes, so the loops cannot keep running on a detached view.
        super.onDetachedFromWindow()
        // Libera todos los recursos al salir de la View
        dispose()
    }

    // Vuelve a ocultar la barra del sistema al recuperar el foco
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The plain cast requires the view to live in MainActivity; any other context throws
        // ClassCastException here.
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }
}
