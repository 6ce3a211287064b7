/*
 * A custom Android View runs one shooter level on the main thread with three self-reposting
 * runnables: a tick of about 23 ms that moves every object list, resolves collisions and redraws,
 * a fire timer that adds player shots, and a prize timer that drops power-ups. The tick and the
 * fire timer wait until onSizeChanged has built the player. Kills add to a counter, and at 220
 * bullet kills a boss spawns. Its death sets victory, whose continue button hands control to
 * MainActivity. pauseGame and resumeGame stop and restart the runnables and audio, while dispose
 * ends all scheduled work and releases audio for good.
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

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds all level state in plain mutable lists. Every mutation happens on the main looper, through
 * the handler runnables, onTouchEvent and onDraw, so no two of them run at the same time.
 */
class Gameview13(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), PauseableGameView {

    /**
     * Rectangle of one orbiting missile. Boss missiles have no parentEnemy and stay where
     * initializeMotherCrownMissiles put them, because nothing in this class moves them later.
     * Missiles that have a parentEnemy are placed around that enemy on every tick by
     * updateCrownMissiles.
     */
    data class CrownMissile(
        var x: Float, var y: Float,
        var width: Float, var height: Float,
        val parentEnemy: Enemy9? = null
    )

    /**
     * Built in onSizeChanged, so onDraw must check isInitialized before the first layout.
     */
    private lateinit var backgroundBitmap: Bitmap
    /**
     * One-way flag set only by dispose. Every runnable, onDraw and onTouchEvent check it first, so
     * once it is set the view does nothing and never schedules work again.
     */
    private var isDisposed = false
    /**
     * Set by pauseGame and dispose, cleared by resumeGame and onSizeChanged. The tick, the fire
     * timer and the prize timer skip their work while it is true.
     */
    private var isPaused = false
    /**
     * Created in onSizeChanged. Until then the game tick and the fire timer skip work, because
     * most update and collision code reads its position.
     */
    private lateinit var player: Player
    /**
     * Shield state. When it is on, enemy shots, boss shots and boss contact deal no damage. onDraw
     * turns it off once shieldDuration has passed since shieldStartTime, so expiry depends on
     * frames being drawn.
     */
    private var isShieldActive = false
    private var shieldStartTime = 0L

