/*
 * Runs one side-scrolling shooter level on an Android View. The player ship starts at the left and
 * fires rightward, enemies enter from the right edge, and a kill by a shot once 150 enemies are
 * destroyed spawns a boss that circles the screen center. Three runnables on a main-looper Handler
 * drive all play: the game loop moves every entity list, runs checkCollisions and invalidates so
 * onDraw repaints; another adds player bullets; a third drops prizes. They share mutable lists and
 * flags such as gameOver, victory, isPaused and isDisposed, and all of them wait for onSizeChanged
 * to create the player and background. Touch drags move the ship, taps on the end screens call
 * MainActivity, and onDetachedFromWindow stops the loops and releases audio.
 */
package com.soldelio.guanelfi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Bitmap.createScaledBitmap
import android.graphics.BitmapFactory.decodeResource
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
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
import com.soldelio.guanelfi.models.Mother9
import com.soldelio.guanelfi.models.Player
import com.soldelio.guanelfi.models.Prize
import com.soldelio.guanelfi.models.Recuperacion
import com.soldelio.guanelfi.models.ShieldItem
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Implements PauseableGameView through pauseGame, resumeGame, resetGame and dispose, so the host
 * activity can freeze and resume the loops without destroying the view.
 */
class Gameview10(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs), PauseableGameView {

    /**
     * Created only in onSizeChanged, which is why onDraw checks isInitialized before painting it.
     */
    private lateinit var backgroundBitmap: Bitmap
    
    /**
     * Bitmaps are decoded once at construction at their resource size and stretched into each
     * entity's RectF at draw time, so on-screen size comes from the model width and height, not
     * from the image.
     */
    private val playerShip: Bitmap = decodeResource(resources, R.drawable.player9)
    private val enemyShip: Bitmap = decodeResource(resources, R.drawable.flipped_futuristic_spaceship_3) //enemigo 1
    private val newEnemyShip: Bitmap = decodeResource(resources, R.drawable.madre6) //enemigo 2
    private val specialEnemyShipBitmap: Bitmap = decodeResource(resources, R.drawable.madre7) //enemigo 3
    private val zigzagEnemyShipBitmap: Bitmap = decodeResource(resources, R.drawable.flipped_futuristic_spaceship_8) //enemigo 4
    private val spiralEnemyShipBitmap: Bitmap = decodeResource(resources, R.drawable.villain_image) // Enemigo espiral

    private val explosionImage: Bitmap = decodeResource(resources, R.drawable.explosion)
    private val motherShip: Bitmap = decodeResource(resources, R.drawable.madre10) //nave madre
    private val prizeImage: Bitmap = decodeResource(resources, R.drawable.prize)
    private val recoveryImage: Bitmap = decodeResource(resources, R.drawable.vida)
    private val balaGrandeImage: Bitmap = decodeResource(resources, R.drawable.misil_9)    //misil enemigo 3
    private val bulletDiagonalImage: Bitmap = decodeResource(resources, R.drawable.mother_bullet)
    private val rotatingMissileImage: Bitmap = decodeResource(resources, R.drawable.misil10)
    private val shieldItemImage: Bitmap = decodeResource(resources, R.drawable.shield_item)

    /**
     * Built in onSizeChanged; the game loop and the shooting runnable both check isInitialized,
     * because they are posted from init before the first layout.
     */
    private lateinit var player: Player
    /**
     * Null until spawnMother and again after destroyMother; while it is non-null, updateEnemies
     * spawns no new regular enemies.
     */
    private var mother: Mother9? = null
    /**
     * Counts kills from shots and from activateSuperPower; reaching 150 during a shot kill is what
     * brings in the boss.
     */
    private var enemyDestroyedCount = 0

    /**
     * Player shots move right only, while enemyBullets and motherBullets carry a direction (dx,
     * dy) scaled by their speed each tick.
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
     * Mother orbiters are rebuilt around the boss when it spawns; enemy orbiters keep a
     * parentEnemy link so they can follow and be removed with that enemy.
     */
    private val motherRotatingMissiles = mutableListOf<RotatingMissile>()
    private val enemyRotatingMissiles = mutableListOf<RotatingMissile>()
    private val shields = mutableListOf<ShieldItem>() // Lista de ítems de escudo

    /**
     * Minimum milliseconds between two body-contact hits from the mother, so overlapping it does
     * not drain health every 23 ms tick.
     */
    private val collisionCooldown = 1000L
    private var specialEnemySpawned = false
    /**
     * Set by touching a BalaGrande pickup and never cleared here; it switches new shots to missile
     * size and image and raises damage from 30 to 90 on enemies and from 20 to 60 on the mother.
     */
    private var isUsingMissile = false
    /**
     * While true, enemy and mother bullets that reach the player are removed without damage;
     * onDraw clears it 4000 ms after shieldStartTime.
     */
    private var isShieldActive = false
    private var shieldStartTime = 0L
    private var newEnemiesDestroyed = 0
    /**
     * Counts every player hit on the mother; 200 hits end the fight even if the mother's health is
     * still above zero.
     */
    private var motherShotCount = 0
    /**
     * Multiplies most sizes and speeds; onSizeChanged sets it from the screen density.
     */
    private var scaleFactor = 1.0F
    /**
     * Last touch position, so each ACTION_MOVE moves the ship by the finger's delta rather than
     * jumping it under the finger.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Advances 0.05 per tick and feeds the phase of the NEW_ENEMY9 wave, so the wave also drifts
     * over time and not only with x.
     */
    private var globalTime = 0f
    /**
     * Starts at 0, so the first enemy can spawn on the first tick after layout.
     */
    private var lastEnemySpawnTime = 0L
    private var lastMotherCollisionTime = 0L

    /**
     * Waypoints that updateMotherShip walks through in order; initializeMotherPath fills them
     * before the mother first moves.
     */
    private var motherPathPoints = mutableListOf<PointF>()
    private var motherCurrentTargetIndex = 0
    /**
     * Replaced in onSizeChanged by the scaled boss speed; this value is only a placeholder until
     * then.
     */
    private var motherSpeed = 5f
    private val minimumHorizontalSpacing = 200f
    
