/*
 * Runs one level of a side-scrolling shooter as a custom Android View, driven by three runnables
 * on a main-looper Handler: a game tick about every 23 ms that moves every entity list, resolves
 * collisions and redraws; a fixed-interval auto-fire; and a periodic prize drop. onSizeChanged
 * must run before play, because it scales the background and creates the player; the tick and fire
 * loops stay idle until then. Regular enemies spawn until 200 have been destroyed, and then a
 * mother ship orbits the screen center firing rings of bullets. Destroying her sets victory, which
 * leads through a continue screen and a note to the activity's next-level call. pauseGame and
 * resumeGame stop and restart the loops, and dispose releases the handler callbacks and sound
 * objects once.
 */
package com.soldelio.guanelfi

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
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The init block starts the loops at construction, before any layout, so each runnable has to
 * guard its own work. The cast to MainActivity used by several handlers means the view must be
 * hosted by that activity.
 */
class Gameview11 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs),
    PauseableGameView {
    /**
     * Every bitmap is decoded once at construction and kept for the view's lifetime. The draw
     * methods stretch each one into the RectF of the entity being drawn, so the source size never
     * affects game geometry.
     */
    private val playerShip =
        BitmapFactory.decodeResource(resources, R.drawable.player9)
    private val enemyShip =
        BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_3)
    private val newEnemyShip =
        BitmapFactory.decodeResource(resources, R.drawable.madre6)
    private val specialEnemyShipBitmap =
        BitmapFactory.decodeResource(resources, R.drawable.madre7)
    private val zigzagEnemyShipBitmap =
        BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_8)
    private val spiralEnemyShipBitmap =
        BitmapFactory.decodeResource(resources, R.drawable.villain_image)
    private val explosionImage = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip = BitmapFactory.decodeResource(resources, R.drawable.madre10)
    private val prizeImage = BitmapFactory.decodeResource(resources, R.drawable.prize)
    private val recoveryImage = BitmapFactory.decodeResource(resources, R.drawable.vida)
    private val balaGrandeImage = BitmapFactory.decodeResource(resources, R.drawable.misil_9)
    private val bulletDiagonalImage = BitmapFactory.decodeResource(resources, R.drawable.mother_bullet)
    private val rotatingMissileImage = BitmapFactory.decodeResource(resources, R.drawable.misil10) // Missile image
    private val shieldItemImage = BitmapFactory.decodeResource(resources, R.drawable.shield_item) // Shield image

    /**
     * Assigned only in onSizeChanged. The runnables check isInitialized, because they can fire
     * before the first layout.
     */
    private lateinit var player: Player
    /**
     * All of these lists are changed only on the main thread, by the Handler runnables, touch
     * events and drawing. Iteration and removal therefore never overlap across threads.
     */
    private val bullets = mutableListOf<Bullet7>()
    private val enemyBullets = mutableListOf<Bullet7>()
    private val motherBullets = mutableListOf<BulletMother7>()
    private val enemies = mutableListOf<Enemy9>()
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()
    private val recoveries = mutableListOf<Recuperacion>()
    private val balas = mutableListOf<BalaGrande>()

    /**
     * A plain hit box for an orbiting missile. Entries with a parentEnemy are re-placed around
     * that enemy on every tick. The mother's entries have no parent, so they stay where
     * initializeMotherCrownMissiles put them.
     */
    data class CrownMissile(
        var x: Float,
        var y: Float,
        var width: Float,
        var height: Float,
        val parentEnemy: Enemy9? = null
    )

    private val motherCrownMissiles = mutableListOf<CrownMissile>()
    private val enemyCrownMissiles = mutableListOf<CrownMissile>()

    /**
     * Stays null until the 200th kill. While it is non-null, updateEnemies spawns no regular
     * enemies.
     */
    private var mother: Mother11? = null
    private var backgroundBitmap: Bitmap? = null
    private var enemyDestroyedCount = 0
    private var scaleFactor = 1f
    private var gameOver = false
    private var isPaused = false
    private var isDisposed = false
    private var victory = false
    private var isUsingMissile = false
    /**
     * Counts player hits on the mother. Reaching 200 destroys her even if health remains.
     */
    private var motherShotCount = 0
    private var lastEnemySpawnTime = 0L
    private var lastMotherCollisionTime = 0L
    /**
     * Body contact with the mother can hurt the player at most once per 1000 ms.
     */
    private val collisionCooldown = 1000L
    private val shieldDuration = 10000L
    private var isShieldActive = false
    private var shieldStartTime = 0L
    private var isAdvancingLevel = false
    private var globalTime = 0f
    private var newEnemiesDestroyed = 0
    private val shields = mutableListOf<ShieldItem>()

    /**
     * The intervals are in milliseconds and are compared against System.currentTimeMillis().
     * bulletSpeed is per tick and is doubled in updateBullets, so a player bullet moves 30 px
     * every tick.
     */
    private val enemySpawnInterval = 1600L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    private val motherFireInterval = 1800L
    private val prizeDropInterval = 25000L
    private val bulletSpeed = 15f
    private val maxEnemiesOnScreen = 10

    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Filled in by drawButtons on every game-over frame and tested by onTouchEvent. Until the
     * first game-over frame is drawn they are empty, so no tap can hit them.
     */
    private val retryButtonRect = RectF()
    private val exitButtonRect = RectF()

    private var showContinueButton = false
    private var showDevelopmentNoteFlag = false

    private val handler = Handler(Looper.getMainLooper())
    private var specialEnemySpawned = false

    /**
     * The order matters: everything moves first, then collisions are tested on the new positions,
     * then a redraw is requested. The runnable reposts itself even while paused, so only stopLoops
     * or dispose ends the chain. The isDisposed check stops a post that was already queued.
     */
    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return

            // Nothing moves until layout has made the player.
            if (!isPaused && ::player.isInitialized) {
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
                invalidate()
            }
            // At 23 ms per tick that is about 43 ticks a second. All speeds are in pixels per
            // tick, so changing this delay changes how fast everything moves.
            handler.postDelayed(this, 23)
        }
    }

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
     * Because startLoops posts it immediately, the first prize drops when the loops start, and
     * then one drops every prizeDropInterval. It keeps dropping after game over or victory, as
     * long as the game is not paused.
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

    // Sound Pool and Media Player
    private var soundPool: SoundPool? = null

    // Sound Effects
    private var playerShootSoundId: Int = 0
    private var motherShootSoundId: Int = 0
    private var explosionSoundId: Int = 0
    private var explosionFinalSoundId: Int = 0
    private var defeatSoundId: Int = 0

    // Media Player for the victory song
    private var victoryMediaPlayer: MediaPlayer? = null

    /**
     * SoundPool.load returns its ids at once but loads in the background, so a play call made
     * before loading finishes can be silent. The `?: 0` fallback keeps an id at 0 if the pool is
     * null.
     */
    init {
        // Initialize SoundPool
        soundPool = SoundPool.Builder()
            .setMaxStreams(5) // Support up to 5 sounds at a time
            .build()

        // Load sound effects
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0 // Cargar el sonido final
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0

        // Initialize MediaPlayer for the victory song
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song)
        victoryMediaPlayer?.setVolume(1f, 1f) // Maximum volume
        victoryMediaPlayer?.isLooping = true // Loop the victory song

        // Starting here means the loops run before layout. The player checks in the runnables keep
        // them from doing anything until onSizeChanged creates the player.
        startLoops()
    }

    /**
     * Removing before posting means a second call, from resumeGame after init, never leaves two
     * copies of a loop running at double rate.
     */
    private fun startLoops() {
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
     * Runs on every size change, not only the first. Each run re-decodes the background, replaces
     * the player with a new one and clears the end-state flags.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.mundo11)
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap!!, w, h, true)

        // The scale comes from screen density, not view size. For example, 480 dpi gives 480/380 ≈
        // 1.263, so the player starts 15 × 1.263 ≈ 18.9 px from the left edge.
        scaleFactor = resources.displayMetrics.densityDpi / 380f
        val pW = GameBalance.advancedPlayerWidth(scaleFactor)
        val pH = GameBalance.advancedPlayerHeight(scaleFactor)
        // The player is placed at the left edge and vertically centered: its top is half the view
        // height minus half its own height.
        player = Player(scaleFactor * 15f, h / 2f - pH / 2f, pW, pH, scaleFactor * 15f)

        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    /**
     * The orbit is centered on the view, with a radius of one third of the shorter side. For
     * example, 1920×1080 gives a radius of 360. At 0.010 rad per tick, one lap takes about 628
     * ticks, roughly 14.4 s at 23 ms.
     */
    private fun initializeMotherMovement() {
        mother?.let { m ->
            m.centerX = width / 2f
            m.centerY = height / 2f
            m.orbitRadius = Math.min(width, height) / 3f
            m.angle = 0f
            m.rotationSpeed = 0.010f
        }
    }

    // Places the mother's crown missiles evenly on a circle around her center
    private fun initializeMotherCrownMissiles() {
        mother?.let { m ->
            motherCrownMissiles.clear()
            // The ring is built around the mother's spawn box, so it must run after she is
            // constructed. updateCrownMissiles never moves these parentless missiles, so the ring
            // stays put while she moves off onto her orbit.
            val radius = 170f * scaleFactor
            val missileWidth = GameBalance.orbitMissileSize(scaleFactor)
            val missileHeight = GameBalance.orbitMissileSize(scaleFactor)
            val motherCenterX = m.x + m.width / 2f
            val motherCenterY = m.y + m.height / 2f
            val missileCount = 12
            for (i in 0 until missileCount) {
                // The 12 missiles sit 30° apart. For example, i = 3 gives π/2, which puts that
                // missile directly below the center because screen y grows downward.
                val angle = 2 * Math.PI * i / missileCount
                motherCrownMissiles.add(
                    CrownMissile(
                        x = motherCenterX + radius * cos(angle).toFloat() - missileWidth / 2f,
                        y = motherCenterY + radius * sin(angle).toFloat() - missileHeight / 2f,
                        width = missileWidth,
                        height = missileHeight
                    )
                )
            }
        }
    }

    /**
     * Layers are drawn back to front. On game over the HUD and entities are replaced by the loss
     * text and buttons. The victory overlay draws over the still-visible scene until the note
     * screen takes over.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDisposed) return
        backgroundBitmap?.let { canvas.drawBitmap(it, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null) }
        if (gameOver) {
            drawGameOverText(canvas)
        } else {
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
        }
        if (victory && !showDevelopmentNoteFlag) {
            showVictoryMessage(canvas)
            drawContinueButton(canvas)
        }
        if (showDevelopmentNoteFlag) showDevelopmentNote(canvas)
        // Shield expiry is checked here instead of in the tick, so the shield ends on the first
        // redraw at least 10 s after pickup. While unpaused, the tick's invalidate keeps those
        // redraws coming.
        if (isShieldActive && System.currentTimeMillis() - shieldStartTime >= shieldDuration) isShieldActive = false
    }

    /**
     * A new Paint is built on each call. Both missile lists are drawn with the same bitmap.
     */
    private fun drawCrownMissiles(canvas: Canvas) {
        val paint = Paint()
        (motherCrownMissiles + enemyCrownMissiles).forEach { missile ->
            canvas.drawBitmap(rotatingMissileImage, null, RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height), paint)
        }
    }

    /**
     * Each parented missile is put on a circle around its enemy's center, with radius equal to
     * that enemy's width. The angle comes from the missile's index in the shared list, in quarter
     * turns: index 0 is to the right, 1 below, 2 left and 3 above, and index 4 wraps back to the
     * right. indexOf uses data-class equality, so two missiles with identical fields get the same
     * slot.
     */
    private fun updateCrownMissiles() {
        enemyCrownMissiles.forEach { missile ->
            missile.parentEnemy?.let { enemy ->
                val angle = 2 * Math.PI * enemyCrownMissiles.indexOf(missile) / 4
                val enemyCenterX = enemy.x + enemy.width / 2f
                val enemyCenterY = enemy.y + enemy.height / 2f
                missile.x = enemyCenterX + enemy.width * cos(angle).toFloat() - missile.width / 2f
                missile.y = enemyCenterY + enemy.width * sin(angle).toFloat() - missile.height / 2f
            }
        }
    }

    /**
     * While paused or disposed, touches are consumed but ignored. After victory, a tap on the
     * Continue button advances to the note screen. While the note is shown, a tap on its button
     * ends the level. On game over, the retry and exit rectangles drawn by drawButtons are tested.
     * Any other touch becomes a relative drag of the player.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isPaused || isDisposed) return true
        if (victory && showContinueButton && !showDevelopmentNoteFlag && event.action == MotionEvent.ACTION_DOWN) {
            // Hit area for the Continue button on the victory screen, scaled as drawContinueButton
            // draws it. A tap there switches to the development note.
            val continueButtonRect = RectF(width / 2 - 150f * scaleFactor, height / 2 + 200f * scaleFactor, width / 2 + 150f * scaleFactor, height / 2 + 300f * scaleFactor)
            if (continueButtonRect.contains(event.x, event.y)) { showDevelopmentNoteFlag = true; showContinueButton = false; invalidate(); return true }
        } else if (victory && showDevelopmentNoteFlag && event.action == MotionEvent.ACTION_DOWN) {
            // This rectangle has to match the button rectangle drawn in showDevelopmentNote.
            val continueButtonRect = RectF(width / 2 - 150f * scaleFactor, height / 2 + 120f * scaleFactor, width / 2 + 150f * scaleFactor, height / 2 + 220f * scaleFactor)
            // isAdvancingLevel stops resumeGame from restarting this view. dispose runs before the
            // activity call, so loops and sound are already released when the next level takes
            // over.
            if (continueButtonRect.contains(event.x, event.y)) { isAdvancingLevel = true; dispose(); (context as MainActivity).onContinueToNextLevel(); return true }
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (gameOver) {
                    // Retry uses a hard cast, which throws if the context is not MainActivity.
                    // Exit uses a safe cast and only stops the victory song before showing the
                    // menu.
                    if (retryButtonRect.contains(event.x, event.y)) { (context as MainActivity).onContinueToSameLevel(); return true }
                    if (exitButtonRect.contains(event.x, event.y)) { victoryMediaPlayer?.stop(); (context as? MainActivity)?.showMenuView(); return true }
                }
                // Every press re-anchors the drag, so the ship moves by finger deltas instead of
                // jumping to the touch point.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    // The clamp lets the ship go 85 unscaled pixels past each edge. For example,
                    // with width 1920 and player width 200, x stays within [-85, 1805].
                    player.x = (player.x + dx).coerceIn(-85f, width.toFloat() - player.width + 85f)
                    player.y = (player.y + dy).coerceIn(-85f, height.toFloat() - player.height + 85f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        return true
    }

    /**
     * Each shot starts at the player's right edge, centered vertically. Its size comes from
     * GameBalance according to missile mode. The missile flag passed to Bullet7 is what
     * drawBullets later tests to choose the image.
     */
    private fun fireBullet() {
        val bw = if (isUsingMissile) GameBalance.missileWidth(scaleFactor) else GameBalance.playerBulletWidth(scaleFactor)
        val bh = if (isUsingMissile) GameBalance.missileHeight(scaleFactor) else GameBalance.playerBulletHeight(scaleFactor)
        val bx = player.x + player.width
        val by = player.y + player.height / 2f - bh / 2f
        bullets.add(Bullet7(bx, by, bw, bh, bulletSpeed, 0f, 0f, isUsingMissile))
        // Play shoot sound
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * The x position is random in [0, width − size), so the whole prize is on screen. It starts at
     * the top and falls 3 × scaleFactor px per tick.
     */
    private fun dropPrize() {
        val size = GameBalance.pickupSize(scaleFactor)
        prizes.add(Prize((Math.random() * (width - size)).toFloat(), 0f, size, size, scaleFactor * 3f))
    }

    /**
     * Player bullets move only to the right, by twice their own speed. They are dropped once their
     * left edge passes the right side of the view.
     */
    private fun updateBullets() {
        val it = bullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x += b.speed * 2f
            if (b.x > width) it.remove()
        }
    }

    /**
     * A bullet moves along its dx and dy multiplied by speed. It is removed only when it is fully
     * past the left or top edge, or when its origin passes the right or bottom edge.
     */
    private fun updateEnemyBullets() {
        val it = enemyBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x += b.dx * b.speed
            b.y += b.dy * b.speed
            if (b.x < -b.width || b.y < -b.height || b.x > width || b.y > height) it.remove()
        }
    }

    /**
     * Mother bullets are removed as soon as their top-left point leaves the view in any direction.
     */
    private fun updateMotherBullets() {
        val it = motherBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x += b.dx * b.speed
            b.y += b.dy * b.speed
            if (b.x < 0 || b.x > width || b.y < 0 || b.y > height) it.remove()
        }
    }

    /**
     * A prize is removed once its top passes the bottom of the view. A prize the player never
     * touches simply expires.
     */
    private fun updatePrizes() {
        val it = prizes.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.y += p.speed
            if (p.y > height) it.remove()
        }
    }

    /**
     * Recovery pickups drift left at the speed of the enemy that dropped them, and are removed
     * once fully off the left edge. The balas and shield updates below follow the same rule.
     */
    private fun updateRecoverImages() {
        val it = recoveries.iterator()
        while (it.hasNext()) {
            val r = it.next()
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

    /**
     * A new enemy spawns only while there are fewer than 10, no mother exists, and more than 1600
     * ms have passed since the last spawn. Each of the five types gets 20% of the random range.
     * For example, rt = 0.55 picks SPIRAL_ENEMY9. Spiral and special enemies use the larger size.
     * Spawns start 50 × scale px past the right edge at a y that keeps them fully on screen.
     */
    private fun updateEnemies() {
        val cT = System.currentTimeMillis()
        if (enemies.size < maxEnemiesOnScreen && mother == null && cT - lastEnemySpawnTime > enemySpawnInterval) {
            val rt = Math.random()
            val et = when {
                rt < 0.2 -> EnemyType9.NEW_ENEMY9
                rt < 0.4 -> EnemyType9.ZIGZAG_ENEMY9
                rt < 0.6 -> EnemyType9.SPIRAL_ENEMY9
                rt < 0.8 -> EnemyType9.SPECIAL_ENEMY9
                else -> EnemyType9.NORMAL9
            }
            val enemySize = if (et == EnemyType9.SPECIAL_ENEMY9 || et == EnemyType9.SPIRAL_ENEMY9) GameBalance.specialEnemySize(scaleFactor) else GameBalance.enemySize(scaleFactor)
            enemies.add(Enemy9(width + 50f * scaleFactor, (Math.random() * (height - enemySize)).toFloat(), enemySize, enemySize, GameBalance.FAST_ENEMY_SPEED * scaleFactor, cT, type = et))
            lastEnemySpawnTime = cT
        }
        globalTime += 0.05f
        val it = enemies.iterator()
        while (it.hasNext()) {
            val e = it.next()
            when (e.type) {
                // The vertical step depends on the current x and stays within ±20 px per tick. The
                // steps add up, so the path is a cumulative wobble and not a fixed sine curve.
                EnemyType9.NORMAL9 -> { e.x -= e.speed; e.y += (Math.sin(e.x * 0.05) * 20).toFloat() }
                EnemyType9.ZIGZAG_ENEMY9 -> { e.x -= e.speed; e.y += (Math.cos(e.y * 0.05) * 20).toFloat() }
                EnemyType9.SPIRAL_ENEMY9 -> {
                    val dX = player.x - e.x
                    val dY = player.y - e.y
                    val dist = sqrt(dX * dX + dY * dY)
                    // Spiral enemies chase the player's top-left corner at half speed. The
                    // distance check avoids a division by zero when the enemy sits exactly on that
                    // point.
                    if (dist != 0f) { e.x += (player.x - e.x) / dist * (e.speed / 2f); e.y += (player.y - e.y) / dist * (e.speed / 2f) }
                    e.angle += 0.1f
                }
                EnemyType9.NEW_ENEMY9 -> { e.x -= e.speed; e.y += ((Math.random() - 0.5).toFloat() * 10f) }
                // The angle rises 0.05 per tick, so the vertical sway repeats every 2π/0.05 ≈ 126
                // ticks, about 2.9 s. Horizontal speed is 55% of the base speed.
                EnemyType9.SPECIAL_ENEMY9 -> { e.angle += 0.05f; e.x -= e.speed * 0.55f; e.y += (sin(e.angle.toDouble()) * 5f).toFloat() }
            }
            if (cT - e.lastFireTime > enemyFireInterval) {
                e.fireCount++
                if (e.fireCount % 3 != 0) {
                    enemyBullets.add(Bullet7(e.x, e.y + e.height / 3f - GameBalance.enemyBulletHeight(scaleFactor) / 2f, GameBalance.enemyBulletWidth(scaleFactor), GameBalance.enemyBulletHeight(scaleFactor), 18f * scaleFactor, 0f, -1f))
                } else if (e.type == EnemyType9.SPECIAL_ENEMY9) {
                    listOf(-0.5f, 0f, 0.5f).forEach { enemyBullets.add(Bullet7(e.x, e.y + e.height / 2f - GameBalance.enemyBulletHeight(scaleFactor) / 2f, GameBalance.enemyBulletWidth(scaleFactor), GameBalance.enemyBulletHeight(scaleFactor), 18f * scaleFactor, it, -1f, true)) }
                }
                e.lastFireTime = cT
            }
            // Removal checks only the left edge. An enemy that never passes it, such as a spiral
            // chasing the player, stays until it is shot or cleared.
            if (e.x + e.width < 0) it.remove()
        }
    }

    private fun updateMotherShip() {
        mother?.let { m ->
            m.angle += m.rotationSpeed
            // The position is recomputed from the orbit every tick, so the spawn coordinates
            // matter only until the first update.
            m.x = m.centerX + m.orbitRadius * cos(m.angle).toFloat() - m.width / 2f
            m.y = m.centerY + m.orbitRadius * sin(m.angle).toFloat() - m.height / 2f
            if (System.currentTimeMillis() - m.lastFireTime > motherFireInterval) {
                fireMotherBulletsSpiral(m)
                m.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Fires 36 bullets 10° apart from the mother's center, making a full ring. The ring's start
     * angle shifts with the clock: if time mod 3600 is 1234, the offset is 123.4°, and bullet i
     * flies at i × 10 + 123.4 degrees with direction (cos r, sin r).
     */
    private fun fireMotherBulletsSpiral(m: Mother11) {
        val cx = m.x + m.width / 2f
        val cy = m.y + m.height / 2f
        val num = 36
        val inc = 10f
        val size = GameBalance.orbitMissileSize(scaleFactor)
        for (i in 0 until num) {
            val r = Math.toRadians((i * inc + (System.currentTimeMillis() % 3600L) / 10f).toDouble())
            motherBullets.add(BulletMother7(cx, cy, size, size, 10f * scaleFactor, cos(r).toFloat(), sin(r).toFloat(), true))
        }
        // Play mother shoot sound
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun spawnMother() {
        val bossSize = GameBalance.bossSize(width, height, scaleFactor)
        // She is placed near the right edge and centered vertically. That box sets where her crown
        // ring goes, but the first tick moves her onto the orbit, just right of the view center.
        mother = Mother11(width - bossSize - 40f * scaleFactor, height / 2f - bossSize / 2f, bossSize, bossSize, GameBalance.BOSS_SPEED * scaleFactor)
        initializeMotherMovement()
        initializeMotherCrownMissiles()
    }

    /**
     * The enemy list is copied before clearing, so the loop below works on a snapshot. Each
     * cleared enemy counts as a kill and drops the same pickup a shot kill would. No 200-kill
     * check happens here, so the mother can only appear on a later bullet kill.
     */
    private fun activateSuperPower() {
        val clearedEnemies = enemies.toList()
        enemies.clear()

        // Add explosions for enemy missiles
        enemyCrownMissiles.forEach { createExplosion(it.x, it.y) }
        enemyCrownMissiles.clear()

        // Add explosions for mother missiles
        motherCrownMissiles.forEach { createExplosion(it.x, it.y) }
        motherCrownMissiles.clear()

        // Add explosions for defeated enemies
        clearedEnemies.forEach { e ->
            createExplosion(e.x, e.y)
            enemyDestroyedCount++
            if (e.type == EnemyType9.NEW_ENEMY9) {
                newEnemiesDestroyed++
                if (recoveries.size < 3) {
                    recoveries.add(Recuperacion(e.x, e.y, GameBalance.pickupSize(scaleFactor), GameBalance.pickupSize(scaleFactor), e.speed))
                }
            } else if (e.type == EnemyType9.SPECIAL_ENEMY9) {
                balas.add(BalaGrande(e.x, e.y, GameBalance.pickupSize(scaleFactor), GameBalance.pickupSize(scaleFactor), e.speed))
            } else if (e.type == EnemyType9.SPIRAL_ENEMY9) {
                shields.add(ShieldItem(e.x, e.y, GameBalance.pickupSize(scaleFactor), GameBalance.pickupSize(scaleFactor), e.speed))
            }
        }

        // Add explosions for enemy bullets
        enemyBullets.forEach { createExplosion(it.x, it.y) }
        enemyBullets.clear()

        // Add explosions for mother bullets
        motherBullets.forEach { createExplosion(it.x, it.y) }
        motherBullets.clear()

        // Reduce mother's health
        mother?.let { it.health -= (it.maxHealth * 0.2f).toInt(); if (it.health <= 0) destroyMother() }

        // Play final explosion sound
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Every explosion is removed 800 ms after it was created, whatever size it was created with.
     */
    private fun updateExplosions() {
        val cT = System.currentTimeMillis()
        val it = explosions.iterator()
        while (it.hasNext()) if (cT - it.next().startTime > 800) it.remove()
    }

    /**
     * Each player bullet hits at most one thing, tested in a fixed order: mother crown missiles,
     * enemy crown missiles, enemies, then the mother. After a hit, col skips the rest. Once
     * victory or game over is set, nothing is tested, so entities keep moving but cannot interact.
     */
    private fun checkCollisions() {
        if (victory || gameOver || isDisposed) return
        val ct = System.currentTimeMillis()
        val bIt = bullets.iterator()
        while (bIt.hasNext()) {
            val b = bIt.next()
            var col = false
            val mIt = motherCrownMissiles.iterator()
            while (mIt.hasNext()) { val ms = mIt.next()
                if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(ms.x, ms.y, ms.x + ms.width, ms.y + ms.height))) { bIt.remove(); createExplosion(ms.x, ms.y); mIt.remove(); col = true; break }
            }
            if (col) continue
            val emIt = enemyCrownMissiles.iterator()
            while (emIt.hasNext()) { val ms = emIt.next()
                if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(ms.x, ms.y, ms.x + ms.width, ms.y + ms.height))) { bIt.remove(); createExplosion(ms.x, ms.y); emIt.remove(); col = true; break }
            }
            if (col) continue
            val eIt = enemies.iterator()
            while (eIt.hasNext()) { val e = eIt.next()
                if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(e.x, e.y, e.x + e.width, e.y + e.height))) {
                    // Damage is 30 per bullet, or 90 in missile mode. An enemy with health still
                    // above zero gets a half-size explosion at the bullet instead of being
                    // destroyed.
                    bIt.remove(); e.health -= if (isUsingMissile) 90 else 30; if (e.health <= 0) {
                        if (e.type == EnemyType9.NEW_ENEMY9) { newEnemiesDestroyed++; if (recoveries.size < 3) recoveries.add(Recuperacion(e.x, e.y, GameBalance.pickupSize(scaleFactor), GameBalance.pickupSize(scaleFactor), e.speed)) }
                        if (e.type == EnemyType9.SPECIAL_ENEMY9) balas.add(BalaGrande(e.x, e.y, GameBalance.pickupSize(scaleFactor), GameBalance.pickupSize(scaleFactor), e.speed))
                        if (e.type == EnemyType9.SPIRAL_ENEMY9) shields.add(ShieldItem(e.x, e.y, GameBalance.pickupSize(scaleFactor), GameBalance.pickupSize(scaleFactor), e.speed))
                        // Removing the enemy also removes any crown missiles parented to it.
                        // spawnMother does not touch the enemy list, so eIt stays valid after the
                        // 200th kill. Enemies already on screen remain.
                        eIt.remove(); enemyCrownMissiles.removeAll { it.parentEnemy == e }; createExplosion(e.x, e.y); enemyDestroyedCount++
                        if (enemyDestroyedCount >= 200 && mother == null) spawnMother()
                    } else createExplosion(b.x, b.y, 0.5f)
                    col = true; break
                }
            }
            if (col) continue
            mother?.let { m -> if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(m.x, m.y, m.x + m.width, m.y + m.height))) {
                // Each hit on the mother costs 20 health, or 60 in missile mode, and also counts
                // toward the 200-hit limit.
                bIt.remove(); createExplosion(m.x, m.y); motherShotCount++; m.health -= if (isUsingMissile) 60 else 20
                if (motherShotCount >= 200 || m.health <= 0) destroyMother()
            }}
        }
        val ebIt = enemyBullets.iterator()
        while (ebIt.hasNext()) { val b = ebIt.next()
            if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                // The shield blocks the damage, but the bullet is still used up. Bullets marked
                // with the image flag deal 15 instead of 10.
                ebIt.remove(); if (!isShieldActive) { player.health -= if (b.hasImage) 15 else 10; createExplosion(player.x, player.y); if (player.health <= 0) endGame() }
            }
        }
        val mbIt = motherBullets.iterator()
        while (mbIt.hasNext()) { val b = mbIt.next()
            if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                mbIt.remove(); if (!isShieldActive) { player.health -= 25; createExplosion(player.x, player.y); if (player.health <= 0) endGame() }
            }
        }
        mother?.let { m ->
            if (RectF.intersects(RectF(m.x, m.y, m.x + m.width, m.y + m.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height)) && !isShieldActive && ct - lastMotherCollisionTime >= collisionCooldown) {
                player.health -= 20; createExplosion(player.x, player.y); lastMotherCollisionTime = ct; if (player.health <= 0) endGame()
            }
        }
        val pIt = prizes.iterator()
        while (pIt.hasNext()) { val p = pIt.next()
            if (RectF.intersects(RectF(p.x, p.y, p.x + p.width, p.y + p.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                // activateSuperPower never touches the prize list, so pIt stays valid. It may
                // destroy the mother and set victory in the middle of this pass.
                pIt.remove(); activateSuperPower()
            }
        }
        val sIt = shields.iterator()
        while (sIt.hasNext()) { val s = sIt.next()
            if (RectF.intersects(RectF(s.x, s.y, s.x + s.width, s.y + s.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                // Picking up another shield restarts the 10 s window from now instead of adding to
                // it.
                sIt.remove(); isShieldActive = true; shieldStartTime = ct
            }
        }
        val rIt = recoveries.iterator()
        while (rIt.hasNext()) { val r = rIt.next()
            if (RectF.intersects(RectF(r.x, r.y, r.x + r.width, r.y + r.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                // Healing is capped at maxHealth. For example, 95 of 100 rises only to 100.
                rIt.remove(); player.health = (player.health + 10).coerceAtMost(player.maxHealth)
            }
        }
        val baIt = balas.iterator()
        while (baIt.hasNext()) { val b = baIt.next()
            if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                // Nothing in this class clears missile mode, so it lasts for the rest of the
                // level.
                baIt.remove(); isUsingMissile = true
            }
        }
    }

    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        // Play final explosion sound
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)

        // Posted on the same handler, so dispose's removeCallbacksAndMessages cancels the defeat
        // sound if the view is disposed within that second.
        handler.postDelayed({
            // Play defeat sound after a delay
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000)

        invalidate()
    }

    private fun restartGame() {
        (context as MainActivity).onContinueToSameLevel()
    }

    /**
     * The base size is 200 × 170 multiplied by sz and scaleFactor. Volume is 0.5 + sz/2: sz 0.5
     * gives 0.75, sz 1 gives 1.0, and destroyMother passes sz 2.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        explosions.add(Explosion(x, y, 200f * sz * scaleFactor, 170f * sz * scaleFactor, System.currentTimeMillis(), 800))
        // Play explosion sound
        soundPool?.play(explosionSoundId, 0.5f + sz / 2, 0.5f + sz / 2, 1, 0, 1f)
    }

    private fun destroyMother() {
        // With the mother set back to null, updateEnemies starts spawning again. checkCollisions
        // returns early once victory is true, so those enemies cannot hurt the player.
        mother?.let { createExplosion(it.x, it.y, 2f); mother = null; victory = true; invalidate() }
    }

    private fun drawPlayerHealthBar(canvas: Canvas) {
        val p = Paint()
        p.style = Paint.Style.FILL
        val bw = 300f * scaleFactor
        val bh = 30f * scaleFactor
        val bl = 40f * scaleFactor
        val bt = 40f * scaleFactor
        p.color = Color.RED
        canvas.drawRect(bl, bt, bl + bw, bt + bh, p)
        // The green width is proportional to health. For example, 75 of 100 with a 300 × scale bar
        // covers 225 × scale.
        val healthRight = bl + bw * (player.health.toFloat() / player.maxHealth)
        p.color = Color.GREEN
        canvas.drawRect(bl, bt, healthRight, bt + bh, p)
    }

    private fun drawMotherHealthBar(canvas: Canvas) {
        mother?.let { m ->
            val p = Paint()
            p.style = Paint.Style.FILL
            val bw = 300f * scaleFactor
            val bh = 30f * scaleFactor
            val bl = width - bw - 40f * scaleFactor
            val bt = 40f * scaleFactor
            p.color = Color.RED
            canvas.drawRect(bl, bt, bl + bw, bt + bh, p)
            val healthRight = bl + bw * (m.health.toFloat() / m.maxHealth)
            p.color = Color.YELLOW
            canvas.drawRect(bl, bt, healthRight, bt + bh, p)
        }
    }

    private fun drawPlayer(canvas: Canvas) {
        canvas.drawBitmap(playerShip, null, RectF(player.x, player.y, player.x + player.width, player.y + player.height), null)
    }

    private fun drawPlayerShield(canvas: Canvas) {
        // The shield margin is a fixed 20 px that is not scaled.
        val sR = RectF(player.x - 20f, player.y - 20f, player.x + player.width + 20f, player.y + player.height + 20f)
        canvas.drawBitmap(shieldItemImage, null, sR, null)
    }

    private fun drawBullets(canvas: Canvas) {
        for (b in bullets) {
            // The image is used only when missile mode is on and the bullet carries the flag.
            // Bullets fired before the pickup stay white rectangles.
            if (isUsingMissile && b.hasImage) canvas.drawBitmap(balaGrandeImage, null, RectF(b.x, b.y, b.x + b.width, b.y + b.height), null)
            else { val p = Paint(); p.color = Color.WHITE; canvas.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p) }
        }
    }

    private fun drawEnemyBullets(canvas: Canvas) { for (b in enemyBullets) { if (b.hasImage) canvas.drawBitmap(bulletDiagonalImage, null, RectF(b.x, b.y, b.x + b.width, b.y + b.height), null) else { val p = Paint(); p.color = Color.RED; canvas.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p) } } }

    private fun drawMotherBullets(canvas: Canvas) { for (b in motherBullets) { if (b.hasImage) canvas.drawBitmap(bulletDiagonalImage, null, RectF(b.x, b.y, b.x + b.width, b.y + b.height), null) else { val p = Paint(); p.color = Color.YELLOW; canvas.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p) } } }

    /**
     * The bitmap is chosen by type. A thin health bar, 5 px high and 5 to 10 px above the enemy,
     * is drawn only when maxHealth is above 1.
     */
    private fun drawEnemies(canvas: Canvas) { for (e in enemies) { val eb = when (e.type) { EnemyType9.NORMAL9 -> enemyShip; EnemyType9.ZIGZAG_ENEMY9 -> zigzagEnemyShipBitmap; EnemyType9.SPIRAL_ENEMY9 -> spiralEnemyShipBitmap; EnemyType9.NEW_ENEMY9 -> newEnemyShip; EnemyType9.SPECIAL_ENEMY9 -> specialEnemyShipBitmap }; canvas.drawBitmap(eb, null, RectF(e.x, e.y, e.x + e.width, e.y + e.height), null); if (e.maxHealth > 1) { val p = Paint(); p.color = Color.RED; canvas.drawRect(e.x, e.y - 10f, e.x + e.width, e.y - 5f, p); p.color = Color.GREEN; canvas.drawRect(e.x, e.y - 10f, e.x + e.width * (e.health.toFloat() / e.maxHealth), e.y - 5f, p) } } }

    private fun drawMotherShip(canvas: Canvas) { mother?.let { m -> canvas.drawBitmap(motherShip, null, RectF(m.x, m.y, m.x + m.width, m.y + m.height), null) } }

    private fun drawPrizes(canvas: Canvas) { for (p in prizes) canvas.drawBitmap(prizeImage, null, RectF(p.x, p.y, p.x + p.width, p.y + p.height), null) }

    private fun drawExplosions(canvas: Canvas) { for (exp in explosions) canvas.drawBitmap(explosionImage, null, RectF(exp.x, exp.y, exp.x + exp.width, exp.y + exp.height), null) }

    private fun drawRecoverImages(canvas: Canvas) { for (r in recoveries) canvas.drawBitmap(recoveryImage, null, RectF(r.x, r.y, r.x + r.width, r.y + r.height), null) }

    private fun drawBalasImages(canvas: Canvas) { for (b in balas) canvas.drawBitmap(balaGrandeImage, null, RectF(b.x, b.y, b.x + b.width, b.y + b.height), null) }

    private fun drawShields(canvas: Canvas) { for (s in shields) canvas.drawBitmap(shieldItemImage, null, RectF(s.x, s.y, s.x + s.width, s.y + s.height), null) }

    private fun drawEnemyDestroyedCounter(canvas: Canvas) {
        val labelPaint = Paint()
        labelPaint.color = Color.BLUE
        labelPaint.textSize = 50f * scaleFactor
        labelPaint.textAlign = Paint.Align.CENTER
        labelPaint.isAntiAlias = true
        val numberPaint = Paint()
        numberPaint.color = Color.MAGENTA
        numberPaint.textSize = 60f * scaleFactor
        numberPaint.textAlign = Paint.Align.CENTER
        numberPaint.isAntiAlias = true
        canvas.drawText("ENEMIGOS DESTRUIDOS:", width / 2f, 100f * scaleFactor, labelPaint)
        canvas.drawText("$enemyDestroyedCount", width / 2f, 160f * scaleFactor, numberPaint)
    }

    private fun drawGameOverText(canvas: Canvas) {
        val p = Paint()
        p.color = Color.RED
        p.textSize = 150f * scaleFactor
        p.textAlign = Paint.Align.CENTER
        canvas.drawText("PERDISTE", width / 2f, height / 2f, p)
        drawButtons(canvas)
    }

    private fun drawButtons(canvas: Canvas) {
        val p = Paint()
        p.color = Color.GREEN
        p.style = Paint.Style.FILL
        val tp = Paint()
        tp.color = Color.BLACK
        tp.textSize = 50f * scaleFactor
        tp.textAlign = Paint.Align.CENTER
        val bw = 200f * scaleFactor
        val bh = 50f * scaleFactor
        // Both buttons are 400 × scale wide. For example, at scale 1 and height 1080, retry spans
        // y 590 to 690 and exit spans 740 to 840. onTouchEvent tests these same rectangles.
        retryButtonRect.set(width / 2 - bw, height / 2 + bh, width / 2 + bw, height / 2 + 3 * bh)
        canvas.drawRect(retryButtonRect, p)
        canvas.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + (15f * scaleFactor), tp)
        exitButtonRect.set(width / 2 - bw, height / 2 + 4 * bh, width / 2 + bw, height / 2 + 6 * bh)
        canvas.drawRect(exitButtonRect, p)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + (15f * scaleFactor), tp)
    }

    /**
     * Called from onDraw on every victory frame. It starts the looping song only when the song is
     * not already playing and the game is not paused, and it turns on showContinueButton, which
     * lets onTouchEvent accept the Continue tap.
     */
    private fun showVictoryMessage(canvas: Canvas) {
        val p = Paint()
        p.color = Color.BLUE
        p.textSize = 100f * scaleFactor
        p.textAlign = Paint.Align.CENTER
        canvas.drawText("Â¡HAS GANADO!", width / 2f, height / 2f, p)
        p.color = Color.GREEN
        p.textSize = 50f * scaleFactor
        canvas.drawText("PREPÃRATE PARA EL SIGUIENTE NIVEL", width / 2f, height / 2f + 100f * scaleFactor, p)

        // Play victory song in a loop
        if (!isPaused && victoryMediaPlayer?.isPlaying == false) {
            victoryMediaPlayer?.start()
        }

        showContinueButton = true
        // This requests the next frame from inside onDraw, so the victory screen keeps redrawing
        // even while the tick loop is stopped.
        invalidate()
    }

    private fun drawContinueButton(canvas: Canvas) {
        val p = Paint()
        p.color = Color.GREEN
        p.style = Paint.Style.FILL
        val tp = Paint()
        tp.color = Color.BLACK
        tp.textSize = 50f * scaleFactor
        tp.textAlign = Paint.Align.CENTER
        // Must stay equal to the hit rectangle in onTouchEvent, or taps and the drawn button will
        // not line up.
        val r = RectF(width / 2 - 150f * scaleFactor, height / 2 + 200f * scaleFactor, width / 2 + 150f * scaleFactor, height / 2 + 300f * scaleFactor)
        canvas.drawRect(r, p)
        canvas.drawText("Continuar", r.centerX(), r.centerY() + (15f * scaleFactor), tp)
    }

    private fun showDevelopmentNote(canvas: Canvas) {
        val bp = Paint()
        bp.color = Color.BLACK
        bp.alpha = 200
        // The panel runs from one third of the height down to 100 × scale below center. The five
        // lines are 50 × scale apart, starting 50 × scale below the panel's top.
        val rect = RectF(50f * scaleFactor, height / 3f, width - 50f * scaleFactor, height / 2f + 100f * scaleFactor)
        canvas.drawRoundRect(rect, 50f * scaleFactor, 50f * scaleFactor, bp)
        val tp = Paint()
        tp.color = Color.WHITE
        tp.textSize = 45f * scaleFactor
        tp.textAlign = Paint.Align.CENTER
        tp.style = Paint.Style.FILL
        val msgs = listOf("Â¡Gracias por jugar!","La aventura apenas comienza.","Nuevos desafÃ­os y emociones te esperan.","Â¿EstÃ¡s listo para enfrentarlos?","Â¡Lo mejor estÃ¡ por venir!")
        var y = height / 3f + 50f * scaleFactor
        for (msg in msgs) { canvas.drawText(msg, width / 2f, y, tp); y += 50f * scaleFactor }
        val buttonP = Paint()
        buttonP.color = Color.GREEN
        buttonP.style = Paint.Style.FILL
        val textP = Paint()
        textP.color = Color.BLACK
        textP.textSize = 50f * scaleFactor
        textP.textAlign = Paint.Align.CENTER
        val br = RectF(width / 2 - 150f * scaleFactor, height / 2 + 120f * scaleFactor, width / 2 + 150f * scaleFactor, height / 2 + 220f * scaleFactor)
        canvas.drawRect(br, buttonP)
        canvas.drawText("Â¡Continuar!", br.centerX(), br.centerY() + (15f * scaleFactor), textP)
    }

    /**
     * Stops all three loops, pauses every active SoundPool stream, and pauses the song only if it
     * is playing. Frames requested by showVictoryMessage can still draw.
     */
    override fun pauseGame() {
        isPaused = true
        stopLoops()
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    override fun resumeGame() {
        // Once the view is disposed or advancing to the next level, resume does nothing, so a
        // lifecycle resume cannot restart loops on a finished view.
        if (!isDisposed && !isAdvancingLevel) {
            isPaused = false
            startLoops()
            soundPool?.autoResume()
            if (victory) victoryMediaPlayer?.start()
        }
    }

    override fun resetGame() {}

    /**
     * Detaching always disposes. The isDisposed guard makes the later call harmless after the
     * Continue tap has already disposed the view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dispose()
    }

    override fun dispose() {
        if (isDisposed) return
        // The flag is set first, so any runnable that still fires returns early.
        // removeCallbacksAndMessages(null) also drops the delayed defeat sound.
        isDisposed = true
        isPaused = true
        stopLoops()
        handler.removeCallbacksAndMessages(null)

        // Release MediaPlayer
        try {
            // MediaPlayer.stop can throw IllegalStateException in some player states. Such
            // exceptions are swallowed here, so release and the null reset still happen.
            victoryMediaPlayer?.stop()
            victoryMediaPlayer?.release()
        } catch (e: Exception) { }
        victoryMediaPlayer = null

        // Release SoundPool
        try {
            soundPool?.release()
        } catch (e: Exception) { }
        soundPool = null
    }

    /**
     * Each time the window regains focus, the activity hides the system UI again. The hard cast
     * requires the context to be MainActivity.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }
}