    /**
     * Every bitmap is decoded once at construction and stretched into a destination RectF when
     * drawn. Hit boxes come from the model sizes, never from bitmap pixels.
     */
    private val playerShip = BitmapFactory.decodeResource(resources, R.drawable.level13_player)
    private val enemyShip = BitmapFactory.decodeResource(resources, R.drawable.level13_enemy_normal)
    private val newEnemyShip = BitmapFactory.decodeResource(resources, R.drawable.level13_enemy_new)
    private val specialEnemyShipBitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level13_enemy_special)
    private val zigzagEnemyShipBitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level13_enemy_zigzag)
    private val spiralEnemyShipBitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level13_enemy_spiral)
    private val explosionImage = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip = BitmapFactory.decodeResource(resources, R.drawable.level13_boss)

    private val prizeImage = BitmapFactory.decodeResource(resources, R.drawable.level13_prize)
    private val recoveryImage = BitmapFactory.decodeResource(resources, R.drawable.level13_life)
    private val balaGrandeImage = BitmapFactory.decodeResource(resources, R.drawable.level13_missile)
    private val bulletDiagonalImage =
        BitmapFactory.decodeResource(resources, R.drawable.level13_enemy_bullet)
    private val rotatingMissileImage =
        BitmapFactory.decodeResource(resources, R.drawable.level13_missile)
    private val shieldItemImage = BitmapFactory.decodeResource(resources, R.drawable.level13_shield)

    /**
     * Live object lists. Update methods move the items and drop those off screen, checkCollisions
     * removes what was hit or collected, and the draw methods only read them.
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
     * Non-null only between spawnMother and destroyMother. While it is set, updateEnemies spawns
     * no new enemies.
     */
    private var mother: Mother11? = null
    /**
     * Bullet hits on the boss. At 200 hits destroyMother runs whatever health is left.
     */
    private var motherShotCount = 0
    /**
     * Time of the last boss contact that dealt damage. Contact damage is applied again only after
     * collisionCooldown ms, so at most once per second.
     */
    private var lastMotherCollisionTime = 0L
    private val collisionCooldown = 1000L

    /**
     * Boss ring and enemy rings are kept in separate lists. activateSuperPower and player bullets
     * remove from both, but only enemy-ring missiles are repositioned.
     */
    private val motherCrownMissiles = mutableListOf<CrownMissile>()
    private val enemyCrownMissiles = mutableListOf<CrownMissile>()
    /**
     * Shield length in ms. Picking up another shield restarts the full 10 s from that moment.
     */
    private val shieldDuration = 10000L
    private var specialEnemySpawned = false

    private val shields = mutableListOf<ShieldItem>()

    private var enemyDestroyedCount = 0
    private var newEnemiesDestroyed = 0
    /**
     * densityDpi divided by 380, recomputed in onSizeChanged. A 480 dpi screen gives about 1.263,
     * and every size, offset and speed multiplied by it grows by that factor.
     */
    private var scaleFactor = 1f
    private val minimumHorizontalSpacing = 200f
    /**
     * Set by collecting a BalaGrande, and no shown code clears it. It selects the missile size for
     * new shots and raises damage from 30 to 90 on enemies and from 20 to 60 on the boss.
     */
    private var isUsingMissile = false
    /**
     * Set only by destroyMother. It stops collision checks and, in onDraw, adds the victory
     * overlay and the continue button.
     */
    private var victory = false
    /**
     * Set when the continue button is tapped, so a later resumeGame call cannot restart the loops
     * on the level being left.
     */
    private var isAdvancingLevel = false

    /**
     * Last touch point. Drags move the ship by the difference from it, not to the finger.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var gameOver = false

    /**
     * Time of the last enemy spawn, compared with enemySpawnInterval in updateEnemies.
     */
    private var lastEnemySpawnTime = 0L
    /**
     * The timings below are in ms. They are compared with System.currentTimeMillis or used as
     * handler delays, never counted in ticks.
     */
    private val enemySpawnInterval = 1350L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val enemyFireInterval = 690L
    private val motherFireInterval = 1650L
    private val prizeDropInterval = 25000L
    /**
     * Not scaled by scaleFactor. updateBullets doubles it, so player shots move 31 px per tick on
     * every screen.
     */
    private val bulletSpeed = 15.5f

    private var globalTime = 0f
    /**
     * Cap checked only when spawning, so enemies already on screen are never culled to meet it.
     */
    private val maxEnemiesOnScreen = 11

    // Botones para el estado de Game Over
    private val retryButtonRect = RectF() // Botón para reintentar el nivel
    private val exitButtonRect = RectF()  // Botón para salir al menú principal

    /**
     * Bound to the main looper, so all posted runnables run on the UI thread, in between onDraw
     * and touch dispatch.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Step order matters: everything moves first, then checkCollisions tests the new positions,
     * then invalidate draws them. At a 23 ms repost this is about 43 ticks per second.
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
            // Reposting keeps the loop alive even while paused. Only stopLoops or the isDisposed
            // return ends the chain.
            handler.postDelayed(this, 23)
        }
    }

    // Runnables para disparos y premios
    private val shootingRunnable = object : Runnable {
        // Rate is set by GameBalance. Each run adds at most one shot through fireBullet.
        override fun run() {
            if (isDisposed) return
            // The ship fires only during play, once layout has made it.
            if (!isPaused && !gameOver && !victory && ::player.isInitialized) fireBullet()
            handler.postDelayed(this, bulletFireInterval)
        }
    }
    /**
     * Checks only isPaused, so prizes keep dropping every 25 s during game over and victory too.
     * The first drop happens on the first run, right after startLoops.
     */
    private val prizeRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            if (!isPaused) dropPrize()
            handler.postDelayed(this, prizeDropInterval)
        }
    }

    /**
     * Sound ids stay 0 if the pool is missing. After dispose the pool is null and every play call
     * becomes a no-op through ?.
     */
    private var soundPool: SoundPool? = null
    private var playerShootSoundId = 0
    private var motherShootSoundId = 0
    private var explosionSoundId = 0
    private var explosionFinalSoundId = 0
    private var defeatSoundId = 0
    private var victoryMediaPlayer: MediaPlayer? = null
    /**
     * The pool is limited to five streams at once, and every effect loads at the same priority.
     */
    init {
        // Inicializa el SoundPool
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .build()

        // Carga los efectos de sonido
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0
        // Inicializa el reproductor para la canción de victoria
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(1f, 1f)
            // The victory song loops until pauseGame pauses it, the exit button stops it, or
            // dispose releases it.
            isLooping = true
        }

        // The runnables start before layout. They idle until onSizeChanged creates the player.
        startLoops()
    }
    /**
     * Removing before posting means a second call, such as resume after resume, cannot post a
     * duplicate loop that would double the game speed.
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
     * Runs on every size change. It rebuilds the background and a fresh player at the left middle
     * and clears the end-state flags, but the object lists are left as they are.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.level13_background)
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w, h, true)

        // Example: densityDpi 420 gives scaleFactor about 1.105. The player starts 16.6 px from
        // the left and its speed field is 15 times that factor.
        scaleFactor = resources.displayMetrics.densityDpi / 380f
        val playerSize = GameBalance.advancedPlayerWidth(scaleFactor)
        val playerHeight = GameBalance.advancedPlayerHeight(scaleFactor)
        val playerX = 15f * scaleFactor
        // Centres the ship vertically. With h = 1080 and a player height of 120, y is 480.
        val playerY = h / 2f - playerHeight / 2f
        player = Player(playerX, playerY, playerSize, playerHeight, 15f * scaleFactor)

        // Clears the end state and pause, so a resize restarts play with the new player.
        gameOver = false
        victory = false // Reinicia el estado de victoria
        isPaused = false
        showContinueButton = false // Reinicia el botón de continuar
    }

    /**
     * Sets the orbit that updateMotherShip follows. It is centred on the screen, and its radius is
     * a third of the shorter side, for example 360 on 1920x1080.
     */
    private fun initializeMotherMovement() {
        mother?.let {
            it.centerX = width / 2f
            it.centerY = height / 2f
            it.orbitRadius = (Math.min(width, height) / 3f)
            it.angle = 0f
            // Radians per tick. A full orbit takes about 571 ticks, roughly 13 s at 23 ms per
            // tick.
            it.rotationSpeed = 0.011f
        }
    }

    /**
     * Places 12 missiles at 30-degree steps around the boss centre as it was at spawn time. Each
     * rectangle is offset by half its size, so it is centred on the circle point.
     */
    private fun initializeMotherCrownMissiles() {
        mother?.let { m ->
            motherCrownMissiles.clear()
            // Ring radius, 170 px before scaling. At scale 1.2 it is 204 px from the boss centre.
            val orbitRadius = 170f * scaleFactor
            val motherWidth = GameBalance.orbitMissileSize(scaleFactor)
            val motherHeight = GameBalance.orbitMissileSize(scaleFactor)
            val centerX = m.x + m.width / 2f
            val centerY = m.y + m.height / 2f

            for (i in 0 until 12) {
                val angle = i * (2 * Math.PI / 12)
                val missileX = centerX + orbitRadius * cos(angle).toFloat() - motherWidth / 2f
                val missileY = centerY + orbitRadius * sin(angle).toFloat() - motherHeight / 2f
                motherCrownMissiles.add(
                    CrownMissile(
                        missileX,
                        missileY,
                        motherWidth,
                        motherHeight
                    )
                )
            }
        }
    }

    /**
     * Draw order is back to front, so explosions cover enemies and the counter sits on top. In
     * game over the play field is replaced by text and buttons, and victory draws its overlay
     * above whichever branch ran.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDisposed) return
        if (::backgroundBitmap.isInitialized) {
            canvas.drawBitmap(
                backgroundBitmap, null,
                RectF(0f, 0f, width.toFloat(), height.toFloat()), null
            )
        }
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

        if (victory) {
            showVictoryMessage(canvas)
            drawContinueButton(canvas)  // Solo mostramos el botón de continuar cuando se completó el nivel
        }

        // Shield expiry is checked here instead of in the game tick, so it only happens on frames
        // that are drawn.
        if (isShieldActive && System.currentTimeMillis() - shieldStartTime >= shieldDuration) {
            isShieldActive = false
        }
    }

    /**
     * The two lists are joined into a new list each frame, and every missile uses the same bitmap.
     */
    private fun drawCrownMissiles(c: Canvas) {
        val paint = Paint()
        val allMissiles = motherCrownMissiles + enemyCrownMissiles
        for (cm in allMissiles) {

            // Dibujamos el proyectil
            c.drawBitmap(
                rotatingMissileImage, null,
                RectF(cm.x, cm.y, cm.x + cm.width, cm.y + cm.height), paint
            )
        }
    }

    /**
     * A missile's slot is its index in the whole enemy list times 90 degrees, so four slots
     * repeat. The radius is the parent's width. Example: index 1 gives 90 degrees and sits one
     * width below the parent's centre. indexOf searches the list for each missile.
     */
    private fun updateCrownMissiles() {
        // Actualizar misiles de corona de enemigos
        for (cm in enemyCrownMissiles) {
            cm.parentEnemy?.let { parent ->
                // Calcular nueva posición relativa al enemigo padre
                val angle = (enemyCrownMissiles.indexOf(cm) * (2 * PI / 4))
                val centerX = parent.x + parent.width / 2f
                val centerY = parent.y + parent.height / 2f

                // Subtracting half the missile size centres it on the orbit point, not its
                // top-left corner.
                cm.x = centerX + parent.width * cos(angle).toFloat() - cm.width / 2f
                cm.y = centerY + parent.width * sin(angle).toFloat() - cm.height / 2f
            }
        }
    }

    /**
     * Always returns true so the view keeps getting the MOVE events of a gesture, even for touches
     * it ignores.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While paused or disposed, touches are used up without effect.
        if (isPaused || isDisposed) return true

        // The same rectangle drawContinueButton draws below the centre. showContinueButton is set
        // only once the victory overlay has been drawn, so taps before that frame do nothing.
        if (victory && showContinueButton && event.action == MotionEvent.ACTION_DOWN) {
            val cRect = RectF(
                width / 2f - 150f * scaleFactor,  // izquierda
                height / 2f + 200f * scaleFactor,  // arriba
                width / 2f + 150f * scaleFactor,   // derecha
                height / 2f + 300f * scaleFactor   // abajo
            )
            if (cRect.contains(event.x, event.y)) {
                // The flag is set and the view disposed before the activity switches, so later
                // pause or resume calls from the host cannot restart this level.
                isAdvancingLevel = true
                dispose()
                (context as MainActivity).onContinueToNextLevel()
                return true
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // retryButtonRect and exitButtonRect are filled by drawButtons during the
                // game-over frame, so taps land on where they were last drawn.
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    } else if (exitButtonRect.contains(event.x, event.y)) {
                        // Detener la música de victoria si está reproduciéndose
                        victoryMediaPlayer?.stop()
                        // Volver al menú principal
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // A new gesture only records its start point, so the ship does not jump to the
                // finger.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            // Moves the ship by the finger's change since the last event and stores the new point
            // for the next delta.
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver) {
                    val deltaX = event.x - lastTouchX
                    val deltaY = event.y - lastTouchY
                    // The ship may go up to 85 px past each edge, a value that does not scale.
                    // With width 1920 and ship width 200, x is kept within -85 to 1805.
                    player.x = (player.x + deltaX).coerceIn(-85f, width - player.width + 85f)
                    player.y = (player.y + deltaY).coerceIn(-85f, height - player.height + 85f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        return true
    }

    /**
     * Spawns a shot at the ship's nose, centred vertically. hasImage records whether missile mode
     * was on at firing time.
     */
    private fun fireBullet() {
        val bW = if (isUsingMissile) GameBalance.missileWidth(scaleFactor) else GameBalance.playerBulletWidth(scaleFactor)
        val bH = if (isUsingMissile) GameBalance.missileHeight(scaleFactor) else GameBalance.playerBulletHeight(scaleFactor)
        bullets.add(
            Bullet7(
                x = player.x + player.width,
                y = player.y + player.height / 2f - bH / 2f,
                width = bW,
                height = bH,
                speed = bulletSpeed,
                hasImage = isUsingMissile
            )
        )
        // Plays at full volume on both channels, without looping, at normal rate.
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Drops a prize at a random x from 0 to width minus its size, at the top edge, falling 3 px
     * per tick before scaling.
     */
    private fun dropPrize() {
        val size = GameBalance.pickupSize(scaleFactor)
        prizes.add(
            Prize(
                x = (Math.random() * (width - size)).toFloat(),
                y = 0f,
                width = size,
                height = size,
                speed = 3.0f * scaleFactor
            )
        )
    }

    /**
     * Shots move right by twice their speed and are removed once their left edge passes the right
     * border.
     */
    private fun updateBullets() {
        bullets.iterator().let { iter ->
            while (iter.hasNext()) {
                val b = iter.next()
                b.x += b.speed * 2f // Más velocidad para disparos del jugador
                if (b.x > width) iter.remove()
            }
        }
    }

    /**
     * Moves each shot by its direction times its speed. dy of -1 moves it up by speed px per tick.
     * It is removed once it is fully off the left or top, or its corner is past the right or
     * bottom.
     */
    private fun updateEnemyBullets() {
        val itBul = enemyBullets.iterator()
        while (itBul.hasNext()) {
            val bullet = itBul.next()
            bullet.x += bullet.dx * bullet.speed
            bullet.y += bullet.dy * bullet.speed
            if (bullet.x < -bullet.width || bullet.y < -bullet.height ||
                bullet.x > width || bullet.y > height) {
                itBul.remove()
            }
        }
    }

    /**
     * Boss shots are removed as soon as their top-left corner leaves the screen, even while the
     * rest is still visible.
     */
    private fun updateMotherBullets() {
        val it = motherBullets.iterator()
        while (it.hasNext()) {
            val bullet = it.next()
            bullet.x += bullet.dx * bullet.speed
            bullet.y += bullet.dy * bullet.speed
            if (bullet.x < 0f || bullet.x > width || bullet.y < 0f || bullet.y > height) {
                it.remove()
            }
        }
    }

    /**
     * Prizes fall by their own speed and are removed once their top passes the bottom edge.
     */
    private fun updatePrizes() {
        val iterator = prizes.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next()
            p.y += p.speed
            if (p.y > height) {
                iterator.remove()
            }
        }
    }

    /**
     * Recovery pickups drift left at the speed of the enemy that dropped them and are removed once
     * fully off the left edge.
     */
    private fun updateRecoverImages() {
        val iterator = recoveries.iterator()
        while (iterator.hasNext()) {
            val r = iterator.next()
            r.x -= r.speed
            if (r.x + r.width < 0f) {
                iterator.remove()
            }
        }
    }

    /**
     * Missile pickups move the same way as recoveries, keeping the dropping enemy's speed.
     */
    private fun updateBalasImages() {
        val iterator = balas.iterator()
        while (iterator.hasNext()) {
            val b = iterator.next()
            b.x -= b.speed
            if (b.x + b.width < 0f) {
                iterator.remove()
            }
        }
    }

    /**
     * Shield pickups move the same way as recoveries.
     */
    private fun updateShields() {
        val iterator = shields.iterator()
        while (iterator.hasNext()) {
            val shield = iterator.next()
            shield.x -= shield.speed
            if (shield.x + shield.width < 0f) {
                iterator.remove()
            }
        }
    }

    /**
     * Spawns at most one enemy per tick, and only below the cap, with no boss, and once 1350 ms
     * have passed. Then it moves every enemy by its type, fires when due, and removes enemies that
     * have passed the left edge.
     */
    private fun updateEnemies() {
        val now = System.currentTimeMillis()
        if (enemies.size < maxEnemiesOnScreen && mother == null && now - lastEnemySpawnTime > enemySpawnInterval) {
            // Each of the five types has a 20% chance. Example: r = 0.45 falls in the third band
            // and gives SPIRAL_ENEMY9.
            val r = Math.random()
            val t = when {
                r < 0.2 -> EnemyType9.NEW_ENEMY9
                r < 0.4 -> EnemyType9.ZIGZAG_ENEMY9
                r < 0.6 -> EnemyType9.SPIRAL_ENEMY9
                r < 0.8 -> EnemyType9.SPECIAL_ENEMY9
                else -> EnemyType9.NORMAL9
            }
            // Spiral and special enemies use the larger size from GameBalance.
            val sz = if (t == EnemyType9.SPECIAL_ENEMY9 || t == EnemyType9.SPIRAL_ENEMY9)
                GameBalance.specialEnemySize(scaleFactor) else GameBalance.enemySize(scaleFactor)
            // Enters 50 px (scaled) beyond the right edge at a random height. lastFireTime = now
            // delays the first shot by a full interval.
            enemies.add(
                Enemy9(
                    x = width + 50f * scaleFactor,
                    y = (Math.random() * (height - sz)).toFloat(),
                    width = sz, height = sz,
                    speed = 8.1f * scaleFactor,
                    lastFireTime = now,
                    type = t
                )
            )
            lastEnemySpawnTime = now
        }
        globalTime += 0.05f
        val itEn = enemies.iterator()
        while (itEn.hasNext()) {
            val e = itEn.next()
            // The y changes are not clamped, so enemies can wander off the top or bottom. They are
            // removed only once they pass the left edge.
            when (e.type) {
                EnemyType9.NORMAL9 -> {
                    e.x -= e.speed
                    // Vertical step follows sin of x, between -20 and +20 px per tick, so the path
                    // waves as the enemy moves left.
                    e.y += (20.0 * kotlin.math.sin(e.x * 0.05)).toFloat()
                }
                // Vertical step depends on the current y, so where the enemy starts sets how it
                // weaves.
                EnemyType9.ZIGZAG_ENEMY9 -> {
                    e.x -= e.speed
                    e.y += (20.0 * kotlin.math.cos(e.y * 0.05)).toFloat()
                }
                // Homes on the player's top-left corner at half its speed along the unit vector.
                // The zero-distance check avoids dividing by zero when the two corners meet.
                EnemyType9.SPIRAL_ENEMY9 -> {
                    val dx = player.x - e.x
                    val dy = player.y - e.y
                    val dist = kotlin.math.sqrt(dx * dx + dy * dy)
                    if (dist != 0f) {
                        e.x += (player.x - e.x) / dist * e.speed / 2f
                        e.y += (player.y - e.y) / dist * e.speed / 2f
                    }
                    e.angle += 0.1f
                }
                // Random vertical jitter of up to 5 px either way each tick.
                EnemyType9.NEW_ENEMY9 -> {
                    e.x -= e.speed
                    e.y += (10.0 * (Math.random() - 0.5)).toFloat()
                }
                // Moves at 55% speed while its angle drives a sine bob of up to 5 px per tick.
                EnemyType9.SPECIAL_ENEMY9 -> {
                    e.angle += 0.05f
                    e.x -= e.speed * 0.55f
                    e.y += kotlin.math.sin(e.angle) * 5f
                }
            }
            // A shot is due every 690 ms. fireCount decides the pattern: counts 1 and 2 fire one
            // plain shot, and count 3 fires a fan for special enemies and nothing for the other
            // types. The cycle then repeats.
            if (now - e.lastFireTime > enemyFireInterval) {
                e.fireCount++
                // Cada 3 disparos, solo los enemigos especiales disparan en abanico con imagen
                val useImage = (e.fireCount % 3 == 0)
                if (!useImage) {
                    enemyBullets.add(
                        Bullet7(
                            x = e.x,
                            y = e.y + e.height / 3f - GameBalance.enemyBulletHeight(scaleFactor) / 2f,
                            width = GameBalance.enemyBulletWidth(scaleFactor), height = GameBalance.enemyBulletHeight(scaleFactor),
                            speed = 18.5f * scaleFactor,
                            dx = 0f, dy = -1f
                        )
                    )
                } else {
                    if (e.type == EnemyType9.SPECIAL_ENEMY9) {
                        // Three shots share dy -1 with dx of -0.5, 0 and 0.5, so the outer two
                        // slant while all of them climb.
                        for (dx in listOf(-0.5f, 0f, 0.5f)) {
                            enemyBullets.add(
                                Bullet7(
                                    x = e.x,
                                    y = e.y + e.height/2f - GameBalance.enemyBulletHeight(scaleFactor)/2f,
                                    width = GameBalance.enemyBulletWidth(scaleFactor), height = GameBalance.enemyBulletHeight(scaleFactor),
                                    speed = 18.5f*scaleFactor,
                                    dx = dx, dy = -1f,
                                    hasImage = true
                                )
                            )
                        }
                    }
                }
                // Reset even on a fan turn that fired nothing, so non-special enemies skip every
                // third shot entirely.
                e.lastFireTime = now
            }
            // Removal is checked after firing, so an enemy leaving this tick may still add shots.
            if (e.x + e.width < 0f) {
                itEn.remove()
            }
        }
    }

    /**
     * The boss position is recomputed each tick from its orbit centre, radius and angle, so
     * m.speed plays no part in moving it.
     */
    private fun updateMotherShip() {
        mother?.let { m ->
            m.angle += m.rotationSpeed
            // Half the boss size is subtracted so that its centre, not its corner, follows the
            // circle.
            m.x = m.centerX + m.orbitRadius * cos(m.angle).toFloat() - m.width / 2f
            m.y = m.centerY + m.orbitRadius * sin(m.angle).toFloat() - m.height / 2f

            // Fires a full burst every 1650 ms, and the time is stamped after firing.
            if (System.currentTimeMillis() - m.lastFireTime > motherFireInterval) {
                fireMotherBulletsSpiral(m)
                m.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Fires 40 shots from the boss centre, 9 degrees apart. The ring is rotated by a clock offset
     * so successive bursts do not line up.
     */
    private fun fireMotherBulletsSpiral(m: Mother11) {
        val centerX = m.x + m.width / 2f
        val centerY = m.y + m.height / 2f
        val bulletsCount = 40
        val angleStep = 360f / bulletsCount
        val bulletWidth = GameBalance.orbitMissileSize(scaleFactor)
        val bulletHeight = GameBalance.orbitMissileSize(scaleFactor)
        for (i in 0 until bulletsCount) {
            // The offset is (millis % 3600) / 10, from 0 to 359.9 degrees. With remainder 1234,
            // shot 0 leaves at 123.4 degrees and shot 1 at 132.4.
            val angle = Math.toRadians((i * angleStep + System.currentTimeMillis() % 3600/10f).toDouble())
            val dx = cos(angle).toFloat()
            val dy = sin(angle).toFloat()
            motherBullets.add(
                BulletMother7(
                    x = centerX, y = centerY,
                    width = bulletWidth, height = bulletHeight,
                    speed = 10.5f * scaleFactor,
                    dx = dx, dy = dy,
                    hasImage = true
                )
            )
        }
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)  // Sonido de disparo del jefe
    }

    private fun spawnMother() {
        // GameBalance gives the boss size from the screen size. It starts near the right edge and
        // moves onto its orbit on the next tick.
        val r = GameBalance.bossSize(width, height, scaleFactor)
        // At 20 per hit, 4200 health would need 210 bullets, so the 200-hit limit ends the fight
        // first. In missile mode 70 hits at 60 empty its health.
        mother = Mother11(
            x = width - r - 40f * scaleFactor,
            y = height / 2f - r / 2f,
            width = r, height = r,
            speed = 5.94f * scaleFactor,
            health = 4200,
            maxHealth = 4200
        )
        // Orbit setup comes before the ring, and the ring is built around the boss's spawn
        // position.
        initializeMotherMovement()
        initializeMotherCrownMissiles()
    }
    /**
     * Collecting a prize clears every enemy, missile and enemy or boss shot with an explosion
     * each. Killed enemies still drop their pickups and count as kills, but the boss-spawn check
     * is not run here. The boss loses a fifth of its maximum health.
     */
    private fun activateSuperPower() {
        // A copy is taken before enemies is cleared so the loop below still has them.
        val enemiesToExplode = enemies.toList()
        enemies.clear()
        for (cm in enemyCrownMissiles) {
            createExplosion(cm.x, cm.y)
        }
        enemyCrownMissiles.clear()
        for (cm in motherCrownMissiles) {
            createExplosion(cm.x, cm.y)
        }
        motherCrownMissiles.clear()
        // Same drops as bullet kills. Recovery pickups are added only while fewer than three are
        // on screen.
        for (en in enemiesToExplode) {
            createExplosion(en.x, en.y)
            enemyDestroyedCount++
            if (en.type == EnemyType9.NEW_ENEMY9) {
                newEnemiesDestroyed++
                if (recoveries.size < 3) {
                    recoveries.add(
                        Recuperacion(
                            x = en.x, y = en.y,
                            width = GameBalance.pickupSize(scaleFactor), height = GameBalance.pickupSize(scaleFactor),
                            speed = en.speed
                        )
                    )
                }
            } else if (en.type == EnemyType9.SPECIAL_ENEMY9) {
                balas.add(
                    BalaGrande(
                        x = en.x, y = en.y,
                        width = GameBalance.pickupSize(scaleFactor), height = GameBalance.pickupSize(scaleFactor),
                        speed = en.speed
                    )
                )
            } else if (en.type == EnemyType9.SPIRAL_ENEMY9) {
                shields.add(
                    ShieldItem(
                        x = en.x, y = en.y,
                        width = GameBalance.pickupSize(scaleFactor), height = GameBalance.pickupSize(scaleFactor),
                        speed = en.speed
                    )
                )
            }
        }
        for (b in enemyBullets) {
            createExplosion(b.x, b.y)
        }
        enemyBullets.clear()
        for (b in motherBullets) {
            createExplosion(b.x, b.y)
        }
        motherBullets.clear()
        mother?.let {
            // A fifth of maxHealth, 840 of 4200, so five prizes alone would take the boss from
            // full health to 0.
            val damage = (it.maxHealth * 0.2f).toInt()
            it.health -= damage
            if (it.health <= 0) {
                destroyMother()
            }
        }
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)  // Sonido de superpoder
    }

    /**
     * Explosions live for 800 ms from their startTime and are then dropped, and this method alone
     * removes them.
     */
    private fun updateExplosions() {
        val now = System.currentTimeMillis()
        val it = explosions.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // Uses the literal 800, not the explosion's duration field.
            if (now - e.startTime > 800) {
                it.remove()
            }
        }
    }

    /**
     * Each player shot can hit at most one target per tick, tested in this order: boss ring, enemy
     * rings, enemies, boss. Then enemy and boss shots, boss contact and the four pickup kinds are
     * tested against the player.
     */
    private fun checkCollisions() {
        // After victory or game over nothing here runs, so the game tick only moves objects from
        // then on.
        if (victory || gameOver || isDisposed) return
        // One timestamp per pass, used for the boss contact cooldown and the shield start.
        val ct = System.currentTimeMillis()

        // Disparos del jugador contra misiles de corona, enemigos y jefe
        val bIt = bullets.iterator()
        // col marks that the shot has already been removed. Later stages skip it, so the iterator
        // never removes it twice.
        while (bIt.hasNext()) {
            val b = bIt.next()
            var col = false

            // A shot and a boss ring missile destroy each other with an explosion.
            val mIt = motherCrownMissiles.iterator()
            while (mIt.hasNext()) {
                val ms = mIt.next()
                if (RectF.intersects(
                        RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                        RectF(ms.x, ms.y, ms.x + ms.width, ms.y + ms.height)
                    )
                ) {
                    bIt.remove()
                    createExplosion(ms.x, ms.y)
                    mIt.remove()
                    col = true
                    // break is needed because the shot is already gone and matching more missiles
                    // would remove it again.
                    break
                }
            }

            // Only reached if no boss ring missile took the shot.
            if (!col) {
                val emIt = enemyCrownMissiles.iterator()
                while (emIt.hasNext()) {
                    val ms = emIt.next()
                    if (RectF.intersects(
                            RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                            RectF(ms.x, ms.y, ms.x + ms.width, ms.y + ms.height)
                        )
                    ) {
                        bIt.remove()
                        createExplosion(ms.x, ms.y)
                        emIt.remove()
                        col = true
                        break
                    }
                }
            }

            // Enemies are tested only after both rings have missed.
            if (!col) {
                val eIt = enemies.iterator()
                while (eIt.hasNext()) {
                    val e = eIt.next()
                    if (RectF.intersects(
                            RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                            RectF(e.x, e.y, e.x + e.width, e.y + e.height)
                        )
                    ) {
                        bIt.remove()
                        // Damage uses the current missile mode, not the mode stored in the shot.
                        e.health -= if (isUsingMissile) 90 else 30
                        // A lethal hit drops the pickup tied to the type: recovery for NEW,
                        // missile for SPECIAL, shield for SPIRAL.
                        if (e.health <= 0) {
                            if (e.type == EnemyType9.NEW_ENEMY9) {
                                newEnemiesDestroyed++
                                if (recoveries.size < 3) {
                                    recoveries.add(
                                        Recuperacion(
                                            x = e.x, y = e.y,
                                            width = GameBalance.pickupSize(scaleFactor), height = GameBalance.pickupSize(scaleFactor),
                                            speed = e.speed
                                        )
                                    )
                                }
                            }
                            if (e.type == EnemyType9.SPECIAL_ENEMY9) {
                                balas.add(
                                    BalaGrande(
                                        x = e.x, y = e.y,
                                        width = GameBalance.pickupSize(scaleFactor), height = GameBalance.pickupSize(scaleFactor),
                                        speed = e.speed
                                    )
                                )
                            }
                            if (e.type == EnemyType9.SPIRAL_ENEMY9) {
                                shields.add(
                                    ShieldItem(
                                        x = e.x, y = e.y,
                                        width = GameBalance.pickupSize(scaleFactor), height = GameBalance.pickupSize(scaleFactor),
                                        speed = e.speed
                                    )
                                )
                            }
                            eIt.remove()
                            // Removes the dead enemy's ring missiles by identity of parentEnemy,
                            // so no missile is left with a removed parent.
                            enemyCrownMissiles.removeAll { it.parentEnemy == e }
                            createExplosion(e.x, e.y)
                            // Only this path checks the kill total, so the boss appears on the
                            // first bullet kill at 220 or more while no boss exists.
                            enemyDestroyedCount++
                            if (enemyDestroyedCount >= 220 && mother == null) {
                                spawnMother()
                            }
                        } else {
                            // A hit that does not kill shows a half-size explosion at the shot.
                            createExplosion(b.x, b.y, 0.5f)
                        }
                        col = true
                        break
                    }
                }
            }

            // Reached only when the shot missed everything else. The explosion is placed at the
            // boss's top-left corner.
            if (!col && mother != null) {
                val m = mother!!
                if (RectF.intersects(
                        RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                        RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                    )
                ) {
                    bIt.remove()
                    createExplosion(m.x, m.y)
                    motherShotCount++
                    m.health -= if (isUsingMissile) 60 else 20
                    // Whichever limit comes first ends the fight.
                    if (motherShotCount >= 200 || m.health <= 0) {
                        destroyMother()
                    }
                }
            }
        }

        // Disparos de enemigos contra el jugador
        val ebIt = enemyBullets.iterator()
        // Enemy shots are removed on contact even while the shield is up. The shield only blocks
        // the damage.
        while (ebIt.hasNext()) {
            val b = ebIt.next()
            if (RectF.intersects(
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                ebIt.remove()
                if (!isShieldActive) {
                    // Fan shots, which carry hasImage, deal 15 and single shots 10.
                    player.health -= if (b.hasImage) 15 else 10
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) {
                        endGame()
                    }
                }
            }
        }

        // Disparos del jefe contra el jugador
        val mbIt = motherBullets.iterator()
        while (mbIt.hasNext()) {
            val b = mbIt.next()
            if (RectF.intersects(
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                mbIt.remove()
                if (!isShieldActive) {
                    // Every boss shot deals 25, so four unshielded hits cost 100 health.
                    player.health -= 25
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) {
                        endGame()
                    }
                }
            }
        }

        // Choque directo con el jefe, con tiempo de espera entre golpes
        mother?.let { m ->
            if (RectF.intersects(
                    RectF(m.x, m.y, m.x + m.width, m.y + m.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                ) && !isShieldActive && ct - lastMotherCollisionTime >= collisionCooldown
            ) {
                // Contact costs 20, and the cooldown above limits this to once per 1000 ms while
                // the shapes keep overlapping.
                player.health -= 20
                createExplosion(player.x, player.y)
                lastMotherCollisionTime = ct
                if (player.health <= 0) {
                    endGame()
                }
            }
        }

        // Collecting a prize triggers the super power at once. Two prizes caught in the same tick
        // trigger it twice.
        val pIt = prizes.iterator()
        while (pIt.hasNext()) {
            val p = pIt.next()
            if (RectF.intersects(
                    RectF(p.x, p.y, p.x + p.width, p.y + p.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                pIt.remove()
                activateSuperPower()
            }
        }

        // A shield pickup restarts the 10 s timer from this pass's timestamp.
        val sIt = shields.iterator()
        while (sIt.hasNext()) {
            val s = sIt.next()
            if (RectF.intersects(
                    RectF(s.x, s.y, s.x + s.width, s.y + s.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                sIt.remove()
                isShieldActive = true
                shieldStartTime = ct
            }
        }

        // Each recovery restores 10 health, capped at maxHealth.
        val rIt = recoveries.iterator()
        while (rIt.hasNext()) {
            val r = rIt.next()
            if (RectF.intersects(
                    RectF(r.x, r.y, r.x + r.width, r.y + r.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                rIt.remove()
                player.health = (player.health + 10).coerceAtMost(player.maxHealth)
            }
        }

        // Missile mode stays on from the first pickup, so more pickups change nothing.
        val baIt = balas.iterator()
        while (baIt.hasNext()) {
            val b = baIt.next()
            if (RectF.intersects(
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                baIt.remove()
                isUsingMissile = true
            }
        }
    }

    /**
     * May run several times in one tick from different hits. The early return keeps the end sounds
     * to one play.
     */
    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        // Sonido de derrota un segundo después de la explosión final
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000)
        // Requests a frame at once so the game-over screen shows even if the tick has stopped.
        invalidate()
    }

    /**
     * Asks the host activity to load this level again.
     */
    private fun restartGame() {
        (context as MainActivity).onContinueToSameLevel()
    }

    /**
     * Adds an explosion of 200 by 170 px times sz, scaled, and plays its sound louder for bigger
     * blasts. sz 0.5 gives volume 0.75, and sz 1 gives 1.0.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        explosions.add(
            Explosion(
                x, y,
                width = 200f * sz * scaleFactor, height = 170f * sz * scaleFactor,
                startTime = System.currentTimeMillis(), duration = 800L
            )
        )
        soundPool?.play(explosionSoundId, 0.5f + sz/2f, 0.5f + sz/2f, 1, 0, 1f)
    }

    /**
     * Does nothing if no boss exists. Otherwise it adds a double-size explosion, clears the boss
     * and sets victory, which stops collision checks from the next pass.
     */
    private fun destroyMother() {
        mother?.let {
            createExplosion(it.x, it.y, 2f)
            mother = null
            victory = true
            invalidate()
        }
    }

    /**
     * Draws a full red bar with green over it in proportion to health. Example: 75 of 100 health
     * at scale 1 gives 225 of the 300 px in green.
     */
    private fun drawPlayerHealthBar(c: Canvas) {
        val p = Paint()
        p.style = Paint.Style.FILL
        val hbW = 300f * scaleFactor
        val hbH = 30f * scaleFactor
        val hbX = 40f * scaleFactor
        val hbY = 40f * scaleFactor
        p.color = Color.RED
        c.drawRect(hbX, hbY, hbX + hbW, hbY + hbH, p)

        val healthWidth = (player.health.toFloat() / player.maxHealth.toFloat()) * hbW
        p.color = Color.GREEN
        c.drawRect(hbX, hbY, hbX + healthWidth, hbY + hbH, p)
    }

    /**
     * Boss bar in the top-right corner, yellow over red. It is drawn only while a boss exists.
     */
    private fun drawMotherHealthBar(c: Canvas) {
        mother?.let { m ->
            val p = Paint()
            p.style = Paint.Style.FILL
            val w = 300f * scaleFactor
            val h = 30f * scaleFactor
            val x = width - w - 40f * scaleFactor
            val y = 40f * scaleFactor
            p.color = Color.RED
            c.drawRect(x, y, x + w, y + h, p)

            val hW = (m.health.toFloat() / m.maxHealth.toFloat()) * w
            p.color = Color.YELLOW
            c.drawRect(x, y, x + hW, y + h, p)
        }
    }

    private fun drawPlayer(c: Canvas) {
        c.drawBitmap(
            playerShip, null,
            RectF(player.x, player.y, player.x + player.width, player.y + player.height), null
        )
    }

    /**
     * The shield image extends 20 px, unscaled, past every side of the ship.
     */
    private fun drawPlayerShield(c: Canvas) {
        val r = RectF(
            player.x - 20f,
            player.y - 20f,
            player.x + player.width + 20f,
            player.y + player.height + 20f
        )
        c.drawBitmap(shieldItemImage, null, r, null)
    }

    /**
     * Uses the missile bitmap only when missile mode is on and the shot was fired in that mode.
     * Other shots are plain white rectangles.
     */
    private fun drawBullets(c: Canvas) {
        for (b in bullets) {
            if (isUsingMissile && b.hasImage) {
                c.drawBitmap(
                    balaGrandeImage, null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height), null
                )
            } else {
                val p = Paint()
                p.color = Color.WHITE
                c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p)
            }
        }
    }

    /**
     * Fan shots use the bullet bitmap and single shots are red rectangles.
     */
    private fun drawEnemyBullets(c: Canvas) {
        for (eb in enemyBullets) {
            if (eb.hasImage) {
                c.drawBitmap(
                    bulletDiagonalImage, null,
                    RectF(eb.x, eb.y, eb.x + eb.width, eb.y + eb.height), null
                )
            } else {
                val p = Paint()
                p.color = Color.RED
                c.drawRect(eb.x, eb.y, eb.x + eb.width, eb.y + eb.height, p)
            }
        }
    }

    private fun drawMotherBullets(c: Canvas) {
        for (mb in motherBullets) {
            if (mb.hasImage) {
                c.drawBitmap(
                    bulletDiagonalImage, null,
                    RectF(mb.x, mb.y, mb.x + mb.width, mb.y + mb.height), null
                )
            } else {
                val p = Paint()
                p.color = Color.YELLOW
                c.drawRect(mb.x, mb.y, mb.x + mb.width, mb.y + mb.height, p)
            }
        }
    }

    /**
     * The when is used as a value, so it must cover every EnemyType9. A new type will not compile
     * until it gets a bitmap here.
     */
    private fun drawEnemies(c: Canvas) {
        for (e in enemies) {
            val b = when (e.type) {
                EnemyType9.NORMAL9 -> enemyShip
                EnemyType9.ZIGZAG_ENEMY9 -> zigzagEnemyShipBitmap
                EnemyType9.SPIRAL_ENEMY9 -> spiralEnemyShipBitmap
                EnemyType9.NEW_ENEMY9 -> newEnemyShip
                EnemyType9.SPECIAL_ENEMY9 -> specialEnemyShipBitmap
            }
            c.drawBitmap(
                b, null,
                RectF(e.x, e.y, e.x + e.width, e.y + e.height), null
            )

            // The health bar shows only for enemies whose maxHealth is above 1. It is drawn 5 to
            // 10 px above the sprite with the green width set by the health ratio.
            if (e.maxHealth > 1) {
                val p = Paint()
                p.color = Color.RED
                c.drawRect(e.x, e.y - 10f, e.x + e.width, e.y - 5f, p)

                val healthWidth = (e.health.toFloat() / e.maxHealth.toFloat()) * e.width
                p.color = Color.GREEN
                c.drawRect(e.x, e.y - 10f, e.x + healthWidth, e.y - 5f, p)
            }
        }
    }

    private fun drawMotherShip(c: Canvas) {
        mother?.let {
            c.drawBitmap(
                motherShip, null,
                RectF(it.x, it.y, it.x + it.width, it.y + it.height), null
            )
        }
    }

    private fun drawPrizes(c: Canvas) {
        for (p in prizes) {
            c.drawBitmap(
                prizeImage, null,
                RectF(p.x, p.y, p.x + p.width, p.y + p.height), null
            )
        }
    }

    /**
     * Each explosion is the same static bitmap for its whole 800 ms life.
     */
    private fun drawExplosions(c: Canvas) {
        for (ex in explosions) {
            c.drawBitmap(
                explosionImage, null,
                RectF(ex.x, ex.y, ex.x + ex.width, ex.y + ex.height), null
            )
        }
    }

    private fun drawRecoverImages(c: Canvas) {
        for (r in recoveries) {
            c.drawBitmap(
                recoveryImage, null,
                RectF(r.x, r.y, r.x + r.width, r.y + r.height), null
            )
        }
    }

    private fun drawBalasImages(c: Canvas) {
        for (b in balas) {
            c.drawBitmap(
                balaGrandeImage, null,
                RectF(b.x, b.y, b.x + b.width, b.y + b.height), null
            )
        }
    }

    private fun drawShields(c: Canvas) {
        for (shield in shields) {
            c.drawBitmap(
                shieldItemImage, null,
                RectF(shield.x, shield.y, shield.x + shield.width, shield.y + shield.height), null
            )
        }
    }

    /**
     * Shows the running kill total at the top centre, the total that spawns the boss at 220.
     */
    private fun drawEnemyDestroyedCounter(c: Canvas) {
        val tp = Paint().apply {
            color = Color.BLUE
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        val np = Paint().apply {
            color = Color.MAGENTA
            textSize = 60f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        c.drawText("ENEMIGOS DESTRUIDOS:", width / 2f, 100f * scaleFactor, tp)
        c.drawText("$enemyDestroyedCount", width / 2f, 160f * scaleFactor, np)
    }

    /**
     * Draws the centred defeat text, then the buttons whose rectangles onTouchEvent tests.
     */
    private fun drawGameOverText(c: Canvas) {
        val p = Paint().apply {
            color = Color.RED
            textSize = 150f * scaleFactor
            textAlign = Paint.Align.CENTER
        }
        c.drawText("PERDISTE", width / 2f, height / 2f, p)
        drawButtons(c)
    }

    /**
     * Sets the shared button rectangles each time it draws, so touch hit tests always match the
     * last game-over frame. width / 2 is integer division, so an odd width of 1081 gives 540.
     */
    private fun drawButtons(c: Canvas) {
        val buttonPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }

        // With scale 1, retry covers 50 to 150 px below the centre and exit covers 200 to 300 px
        // below.
        val buttonWidth = 200f * scaleFactor
        val buttonHeight = 50f * scaleFactor
        retryButtonRect.set(
            width / 2 - buttonWidth, height / 2 + buttonHeight,
            width / 2 + buttonWidth, height / 2 + 3 * buttonHeight
        )
        c.drawRect(retryButtonRect, buttonPaint)
        c.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15f * scaleFactor, textPaint)

        exitButtonRect.set(
            width / 2 - buttonWidth, height / 2 + 4 * buttonHeight,
            width / 2 + buttonWidth, height / 2 + 6 * buttonHeight
        )
        c.drawRect(exitButtonRect, buttonPaint)
        c.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f * scaleFactor, textPaint)
    }

    // Variable para controlar si se muestra el botón de "Continuar"
    private var showContinueButton = false

    /**
     * Draws the victory text, starts the looping song if it is not already playing, and enables
     * the continue button.
     */
    private fun showVictoryMessage(c: Canvas) {
        val tp = Paint().apply {
            color = Color.rgb(58, 245, 209)
            textSize = 88f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        c.drawText("NIVEL 13 COMPLETADO", width / 2f, height / 2f, tp)

        tp.color = Color.WHITE
        tp.textSize = 42f * scaleFactor
        c.drawText("PREPARATE PARA EL NIVEL 14", width / 2f, height / 2f + 95f * scaleFactor, tp)

        // Reproducir la canción de victoria solo si no está reproduciéndose ya
        victoryMediaPlayer?.let {
            // Checking isPlaying keeps each frame from restarting the song. Checking isPaused
            // keeps it silent until resumeGame starts it.
            if (!isPaused && !it.isPlaying) it.start()
        }

        // Tapping continue is possible only from the first victory frame on.
        showContinueButton = true
        // Calling invalidate from inside drawing requests the next frame, so the victory screen
        // keeps redrawing without game ticks.
        invalidate()
    }

    /**
     * Draws the same rectangle that onTouchEvent tests for continue, 200 to 300 px below the
     * centre at scale 1.
     */
    private fun drawContinueButton(c: Canvas) {
        val p = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val tp = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }

        val cRect = RectF(
            width / 2 - 150f * scaleFactor,   // izquierda
            height / 2 + 200f * scaleFactor,  // arriba
            width / 2 + 150f * scaleFactor,   // derecha
            height / 2 + 300f * scaleFactor   // abajo
        )
        c.drawRect(cRect, p)

        // Dibuja el texto "Continuar" centrado en el botón
        c.drawText("Continuar", cRect.centerX(), cRect.centerY() + 15f * scaleFactor, tp)
    }

    private var showDevelopmentNoteFlag = false

    private fun showDevelopmentNote(c: Canvas) {
        // Fondo semi-transparente negro
        val bgPaint = Paint().apply {
            color = Color.BLACK
            alpha = 200
        }
        val msgRect = RectF(
            50f * scaleFactor,
            height / 3f,
            width - 50f * scaleFactor,
            height / 2f + 100f * scaleFactor
        )
        c.drawRoundRect(msgRect, 50f * scaleFactor, 50f * scaleFactor, bgPaint)

        // Texto blanco
        val tp = Paint().apply {
            color = Color.WHITE
            textSize = 45f * scaleFactor
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
        }
        val lines = listOf(
            "\u00c2\u00a1Gracias por jugar!",
            "La aventura apenas comienza.",
            "Nuevos desaf\u00c3\u00ados y emociones te esperan.",
            "\u00c2\u00bfEst\u00c3\u00a1s listo para enfrentarlos?",
            "\u00c2\u00a1Lo mejor est\u00c3\u00a1 por venir!"
        )
        var yPos = height / 3f + 50f * scaleFactor
        for (line in lines) {
            c.drawText(line, width / 2f, yPos, tp)
            yPos += 50f * scaleFactor
        }

        // Botón "¡Continuar!"
        val buttonPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }
        val btnRect = RectF(
            width / 2 - 150f * scaleFactor,
            height / 2 + 120f * scaleFactor,
            width / 2 + 150f * scaleFactor,
            height / 2 + 220f * scaleFactor
        )
        c.drawRect(btnRect, buttonPaint)
        c.drawText("\u00c2\u00a1Continuar!", btnRect.centerX(), btnRect.centerY() + 15f * scaleFactor, textPaint)
    }
    /**
     * Stops all three runnables and pauses every SoundPool stream and the victory song. isPaused
     * also blocks touches until resume.
     */
    override fun pauseGame() {
        isPaused = true
        stopLoops()
        // Pausa los efectos de sonido
        soundPool?.autoPause()
        // Pausa la música de victoria si está sonando
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }
    /**
     * Does nothing once the view is disposed or the level is being left. Otherwise it clears
     * pause, restarts the loops through startLoops and resumes the sounds.
     */
    override fun resumeGame() {
        if (!isDisposed && !isAdvancingLevel) {
            isPaused = false
            startLoops()
            // Reanuda los efectos de sonido
            soundPool?.autoResume()
            // Solo reanuda la música si hubo victoria
            if (victory) {
                // The song is restarted only after a victory, so resuming mid-level stays silent.
                victoryMediaPlayer?.start()
            }
        }
    }
    override fun resetGame() {
        // Implementación mínima
    }
    /**
     * Safe to call more than once. The flags are set first, every handler message is dropped,
     * including the delayed defeat sound, and both audio objects are released and set to null so
     * later ?. calls do nothing.
     */
    override fun dispose() {
        if (isDisposed) return
        isDisposed = true
        isPaused = true

        // Detener y liberar recursos
        stopLoops()
        handler.removeCallbacksAndMessages(null)

        // Detener y liberar la música de victoria
        try {
            // stop and release sit in a try because MediaPlayer throws IllegalStateException when
            // called in a state that does not allow it.
            victoryMediaPlayer?.stop()
            victoryMediaPlayer?.release()
        } catch (_: Exception) {}

        victoryMediaPlayer = null

        try {
            soundPool?.release()
        } catch (_: Exception) {}
        soundPool = null
    }

    /**
     * Detaching the view disposes it for good, and a detached Gameview13 cannot be restarted.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dispose()
    }
    /**
     * Hides the system UI again through the activity each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }
}