    private val enemySpawnInterval = 1600L         // Tiempo para generar el enemigo.
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS // Cada cuánto dispara el player.
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS // Cada cuánto dispara el enemigo.
    private val motherFireInterval = 1500L         // La nave madre dispara cada 1.5 seg
    private val prizeDropInterval = 25000L         // El premio aparece en la pantalla
    /**
     * updateBullets moves shots by twice this value, so a player shot travels 30 px per tick.
     */
    private val bulletSpeed = 15f                  // Velocidad de las balas.
    private val maxEnemiesOnScreen = 10            // limite de enemigos en pantalla.

    /**
     * Either flag stops checkCollisions and switches onDraw to an end screen, while the loop keeps
     * moving entities in the background.
     */
    private var victory = false
    private var gameOver = false
    private var isPaused = false
    private var isDisposed = false
    private var showContinueButton = false
    /**
     * Filled in by drawButtons when the game-over screen is painted; before that they are empty,
     * so taps cannot hit them.
     */
    private val retryButtonRect = RectF()
    private val exitButtonRect  = RectF()

    
    /**
     * The main looper runs every runnable and touch event on one thread, so the lists are never
     * touched concurrently.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself even while paused, so resuming needs no restart; only isDisposed or clearing
     * the handler ends the chain.
     */
    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // Nothing moves until layout has made the player.
            if (!isPaused && ::player.isInitialized) {
                // Moves everything first and tests collisions on the new positions, then requests
                // a redraw so the screen matches this tick's state.
                updateBullets()
                updateEnemyBullets()
                updateMotherBullets()
                updateEnemies()
                updateMotherShip()
                updatePrizes()
                updateExplosions()
                updateRecoverImages()
                updateBalasImages()
                updateShields() // Actualizar posición de escudos
                updateRotatingMissiles()
                checkCollisions()
                invalidate()
            }
            // A fixed 23 ms delay after each run, so the real tick length is 23 ms plus the time
            // the update takes.
            handler.postDelayed(this, 23L)
        }
    }

    /**
     * Fires one bullet per bulletFireInterval; paused, ended or not-yet-laid-out states skip the
     * shot but keep the timer running.
     */
    private val shootingRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // The ship fires only during play, once layout has made it.
            if (!isPaused && !gameOver && !victory && ::player.isInitialized) fireBullet()
            handler.postDelayed(this, bulletFireInterval)
        }
    }

    /**
     * Only isPaused stops prize drops, so prizes keep falling on the end screens too.
     */
    private val prizeRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            if (!isPaused) dropPrize()
            handler.postDelayed(this, prizeDropInterval)
        }
    }

    /**
     * Sound ids default to 0 when the pool is null; play calls use the safe-call operator and do
     * nothing once onDetachedFromWindow nulls the pool.
     */
    private var soundPool: SoundPool? = null
    private var playerShootSoundId = 0
    private var motherShootSoundId = 0
    private var explosionSoundId = 0
    private var explosionFinalSoundId = 0
    private var defeatSoundId = 0
    private var victoryMediaPlayer: MediaPlayer? = null

    /**
     * A pool of 5 streams caps how many shots and explosions can sound at once; further plays
     * compete for those streams by priority.
     */
    init {
        soundPool = SoundPool.Builder().setMaxStreams(5).build()
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0

        // Loops the victory song; showVictoryMessage starts it, pauseGame and resumeGame pause and
        // restart it.
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song)
            .apply {
                setVolume(1f, 1f)
                isLooping = true
            }

        // The loops start at construction, before any size is known, which is why each runnable
        // guards on player initialization or pause state.
        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    /**
     * Defers to the interface's dispose; this view's own teardown happens in onDetachedFromWindow.
     */
    override fun dispose() {
        super.dispose()
    }

    /**
     * Runs on the first layout and on any later resize, each time rebuilding the background and
     * the player and clearing the end and pause flags.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        backgroundBitmap = decodeResource(resources, R.drawable.mundo10)
        backgroundBitmap = createScaledBitmap(backgroundBitmap, w, h, true)
        // Screen density divided by 370; for example, 480 dpi gives about 1.297 and 320 dpi about
        // 0.865.
        scaleFactor = (resources.displayMetrics.densityDpi / 370f)
        
        val playerW = GameBalance.advancedPlayerWidth(scaleFactor)
        val playerH = GameBalance.advancedPlayerHeight(scaleFactor)
        
        // Places the ship 15·scaleFactor from the left edge and vertically centered, so its top is
        // half the screen height minus half the ship height.
        player = Player(15f * scaleFactor, h / 2f - playerH / 2f, playerW, playerH, 15f * scaleFactor)
        motherSpeed = GameBalance.BOSS_SPEED * scaleFactor

        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    /**
     * Lays 8 waypoints every 45° on a circle around the view center, with a radius of a third of
     * the smaller side. On 1920×1080 the radius is 360 and the first point is (1320, 540). The
     * mother steers its top-left corner, not its center, onto these points.
     */
    private fun initializeMotherPath() {
        val centerX = width / 2f
        val centerY = height / 2f
        val radius = min(width, height) / 3f

        motherPathPoints = (0 until 8).map { i ->
            val angle = Math.toRadians((i * 45).toDouble())
            PointF(
                centerX + radius * cos(angle).toFloat(),
                centerY + radius * sin(angle).toFloat()
            )
        }.toMutableList()

        motherCurrentTargetIndex = 0
    }

    /**
     * Clears any old ring and puts 12 missiles 30° apart on a 170·scaleFactor radius around the
     * mother's center. Each starts at the center point and is moved onto the ring by the next
     * updateRotatingMissiles.
     */
    private fun initializeMotherRotatingMissiles() {
        mother?.let { m ->
            motherRotatingMissiles.clear()
            val radius = 170f * scaleFactor
            val motherCenterX = m.x + m.width / 2f
            val motherCenterY = m.y + m.height / 2f
            val size = GameBalance.orbitMissileSize(scaleFactor)

            for (i in 0 until 12) {
                val angle = 2.0 * PI * i / 12
                motherRotatingMissiles.add(
                    RotatingMissile(
                        x = motherCenterX, y = motherCenterY, width = size, height = size,
                        angle = angle.toFloat(), radius = radius
                    )
                )
            }
        }
    }

    /**
     * Adds 4 missiles 90° apart whose orbit radius equals the enemy's width; the parentEnemy link
     * lets updateRotatingMissiles follow the enemy and lets checkCollisions drop them when it
     * dies.
     */
    private fun initializeEnemyRotatingMissiles(enemy: Enemy9) {
        val radius = enemy.width * 1f
        val centerX = enemy.x + enemy.width / 2f
        val centerY = enemy.y + enemy.height / 2f
        val size = GameBalance.orbitMissileSize(scaleFactor)

        for (i in 0 until 4) {
            val angle = 2.0 * PI * i / 4
            enemyRotatingMissiles.add(
                RotatingMissile(
                    x = centerX, y = centerY, width = size, height = size,
                    angle = angle.toFloat(), radius = radius, parentEnemy = enemy
                )
            )
        }
    }

    /**
     * Draw order sets layering: the health bars and the player come first, so bullets, enemies,
     * explosions and pickups paint over the ship.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDisposed) return
        if (::backgroundBitmap.isInitialized) {
            canvas.drawBitmap(backgroundBitmap, null,
                RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
        }
        // Victory makes this first branch false and gameOver stays false, so the victory screen
        // shows only the background behind its text and button.
        if (!gameOver && !victory) {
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
            drawShields(canvas) // Dibujar escudos
            drawRotatingMissiles(canvas)
            drawEnemyDestroyedCounter(canvas)
        } else if (gameOver) {
            drawGameOverText(canvas)
        }
        if (victory) {
            showVictoryMessage(canvas)
            drawContinueButton(canvas)
        }
        
        // Desactivar escudo después de 4 segundos
        if (isShieldActive && System.currentTimeMillis() - shieldStartTime >= 4000L) {
            isShieldActive = false
        }
    }

    /**
     * Rotates the canvas about each missile's center by its orbit angle, converted from radians to
     * degrees, so the image turns as it circles; save and restore keep the rotation from affecting
     * later draws.
     */
    private fun drawRotatingMissiles(c: Canvas) {
        val p = Paint()
        val allMissiles = listOf(motherRotatingMissiles, enemyRotatingMissiles).flatten()
        
        for (m in allMissiles) {
            c.save()
            c.rotate(Math.toDegrees(m.angle.toDouble()).toFloat(), m.x + m.width / 2f, m.y + m.height / 2f)
            c.drawBitmap(rotatingMissileImage, null, 
                RectF(m.x, m.y, m.x + m.width, m.y + m.height), p)
            c.restore()
        }
    }

    /**
     * Mother orbiters gain 0.03 rad per tick, about 209 ticks or 4.8 s per lap; enemy orbiters
     * gain 0.05 rad, about 126 ticks or 2.9 s per lap.
     */
    private fun updateRotatingMissiles() {
        mother?.let { m ->
            val motherCenterX = m.x + m.width / 2f
            val motherCenterY = m.y + m.height / 2f
            
            for (missile in motherRotatingMissiles) {
                missile.angle += 0.03f
                // Subtracting half the size puts the missile's center, not its corner, on the ring
                // around the mother's center.
                missile.x = motherCenterX + missile.radius * cos(missile.angle) - missile.width / 2f
                missile.y = motherCenterY + missile.radius * sin(missile.angle) - missile.height / 2f
            }
        }
        
        for (missile in enemyRotatingMissiles) {
            missile.angle += 0.05f
            // An orbiter without a parent still turns its angle but keeps its old position.
            missile.parentEnemy?.let { enemy ->
                val centerX = enemy.x + enemy.width / 2f
                val centerY = enemy.y + enemy.height / 2f
                
                missile.x = centerX + missile.radius * cos(missile.angle) - missile.width / 2f
                missile.y = centerY + missile.radius * sin(missile.angle) - missile.height / 2f
            }
        }
    }

    /**
     * Returns true for every event so the view keeps getting the MOVE events of a drag.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (victory && showContinueButton && event.action == MotionEvent.ACTION_DOWN) {
            // Must match the rectangle drawn by drawContinueButton; the tap counts only after
            // showVictoryMessage has set showContinueButton.
            val continueButtonRect = RectF((width / 2 - 150).toFloat(), (height / 2 + 200).toFloat(), 
                (width / 2 + 150).toFloat(), (height / 2 + 300).toFloat())
            if (continueButtonRect.contains(event.x, event.y)) {
                (context as MainActivity).onContinueToNextLevel()
                return true
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The retry and exit rectangles are only tested on the game-over screen; a tap
                // elsewhere falls through and just records the touch position.
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    } else if (exitButtonRect.contains(event.x, event.y)) {
                        victoryMediaPlayer?.stop()
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // Records the touch start so the first MOVE measures its delta from here.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver && !isPaused) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    // The clamp lets the ship go 85 px past each edge; with a 1080 px width and a
                    // 200 px ship, x stays between -85 and 965.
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
     * Spawns a shot at the ship's right edge, vertically centered on the ship, sized as a missile
     * or as a plain bullet by isUsingMissile.
     */
    private fun fireBullet() {
        val bulletW = if (isUsingMissile) GameBalance.missileWidth(scaleFactor) 
                      else GameBalance.playerBulletWidth(scaleFactor)
        val bulletH = if (isUsingMissile) GameBalance.missileHeight(scaleFactor) 
                      else GameBalance.playerBulletHeight(scaleFactor)

        val bx = player.x + player.width
        val by = player.y + player.height / 2f - bulletH / 2f
        // hasImage marks shots made while missiles are active; drawBullets needs both this and
        // isUsingMissile to draw the missile image.
        bullets.add(Bullet7(bx, by, bulletW, bulletH, bulletSpeed, hasImage = isUsingMissile))
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Picks a random x from 0 up to width minus size, so the prize starts fully on screen at the
     * top and falls 3·scaleFactor px per tick.
     */
    private fun dropPrize() {
        val size = GameBalance.pickupSize(scaleFactor)
        val px  = (Math.random() * (width - size)).toFloat()
        prizes.add(Prize(px, 0f, size, size, 3f * scaleFactor))
    }

    private fun updateBullets() {
        val it = bullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x += b.speed * 2f
            // A shot is dropped once its left edge passes the right side of the view.
            if (b.x > width) it.remove()
        }
    }

    private fun updateEnemyBullets() {
        val it = enemyBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x += b.dx * b.speed
            b.y += b.dy * b.speed
            // An enemy shot is dropped when it is fully past the left or top edge, or when its
            // corner passes the right or bottom edge.
            if (b.x < -b.width || b.y < -b.height || b.x > width || b.y > height) it.remove()
        }
    }

    private fun updateMotherBullets() {
        val it = motherBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x += b.dx * b.speed
            b.y += b.dy * b.speed
            // Only the top-left point is tested, so a mother bullet is dropped as soon as that
            // corner leaves the view.
            if (b.x < 0 || b.x > width || b.y < 0 || b.y > height) it.remove()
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
            // Pickups drift left at the speed of the enemy that dropped them and are removed once
            // their right edge passes the left edge.
            r.x -= r.speed
            if (r.x + r.width < 0f) it.remove()
        }
    }

    private fun updateBalasImages() {
        val it = balas.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x -= b.speed
            if (b.x + b.width < 0f) it.remove()
        }
    }

    private fun updateShields() {
        val it = shields.iterator()
        while (it.hasNext()) {
            val s = it.next()
            s.x -= s.speed
            if (s.x + s.width < 0f) it.remove()
        }
    }

    /**
     * Spawns at most one enemy per tick, and only when fewer than 10 are on screen, no mother
     * exists and 1600 ms have passed. Each of the five types has a 20% chance; for example, r =
     * 0.55 gives SPIRAL_ENEMY9. New enemies start at the right edge at a random height that keeps
     * them fully on screen.
     */
    private fun updateEnemies() {
        val now = System.currentTimeMillis()
        if (enemies.size < maxEnemiesOnScreen && mother == null &&
            now - lastEnemySpawnTime > enemySpawnInterval) {
            val r = Math.random()
            val type = when {
                r < 0.2 -> EnemyType9.NEW_ENEMY9
                r < 0.4 -> EnemyType9.ZIGZAG_ENEMY9
                r < 0.6 -> EnemyType9.SPIRAL_ENEMY9
                r < 0.8 -> EnemyType9.SPECIAL_ENEMY9
                else    -> EnemyType9.NORMAL9
            }
            val size = when (type) {
                EnemyType9.SPECIAL_ENEMY9, EnemyType9.SPIRAL_ENEMY9 -> GameBalance.specialEnemySize(scaleFactor)
                else -> GameBalance.enemySize(scaleFactor)
            }
            enemies.add(Enemy9(
                width.toFloat(), (Math.random() * (height - size)).toFloat(),
                size, size, GameBalance.FAST_ENEMY_SPEED * scaleFactor,
                now,
                type = type
            ))
            lastEnemySpawnTime = now
        }
        globalTime += 0.05f
        val it = enemies.iterator()
        while (it.hasNext()) {
            val e = it.next()
            when (e.type) {
                EnemyType9.NORMAL9          -> e.x -= e.speed
                EnemyType9.ZIGZAG_ENEMY9 -> {
                    e.x -= e.speed
                    // The vertical step depends on x, so the zigzag is tied to horizontal
                    // position; each tick adds up to ±5 px on top of the previous y.
                    e.y += (sin(e.x * 0.05) * 5).toFloat()
                }
                EnemyType9.SPIRAL_ENEMY9 -> {
                    e.angle += 0.1f
                    // The horizontal step swings between speed − 5 and speed + 5, so an enemy
                    // slower than 5 px per tick moves briefly rightward during each loop.
                    e.x -= e.speed + (cos(e.angle) * 5f)
                    e.y += sin(e.angle) * 5f
                }
                EnemyType9.NEW_ENEMY9       -> {
                    e.x -= e.speed
                    // Sets y directly from the starting height instead of adding to it, so the
                    // wave never drifts away from initialY.
                    e.y = e.initialY + e.amplitude *
                            sin((e.x + globalTime) * e.frequency)
                }
                EnemyType9.SPECIAL_ENEMY9   -> {
                    e.angle += 0.05f
                    e.x -= e.speed
                    // The amplitude bounds the height around initialY while the angle advances
                    // 0.05 per tick.
                    e.y = e.initialY + e.amplitude * sin(e.angle)
                }
            }
            // Each firing period raises fireCount; counts not divisible by 3 fire one straight
            // shot, and every third count fires a three-shot spread for SPECIAL_ENEMY9 and nothing
            // for other types.
            if (now - e.lastFireTime > enemyFireInterval) {
                e.fireCount++
                if (e.fireCount % 3 != 0) {
                    enemyBullets.add(
                        Bullet7(
                            e.x,
                            e.y + e.height / 3f - GameBalance.enemyBulletHeight(scaleFactor) / 2f,
                            GameBalance.enemyBulletWidth(scaleFactor),
                            GameBalance.enemyBulletHeight(scaleFactor),
                            18f * scaleFactor, 0f, -1f
                        )
                    )
                } else if (e.type == EnemyType9.SPECIAL_ENEMY9) {
                    // The three shots differ only in their sixth argument, -0.5, 0 and 0.5, and
                    // start at the enemy's middle height instead of its upper third.
                    listOf(-0.5f, 0f, 0.5f).forEach { dx ->
                        enemyBullets.add(
                            Bullet7(
                                e.x,
                                e.y + e.height / 2f - GameBalance.enemyBulletHeight(scaleFactor) / 2f,
                                GameBalance.enemyBulletWidth(scaleFactor),
                                GameBalance.enemyBulletHeight(scaleFactor),
                                18f * scaleFactor, dx, -1f, true
                            )
                        )
                    }
                }
                // Reset even when the third cycle fires nothing, so non-special enemies stay
                // silent for one full interval.
                e.lastFireTime = now
            }
            if (e.x + e.width < 0f) it.remove()
        }
    }

    /**
     * Moves the mother at motherSpeed in a straight line toward the current waypoint and switches
     * to the next one once within 10 px, wrapping after the eighth. It needs initializeMotherPath
     * to have filled the points, or indexing would fail.
     */
    private fun updateMotherShip() {
        mother?.let { m ->
            val target = motherPathPoints[motherCurrentTargetIndex]
            val dx = target.x - m.x
            val dy = target.y - m.y
            val dist = sqrt((dx * dx + dy * dy).toDouble()).toFloat()

            // For example, at a distance of 8 px the index goes from 7 to 0 and the mother does
            // not move this tick.
            if (dist < 10f) {
                motherCurrentTargetIndex =
                    (motherCurrentTargetIndex + 1) % motherPathPoints.size
            } else {
                m.x += (dx / dist) * motherSpeed
                m.y += (dy / dist) * motherSpeed
            }

            // Fires a full ring every 1.5 s, measured from the time of the last volley.
            if (System.currentTimeMillis() - m.lastFireTime > motherFireInterval) {
                fireMotherBulletsSpread(m)
                m.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Sends 12 bullets from the mother's center at 30° steps, each with the unit direction (cos,
     * sin) of its angle, at 10·scaleFactor px per tick.
     */
    private fun fireMotherBulletsSpread(m: Mother9) {
        val cx = m.x + m.width / 2f
        val cy = m.y + m.height / 2f
        val n = 12
        val step = 360f / n

        val bulletSize = GameBalance.orbitMissileSize(scaleFactor)

        for (i in 0 until n) {
            val a = Math.toRadians((i * step).toDouble())

            motherBullets.add(
                BulletMother7(
                    cx,
                    cy,
                    bulletSize,
                    bulletSize,
                    10f * scaleFactor,
                    cos(a).toFloat(),
                    sin(a).toFloat(),
                    true
                )
            )
        }
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Places the boss 40·scaleFactor from the right edge and vertically centered. The path must be
     * built after mother is set, and the orbiters need the mother's position, so this order
     * matters.
     */
    private fun spawnMother() {
        val bossSize = GameBalance.bossSize(width, height, scaleFactor)

        mother = Mother9(
            width - bossSize - 40f * scaleFactor,
            height / 2f - bossSize / 2f,
            bossSize,
            bossSize,
            GameBalance.BOSS_SPEED * scaleFactor
        )
        initializeMotherPath()
        initializeMotherRotatingMissiles()
    }

    /**
     * Works on a copy because enemies is cleared first and the loop still needs each enemy's type
     * and position for its drop. Every enemy counts toward enemyDestroyedCount, all orbiters and
     * hostile bullets explode, and the mother loses a fifth of its maximum health.
     */
    private fun activateSuperPower() {
        val enemiesCopy = enemies.toList()
        enemies.clear()
        // Capturar los misiles y destruirlos
        for (missile in enemyRotatingMissiles) {
            createExplosion(missile.x, missile.y)
        }
        enemyRotatingMissiles.clear()
        for (missile in motherRotatingMissiles) {
            createExplosion(missile.x, missile.y)
        }
        motherRotatingMissiles.clear()
        
        // Destruir enemigos y generar items como SHIELD
        for (enemy in enemiesCopy) {
            createExplosion(enemy.x, enemy.y)
            enemyDestroyedCount++
            
            when (enemy.type) {
                EnemyType9.NEW_ENEMY9 -> {
                    newEnemiesDestroyed++
                    if (recoveries.size < 3) {
                        recoveries.add(
                            Recuperacion(enemy.x, enemy.y, 
                                         GameBalance.pickupSize(scaleFactor), 
                                         GameBalance.pickupSize(scaleFactor), 
                                         enemy.speed)
                        )
                    }
                }
                EnemyType9.SPECIAL_ENEMY9 -> {
                    balas.add(
                        BalaGrande(enemy.x, enemy.y, 
                                   GameBalance.pickupSize(scaleFactor), 
                                   GameBalance.pickupSize(scaleFactor), 
                                   enemy.speed)
                    )
                }
                EnemyType9.SPIRAL_ENEMY9 -> {
                    // Generar SHIELD cuando muere un enemigo espiral
                    shields.add(
                        ShieldItem(enemy.x, enemy.y, 
                                   GameBalance.pickupSize(scaleFactor), 
                                   GameBalance.pickupSize(scaleFactor), 
                                   enemy.speed)
                    )
                }
                else -> {}
            }
        }
        
        for (b in enemyBullets) createExplosion(b.x, b.y)
        enemyBullets.clear()
        for (b in motherBullets) createExplosion(b.x, b.y)
        motherBullets.clear()
        
        mother?.let { m ->
            m.health -= (m.maxHealth * 0.2f).toInt()
            if (m.health <= 0) destroyMother()
        }
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun updateExplosions() {
        val now = System.currentTimeMillis()
        // Each explosion stays visible for 800 ms from its start time.
        explosions.removeAll { now - it.startTime > 800L }
    }

    /**
     * Each player shot is tested in order against mother orbiters, enemy orbiters, enemies and the
     * mother. The first hit removes the shot and moves to the next one with continue, so
     * bIt.remove is never called twice for the same shot, which would throw IllegalStateException.
     * Hostile fire and pickups are tested against the player afterwards.
     */
    private fun checkCollisions() {
        if (victory || gameOver) return
        val ct = System.currentTimeMillis()

        // Proyectiles del Player vs Enemigos, misiles rotantes y Madre
        val bIt = bullets.iterator()
        while (bIt.hasNext()) {
            val b  = bIt.next()
            val br = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            var col = false

            // Misiles rotantes de la Madre
            val mIt = motherRotatingMissiles.iterator()
            while (mIt.hasNext()) {
                val ms = mIt.next()
                val r  = RectF(ms.x, ms.y, ms.x + ms.width, ms.y + ms.height)
                if (RectF.intersects(br, r)) {
                    bIt.remove()
                    ms.hitCount++
                    if (ms.hitCount >= 2) {
                        createExplosion(ms.x, ms.y)
                        mIt.remove()
                    }
                    col = true
                    break
                }
            }
            if (col) continue

            // Misiles rotantes de enemigos
            val emIt = enemyRotatingMissiles.iterator()
            while (emIt.hasNext()) {
                val ms = emIt.next()
                val r  = RectF(ms.x, ms.y, ms.x + ms.width, ms.y + ms.height)
                if (RectF.intersects(br, r)) {
                    bIt.remove()
                    ms.hitCount++
                    if (ms.hitCount >= 1) {
                        createExplosion(ms.x, ms.y)
                        emIt.remove()
                    }
                    col = true
                    break
                }
            }
            if (col) continue

            // Enemigos
            val eIt = enemies.iterator()
            while (eIt.hasNext()) {
                val e  = eIt.next()
                val er = RectF(e.x, e.y, e.x + e.width, e.y + e.height)
                if (RectF.intersects(br, er)) {
                    bIt.remove()
                    // For example, an enemy with 90 health dies to three plain shots or one
                    // missile shot.
                    e.health -= if (isUsingMissile) 90 else 30
                    if (e.health <= 0) {
                        when (e.type) {
                            EnemyType9.NEW_ENEMY9 -> {
                                newEnemiesDestroyed++
                                if (recoveries.size < 3) {
                                    recoveries.add(
                                        Recuperacion(e.x, e.y, 
                                                     GameBalance.pickupSize(scaleFactor), 
                                                     GameBalance.pickupSize(scaleFactor), 
                                                     e.speed)
                                    )
                                }
                            }
                            EnemyType9.SPECIAL_ENEMY9 -> {
                                balas.add(BalaGrande(e.x, e.y, 
                                                     GameBalance.pickupSize(scaleFactor), 
                                                     GameBalance.pickupSize(scaleFactor), 
                                                     e.speed))
                            }
                            EnemyType9.SPIRAL_ENEMY9 -> {
                                // Generar SHIELD cuando muere un enemigo espiral
                                shields.add(ShieldItem(e.x, e.y, 
                                                      GameBalance.pickupSize(scaleFactor), 
                                                      GameBalance.pickupSize(scaleFactor), 
                                                      e.speed))
                            }
                            else -> {}
                        }
                        eIt.remove()
                        // Removes this enemy's orbiters along with it, so none are left with a
                        // dead parent.
                        enemyRotatingMissiles.removeAll { it.parentEnemy == e }
                        createExplosion(e.x, e.y)
                        enemyDestroyedCount++
                        if (enemyDestroyedCount >= 150 && mother == null) spawnMother()
                    } else {
                        // A hit that does not kill shows a half-size explosion at the shot's
                        // position.
                        createExplosion(b.x, b.y, 0.5f)
                    }
                    col = true
                    break
                }
            }
            if (col) continue

            // Madre
            mother?.let { m ->
                val mr = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                if (RectF.intersects(br, mr)) {
                    bIt.remove()
                    createExplosion(m.x, m.y)
                    motherShotCount++
                    m.health -= if (isUsingMissile) 60 else 20
                    // Either 200 shots landed or health at or below zero ends the fight.
                    if (motherShotCount >= 200 || m.health <= 0) destroyMother()
                }
            }
        }

        // Proyectiles enemigos vs Player
        val ebIt = enemyBullets.iterator()
        while (ebIt.hasNext()) {
            val b  = ebIt.next()
            val br = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            // A shielded player still absorbs the bullet, so it is removed even though no damage
            // is taken.
            val pr = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(br, pr)) {
                ebIt.remove()
                if (!isShieldActive) {
                    // Enemy shots flagged hasImage deal 15 damage and plain shots 10; a mother
                    // bullet deals 25.
                    player.health -= if (b.hasImage) 15 else 10
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) endGame()
                }
            }
        }

        // Proyectiles de la Madre vs Player
        val mbIt = motherBullets.iterator()
        while (mbIt.hasNext()) {
            val b  = mbIt.next()
            val br = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            val pr = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(br, pr)) {
                mbIt.remove()
                if (!isShieldActive) {
                    player.health -= 25
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) endGame()
                }
            }
        }

        // Colision cuerpo Madre vs Player
        mother?.let { m ->
            val mr = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
            val pr = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            // With the cooldown, staying in contact for 2.5 s costs at most 60 health: one hit at
            // contact and then one per second.
            if (RectF.intersects(mr, pr) && !isShieldActive && 
                ct - lastMotherCollisionTime >= collisionCooldown) {
                player.health -= 20
                createExplosion(player.x, player.y)
                lastMotherCollisionTime = ct
                if (player.health <= 0) endGame()
            }
        }

        // Premios
        val pIt = prizes.iterator()
        while (pIt.hasNext()) {
            val p  = pIt.next()
            val pr = RectF(p.x, p.y, p.x + p.width, p.y + p.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(pr, playerRect)) {
                pIt.remove()
                // The super power clears enemy and bullet lists but not prizes, so this iterator
                // stays valid.
                activateSuperPower()
            }
        }

        // Recuperaciones
        val rIt = recoveries.iterator()
        while (rIt.hasNext()) {
            val r  = rIt.next()
            val rr = RectF(r.x, r.y, r.x + r.width, r.y + r.height)
            val pr = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(rr, pr)) {
                rIt.remove()
                // Heals 10 but never above maxHealth; 95 of 100 becomes 100.
                player.health = (player.health + 10).coerceAtMost(player.maxHealth)
            }
        }

        // Balas grandes (misil especial)
        val baIt = balas.iterator()
        while (baIt.hasNext()) {
            val b  = baIt.next()
            val br = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            val pr = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(br, pr)) {
                baIt.remove()
                isUsingMissile = true
            }
        }

        // Escudos
        val sIt = shields.iterator()
        while (sIt.hasNext()) {
            val s  = sIt.next()
            val sr = RectF(s.x, s.y, s.x + s.width, s.y + s.height)
            val pr = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(sr, pr)) {
                sIt.remove()
                isShieldActive = true
                shieldStartTime = ct
            }
        }
    }

    /**
     * Plays the final explosion at once and the defeat sound 1 s later;
     * handler.removeCallbacksAndMessages in onDetachedFromWindow cancels the delayed sound if the
     * view goes away first.
     */
    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        handler.postDelayed({ soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f) }, 1_000L)
        invalidate()
    }

    private fun restartGame() {
        (context as MainActivity).onContinueToSameLevel()
    }

    /**
     * Sizes the sprite at 200×170 px times sz, and its volume is 0.5 + sz/2, giving 0.75 for a 0.5
     * hit spark, 1.0 for a normal blast and 1.5 for the mother's 2× blast.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        explosions.add(
            Explosion(x, y, 200f * sz, 170f * sz, System.currentTimeMillis(), 800L)
        )
        soundPool?.play(explosionSoundId, 0.5f + sz / 2f, 0.5f + sz / 2f, 1, 0, 1f)
    }

    /**
     * Clearing mother also stops the boss bar, movement and firing, and victory stops
     * checkCollisions.
     */
    private fun destroyMother() {
        mother?.let { m ->
            createExplosion(m.x, m.y, 2f)
            mother  = null
            victory = true
            invalidate()
        }
    }

    /**
     * The bar uses fixed pixels (x 40 to 340, y 40 to 70, not scaled); the green part is
     * proportional, so 50 of 100 health fills 150 px.
     */
    private fun drawPlayerHealthBar(c: Canvas) {
        val p = Paint().apply { style = Paint.Style.FILL }
        val barW = 300f
        val l = 40f; val t = 40f; val r = l + barW; val b = 70f
        p.color = Color.RED
        c.drawRect(l, t, r, b, p)
        val w = barW * (player.health.toFloat() / player.maxHealth)
        p.color = Color.GREEN
        c.drawRect(l, t, l + w, b, p)
    }

    /**
     * Right-aligned mirror of the player's bar, 40 px from the right edge; the yellow fill grows
     * from the bar's left end.
     */
    private fun drawMotherHealthBar(c: Canvas) {
        mother?.let { m ->
            val p = Paint().apply { style = Paint.Style.FILL }
            val barW = 300f
            val l = width - barW - 40f; val t = 40f; val r = width - 40f; val b = 70f
            p.color = Color.RED
            c.drawRect(l, t, r, b, p)
            val hw = barW * (m.health.toFloat() / m.maxHealth)
            p.color = Color.YELLOW
            c.drawRect(width - barW - 40f, t, width - barW - 40f + hw, b, p)
        }
    }

    private fun drawPlayer(c: Canvas) {
        c.drawBitmap(playerShip, null,
            RectF(player.x, player.y, player.x + player.width, player.y + player.height), null
        )
    }

    /**
     * Draws the shield item image 20 px larger than the ship on every side.
     */
    private fun drawPlayerShield(c: Canvas) {
        // Escudo visual alrededor del jugador
        val shieldBitmap = shieldItemImage
        val shieldX = player.x - 20f
        val shieldY = player.y - 20f
        val shieldW = player.width + 40f
        val shieldH = player.height + 40f
        
        c.drawBitmap(shieldBitmap, null, 
            RectF(shieldX, shieldY, shieldX + shieldW, shieldY + shieldH), null)
    }

    /**
     * Shots fired before the missile pickup keep hasImage false and stay white rectangles until
     * they leave the screen.
     */
    private fun drawBullets(c: Canvas) {
        for (b in bullets) {
            if (isUsingMissile && b.hasImage) {
                c.drawBitmap(
                    balaGrandeImage, null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height), null
                )
            } else {
                c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height,
                    Paint().apply { color = Color.WHITE })
            }
        }
    }

    private fun drawEnemyBullets(c: Canvas) {
        for (b in enemyBullets) {
            if (b.hasImage) {
                c.drawBitmap(
                    bulletDiagonalImage, null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height), null
                )
            } else {
                c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height,
                    Paint().apply { color = Color.RED })
            }
        }
    }

    private fun drawMotherBullets(c: Canvas) {
        for (b in motherBullets) {
            if (b.hasImage) {
                c.drawBitmap(
                    bulletDiagonalImage, null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height), null
                )
            } else {
                c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height,
                    Paint().apply { color = Color.YELLOW })
            }
        }
    }

    private fun drawEnemies(c: Canvas) {
        for (e in enemies) {
            val bmp = when (e.type) {
                EnemyType9.NEW_ENEMY9       -> newEnemyShip
                EnemyType9.SPECIAL_ENEMY9   -> specialEnemyShipBitmap
                EnemyType9.SPIRAL_ENEMY9    -> spiralEnemyShipBitmap
                EnemyType9.ZIGZAG_ENEMY9 -> zigzagEnemyShipBitmap
                else                        -> enemyShip
            }
            c.drawBitmap(bmp, null,
                RectF(e.x, e.y, e.x + e.width, e.y + e.height), null
            )
            // Only enemies with more than one maximum health get the small bar 5 to 10 px above
            // their top edge.
            if (e.maxHealth > 1) {
                val p = Paint()
                p.color = Color.RED
                c.drawRect(e.x, e.y - 10f, e.x + e.width, e.y - 5f, p)
                p.color = Color.GREEN
                c.drawRect(e.x, e.y - 10f, e.x + e.width * (e.health.toFloat() / e.maxHealth), e.y - 5f, p)
            }
        }
    }

    private fun drawMotherShip(c: Canvas) {
        mother?.let { m ->
            c.drawBitmap(motherShip, null,
                RectF(m.x, m.y, m.x + m.width, m.y + m.height), null
            )
        }
    }

    private fun drawPrizes(c: Canvas) {
        for (p in prizes) {
            c.drawBitmap(prizeImage, null,
                RectF(p.x, p.y, p.x + p.width, p.y + p.height), null
            )
        }
    }

    private fun drawExplosions(c: Canvas) {
        for (e in explosions) {
            c.drawBitmap(explosionImage, null,
                RectF(e.x, e.y, e.x + e.width, e.y + e.height), null
            )
        }
    }

    private fun drawRecoverImages(c: Canvas) {
        for (r in recoveries) {
            c.drawBitmap(recoveryImage, null,
                RectF(r.x, r.y, r.x + r.width, r.y + r.height), null
            )
        }
    }

    private fun drawBalasImages(c: Canvas) {
        for (b in balas) {
            c.drawBitmap(balaGrandeImage, null,
                RectF(b.x, b.y, b.x + b.width, b.y + b.height), null
            )
        }
    }

    private fun drawShields(c: Canvas) {
        for (s in shields) {
            c.drawBitmap(shieldItemImage, null,
                RectF(s.x, s.y, s.x + s.width, s.y + s.height), null
            )
        }
    }

    private fun drawEnemyDestroyedCounter(c: Canvas) {
        val labelPaint = Paint().apply {
            color = Color.BLUE
            textSize = 50f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        val numberPaint = Paint().apply {
            color = Color.MAGENTA
            textSize = 60f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        val labelText = "ENEMIGOS DESTRUIDOS:"
        val numberText = "$enemyDestroyedCount"

        c.drawText(labelText, width / 2f, 100f, labelPaint)
        c.drawText(numberText, width / 2f, 160f, numberPaint)
    }

    private fun drawGameOverText(c: Canvas) {
        val p = Paint().apply {
            color = Color.RED
            textSize = 150f
            textAlign = Paint.Align.CENTER
        }
        c.drawText("PERDISTE", width / 2f, height / 2f, p)
        drawButtons(c)
    }

    /**
     * Recomputes the button rectangles on each frame so onTouchEvent hit-tests exactly what was
     * drawn; retry sits 50–150 px and exit 200–300 px below the center.
     */
    private fun drawButtons(c: Canvas) {
        val p = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val tp = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }

        retryButtonRect.set(
            (width / 2 - 200).toFloat(),
            (height / 2 + 50).toFloat(),
            (width / 2 + 200).toFloat(),
            (height / 2 + 150).toFloat()
        )
        c.drawRect(retryButtonRect, p)
        c.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15f, tp)

        exitButtonRect.set(
            (width / 2 - 200).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 200).toFloat(),
            (height / 2 + 300).toFloat()
        )
        c.drawRect(exitButtonRect, p)
        c.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f, tp)
    }

    /**
     * Called every frame while victory is set: the music starts only when not paused and not
     * already playing, and invalidate keeps the victory screen redrawing.
     */
    private fun showVictoryMessage(c: Canvas) {
        val p = Paint().apply {
            color = Color.BLUE
            textSize = 100f
            textAlign = Paint.Align.CENTER
        }
        c.drawText("\u00c2\u00a1HAS GANADO!", width / 2f, height / 2f, p)
        p.color = Color.GREEN
        p.textSize = 50f
        c.drawText("PREP\u00c3\u0081RATE PARA EL SIGUIENTE NIVEL", width / 2f, height / 2f + 100f, p)
        victoryMediaPlayer?.takeIf { !isPaused && !it.isPlaying }?.start()
        showContinueButton = true
        invalidate()
    }

    /**
     * Must stay identical to the rectangle that onTouchEvent tests for the continue tap.
     */
    private fun drawContinueButton(c: Canvas) {
        val p = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val tp = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }
        val continueButtonRect = RectF(
            (width / 2 - 150).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 150).toFloat(),
            (height / 2 + 300).toFloat()
        )
        c.drawRect(continueButtonRect, p)
        c.drawText("Continuar", continueButtonRect.centerX(), continueButtonRect.centerY() + 15f, tp)
    }

    /**
     * The loops keep reposting while paused but skip their work; autoPause pauses every active
     * SoundPool stream.
     */
    override fun pauseGame() {
        isPaused = true
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    /**
     * Music restarts only if the level was already won, since it plays only on the victory screen.
     */
    override fun resumeGame() {
        if (isDisposed) return
        isPaused = false
        soundPool?.autoResume()
        if (victory) victoryMediaPlayer?.start()
    }

    override fun resetGame() { }

    /**
     * isDisposed makes any runnable that still runs return at once, and removing all callbacks
     * also cancels the delayed defeat sound before the audio objects are released and nulled.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isDisposed = true
        handler.removeCallbacksAndMessages(null)
        victoryMediaPlayer?.stop()
        victoryMediaPlayer?.release()
        victoryMediaPlayer = null
        soundPool?.release()
        soundPool = null
    }

    /**
     * Hides the system UI again whenever the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) (context as MainActivity).hideSystemUI()
    }

    /**
     * x and y are the sprite's top-left corner, recomputed each tick from angle and radius around
     * the owner's center; parentEnemy is null for mother orbiters, and hitCount counts the shots
     * taken.
     */
    data class RotatingMissile(
        var x: Float, var y: Float,
        var width: Float, var height: Float,
        var angle: Float, val radius: Float,
        val parentEnemy: Enemy9? = null,
        var hitCount: Int = 0
    )
}
