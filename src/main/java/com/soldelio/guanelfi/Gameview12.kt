/*
 * A side-scrolling shooter level drawn on a custom View and driven by three repeating tasks on the
 * main-thread Handler. The 23 ms game tick moves every entity list, resolves collisions and
 * invalidates. A fire timer adds player bullets, and a 25 s timer drops super-power prizes.
 * onSizeChanged builds the background and the player, onDraw paints the lists in a fixed
 * back-to-front order, and onTouchEvent drags the ship by finger deltas and handles the end-screen
 * buttons. Enemies spawn until 200 kills bring a boss that orbits the screen centre firing bullet
 * rings; killing it wins and losing all player health ends the game. Because the timers, touches
 * and drawing all run on the main thread, every mutable list and flag is shared without locking.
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
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Implements PauseableGameView so the host can pause and resume it. Building the view already
 * starts its timers, but nothing plays until onSizeChanged has given it a size and a player.
 */
class Gameview12(context: Context, attrs: AttributeSet? = null) : View(context, attrs), PauseableGameView {

    // --- Bitmaps ---
    private val playerShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.player9)
    /**
     * Every sprite is decoded once at construction and drawn stretched into its entity's RectF, so
     * a bitmap's own pixel size never sets an entity's on-screen size.
     */
    private val enemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_3)
    private val newEnemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.madre6)
    private val specialEnemyShipBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.madre7)
    private val zigzagEnemyShipBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_8)
    private val spiralEnemyShipBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.villain_image)
    private val explosionImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.madre11)
    private val prizeImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.prize)
    private val recoveryImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.vida)
    private val balaGrandeImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.misil_9)
    private val bulletDiagonalImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.mother_bullet)
    private val rotatingMissileImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.misil10)
    private val shieldItemImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.shield_item)

    // --- Player and Enemies ---
    private lateinit var player: Player
    /**
     * Non-null only while the boss fight runs: spawnMother sets it after 200 kills and
     * destroyMother clears it. While it is set, updateEnemies spawns no new enemies.
     */
    private var mother: Mother11? = null

    // --- State Trackers ---
    private var enemyDestroyedCount = 0
    /**
     * Counts NEW_ENEMY9 kills made both by bullets in checkCollisions and by the super power.
     */
    private var newEnemiesDestroyed = 0
    /**
     * Set only through endGame. Afterwards the tick still moves entities, but checkCollisions
     * returns at once and onDraw shows the defeat screen instead of the scene.
     */
    private var gameOver = false
    /**
     * Set by destroyMother. It stops collision checks and makes onDraw lay the victory screens
     * over the still-running scene.
     */
    private var victory = false
    /**
     * While true, the tick, the fire timer and the prize timer skip their work but keep
     * rescheduling themselves, and dragging no longer moves the ship.
     */
    private var isPaused = false
    /**
     * Turned on by touching a BalaGrande pickup and never turned off in this class. It selects the
     * larger missile bullet size, raises damage from 30 to 90 on enemies and from 20 to 60 on the
     * mother, and picks the missile sprite when drawing.
     */
    private var isUsingMissile = false
    /**
     * Blocks all damage to the player, though bullets that touch the ship are still consumed. It
     * lapses in onDraw once shieldDuration has passed since shieldStartTime.
     */
    private var isShieldActive = false
    /**
     * Set when the view leaves its window; the three runnables then stop rescheduling and onDraw
     * paints nothing.
     */
    private var isDisposed = false

    /**
     * Raised by showVictoryMessage while it draws, so the first Continuar tap only counts after at
     * least one victory frame has been painted.
     */
    private var showContinueButton = false
    /**
     * Second victory stage: once the first Continuar is tapped, the thank-you panel with its own
     * button replaces the victory text.
     */
    private var showDevelopmentNoteFlag = false
    private var specialEnemySpawned = false


    // --- Movement ---
    private var lastTouchX = 0f
    /**
     * Holds the last finger position. ACTION_MOVE shifts the ship by the change from this point,
     * so the ship keeps its offset from the finger instead of jumping under it.
     */
    private var lastTouchY = 0f
    /**
     * Advanced by 0.05 on each game tick in updateEnemies.
     */
    private var globalTime = 0f

    // --- Sprites y Entidades ---
    private val bullets = mutableListOf<Bullet7>()
    /**
     * Enemy shots that carry a direction (dx, dy) scaled by speed; player shots live in bullets
     * and boss shots in motherBullets.
     */
    private val enemyBullets = mutableListOf<Bullet7>()
    /**
     * Boss ring bullets, 36 per volley, each moving along its own unit direction.
     */
    private val motherBullets = mutableListOf<BulletMother7>()
    /**
     * Capped at maxEnemiesOnScreen live entries by the spawn check in updateEnemies.
     */
    private val enemies = mutableListOf<Enemy9>()
    /**
     * Entries are only visual; updateExplosions drops each one 800 ms after its startTime.
     */
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()
    private val recoveries = mutableListOf<Recuperacion>()
    private val balas = mutableListOf<BalaGrande>()
    /**
     * The boss's ring of twelve orbit missiles. Each absorbs one player bullet, and the super
     * power clears them all.
     */
    private val motherCrownMissiles = mutableListOf<CrownMissile>()
    /**
     * Orbit missiles tied to a parent enemy through parentEnemy; they follow it each tick and are
     * removed when a bullet kills it.
     */
    private val enemyCrownMissiles = mutableListOf<CrownMissile>()
    /**
     * Shield pickups dropped by SPIRAL_ENEMY9 kills, drifting left until touched or off screen.
     */
    private val shields = mutableListOf<ShieldItem>()


    // --- Background & Scaling ---
    private var backgroundBitmap: Bitmap? = null
    /**
     * Screen density divided by 380 and set in onSizeChanged. It multiplies most sizes, speeds and
     * text sizes; until layout it stays 1.
     */
    private var scaleFactor = 1f


    // --- Trackers ---
    private var lastEnemySpawnTime = 0L
    /**
     * Time of the last damaging contact with the mother's body, used with collisionCooldown to
     * limit that damage to once per second.
     */
    private var lastMotherCollisionTime = 0L
    /**
     * Time of the latest shield pickup; picking up another shield restarts the 10 s window.
     */
    private var shieldStartTime = 0L
    /**
     * Milliseconds that must pass between two damaging contacts with the mother's body.
     */
    private val collisionCooldown = 1000L
    /**
     * How long a shield lasts after pickup, in milliseconds.
     */
    private val shieldDuration = 10_000L
    private val minimumHorizontalSpacing = 200f
    /**
     * Player hits landed on the mother. Reaching 200 destroys her even if health remains.
     */
    private var motherShotCount = 0


    // --- Configuración del Juego ---
    private val enemySpawnInterval = 1_600L
    /**
     * Period of shootingRunnable; each period adds one player bullet.
     */
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    /**
     * Minimum gap in milliseconds between two boss ring volleys. The actual gap is rounded up to
     * the next 23 ms game tick.
     */
    private val motherFireInterval = 1_800L
    /**
     * Period of prizeRunnable, so a super-power prize falls about every 25 s while the game is not
     * paused.
     */
    private val prizeDropInterval = 25_000L
    /**
     * Player bullets advance bulletSpeed * 2 = 30 px per tick, a figure that is not multiplied by
     * scaleFactor.
     */
    private val bulletSpeed = 15f
    /**
     * updateEnemies adds no new enemy while this many are alive.
     */
    private val maxEnemiesOnScreen = 10

    // --- UI ---
    private val retryButtonRect = RectF()
    /**
     * Both button rectangles stay empty until drawButtons fills them on a game-over frame. An
     * empty RectF contains no point, so taps before then miss both buttons.
     */
    private val exitButtonRect = RectF()

    /**
     * Bound to the main Looper, so every posted task runs on the UI thread together with onDraw
     * and onTouchEvent, and the entity lists are never touched from two threads.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The game tick, reposted 23 ms after each run finishes, so it runs at most about 43 times a
     * second. It keeps running after game over, moving entities while collisions stay off.
     */
    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // Nothing moves until layout has made the player.
            if (!isPaused && ::player.isInitialized) {
                // Movement comes first so that checkCollisions tests the positions just drawn this
                // tick, and invalidate comes last so that onDraw paints the settled state.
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
            // Reposting happens even while paused, so resuming needs no restart; only isDisposed
            // or removeCallbacksAndMessages ends the chain.
            handler.postDelayed(this, 23L)
        }
    }

    /**
     * The player's auto-fire. There is no fire button: while play lasts, one bullet is added every
     * bulletFireInterval.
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
     * Its first run comes right after construction and the rest follow every 25 s. Only the pause
     * flag is checked, so prizes keep falling after game over or victory.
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
     * Nullable so that onDetachedFromWindow can release it and turn later play calls into no-ops
     * through the safe calls.
     */
    private var soundPool: SoundPool? = null
    private var playerShootSoundId = 0
    private var motherShootSoundId = 0
    private var explosionSoundId = 0
    private var explosionFinalSoundId = 0
    private var defeatSoundId = 0
    /**
     * Looping victory music. It is started from showVictoryMessage, paused and resumed with the
     * game, and released on detach.
     */
    private var victoryMediaPlayer: MediaPlayer? = null

    /**
     * Each sound ID falls back to 0 if the pool is null. The victory track is created here but
     * only plays from showVictoryMessage.
     */
    init {
        // At most five SoundPool sounds play at once.
        soundPool = SoundPool.Builder().setMaxStreams(5).build()
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(1f, 1f)
            isLooping = true
        }
        // These are posted from init, so the loops start before onSizeChanged has created the
        // player; their ticks wait for it.
        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    /**
     * Adds nothing to the inherited dispose; this view stops its timers and frees its audio in
     * onDetachedFromWindow instead.
     */
    override fun dispose() {
        super.dispose()
    }

    /**
     * Runs on the first layout and on every later size change. Each run rebuilds the background
     * and a fresh Player and clears the end-of-game flags, but it keeps the entity lists and
     * counters.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.mundo11)
        // The background is scaled to exactly w by h, so onDraw can paint it into the full view
        // rectangle without further scaling.
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap!!, w, h, true)

        // For example, a 480 dpi screen gives 480 / 380 ≈ 1.263, so the ship starts about 18.9 px
        // from the left edge and moves about 18.9 px per step.
        scaleFactor = resources.displayMetrics.densityDpi / 380f

        val playerWidth = GameBalance.advancedPlayerWidth(scaleFactor)
        val playerHeight = GameBalance.advancedPlayerHeight(scaleFactor)

        // The ship is placed near the left edge and centred vertically: with h = 1080 and a player
        // height of 120, y = 540 − 60 = 480.
        player = Player(
            x = 15f * scaleFactor,
            y = h / 2f - playerHeight / 2f,
            width = playerWidth,
            height = playerHeight,
            speed = 15f * scaleFactor
        )

        // The flags are reset here because a resize builds a new Player; a level that had ended
        // becomes playable again.
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    /**
     * Sets the circle the boss's centre follows: the screen centre, one third of the shorter side
     * as radius, and a start angle of zero.
     */
    private fun initializeMotherMovement() {
        mother?.let {
            it.centerX = width / 2f
            it.centerY = height / 2f
            // For example, a 2340 × 1080 view gives a radius of 1080 / 3 = 360 px.
            it.orbitRadius = min(width, height) / 3f
            it.angle = 0f
            // The angle grows 0.01 rad per tick in updateMotherShip, so one full orbit takes 2π /
            // 0.01 ≈ 628 ticks, at least about 14.4 s at 23 ms a tick.
            it.rotationSpeed = 0.01f
        }
    }

    /**
     * Does nothing without a mother. Otherwise it replaces the whole ring with twelve missiles
     * evenly spaced around the mother's current bounds, centring each missile's box on its point
     * of the circle.
     */
    private fun initializeMotherCrownMissiles() {
        mother?.let {
            motherCrownMissiles.clear()
            val orbitRadius = 170f * scaleFactor
            val missileWidth = GameBalance.orbitMissileSize(scaleFactor)
            val missileHeight = GameBalance.orbitMissileSize(scaleFactor)
            val centerX = it.x + it.width / 2
            val centerY = it.y + it.height / 2
            for (i in 0 until 12) {
                // Angles step by 2π/12 = 30°. With screen y growing downward, i = 0 lands right of
                // centre and i = 3 (90°) lands directly below it, 170 px away at scale 1.
                val angle = (i * 2 * PI) / 12
                val missile = CrownMissile(
                    x = cos(angle).toFloat() * orbitRadius + centerX - missileWidth / 2,
                    y = sin(angle).toFloat() * orbitRadius + centerY - missileHeight / 2,
                    width = missileWidth,
                    height = missileHeight
                )
                motherCrownMissiles.add(missile)
            }
        }
    }

    /**
     * Adds four missiles at 0°, 90°, 180° and 270° around the enemy, each holding the enemy as
     * parentEnemy so that updateCrownMissiles can move them and a kill can remove them.
     */
    private fun initializeEnemyCrownMissiles(enemy: Enemy9) {
        // The orbit radius equals the enemy's width, so the missiles sit one full width from its
        // centre.
        val orbitRadius = (enemy.width * 1.0f)
        val missileWidth = GameBalance.orbitMissileSize(scaleFactor)
        val missileHeight = GameBalance.orbitMissileSize(scaleFactor)
        val centerX = enemy.x + enemy.width / 2
        val centerY = enemy.y + enemy.height / 2
        for (i in 0 until 4) { // 4 misiles por enemigo
            val angle = (i * 2 * PI) / 4 // Ángulos para 4 misiles
            val missile = CrownMissile(
                x = cos(angle).toFloat() * orbitRadius + centerX - missileWidth / 2,
                y = sin(angle).toFloat() * orbitRadius + centerY - missileHeight / 2,
                width = missileWidth,
                height = missileHeight,
                parentEnemy = enemy // Asigna el enemigo como padre
            )
            enemyCrownMissiles.add(missile)
        }
    }

    /**
     * Drawing order sets stacking, with later calls painted on top. While paused the tick stops
     * invalidating, so the last frame stays on screen.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDisposed) return

        backgroundBitmap?.let {
            // A new destination RectF is built each frame; the scaled background fills it edge to
            // edge.
            canvas.drawBitmap(it, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
        }

        // Health bars come first, so ships and bullets can cover them. The counter is painted
        // last, over the play field.
        if (!gameOver) {
            drawPlayerHealthBar(canvas)
            drawMotherHealthBar(canvas)
            drawPlayer(canvas)
            if (isShieldActive) drawPlayerShield(canvas)
            drawBullets(canvas)
            drawEnemyBullets(canvas)
            drawMotherBullets(canvas)
            drawEnemies(canvas)
            drawMotherShip(canvas) // Dibuja la madre antes que los misiles
            drawPrizes(canvas)
            drawExplosions(canvas)
            drawRecoverImages(canvas)
            drawBalasImages(canvas)
            drawCrownMissiles(canvas) // Dibuja todos los misiles (madre y enemigos)
            drawShields(canvas)
            drawEnemyDestroyedCounter(canvas)
        } else {
            drawGameOverText(canvas)
        }

        // Victory leaves gameOver false, so these overlays are painted over the live scene rather
        // than replacing it.
        if (victory && !showDevelopmentNoteFlag) {
            showVictoryMessage(canvas)
            drawContinueButton(canvas)
        }
        if (showDevelopmentNoteFlag) {
            showDevelopmentNote(canvas)
        }
        // Shield expiry is tested only here, so the shield lasts until the first frame drawn 10 s
        // or more after pickup.
        if (isShieldActive && System.currentTimeMillis() - shieldStartTime >= shieldDuration) {
            isShieldActive = false
        }
    }

    /**
     * The mother's and the enemies' orbit missiles share one sprite. The + creates a combined list
     * on every frame.
     */
    private fun drawCrownMissiles(canvas: Canvas) {
        val missileImagePaint = Paint()
        (motherCrownMissiles + enemyCrownMissiles).forEach { missile ->
            canvas.drawBitmap(
                rotatingMissileImage,
                null,
                RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height),
                missileImagePaint
            )
        }
    }

    /**
     * Only enemy orbit missiles are moved here; their positions are recomputed from the parent
     * each tick instead of being advanced step by step.
     */
    private fun updateCrownMissiles() {
        // Los misiles de los enemigos siguen a su enemigo padre
        enemyCrownMissiles.forEach { missile ->
            missile.parentEnemy?.let { parent ->
                val angle = (enemyCrownMissiles.indexOf(missile) * 2 * PI) / 4 // Recalcular el ángulo
                val centerX = parent.x + parent.width / 2
                val centerY = parent.y + parent.height / 2
                missile.x = parent.width * cos(angle).toFloat() + centerX - missile.width / 2
                missile.y = parent.width * sin(angle).toFloat() + centerY - missile.height / 2
            }
        }
    }


    /**
     * Touches go through in a fixed order: the two victory stages, then the game-over buttons,
     * then ship movement. The method returns true on every path, so the view keeps receiving the
     * whole gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Lógica de botones de victoria
        if (victory && showContinueButton && !showDevelopmentNoteFlag) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // This rectangle must match the one drawContinueButton paints: 300 px by 100 px at
                // scale 1, starting 200 px below the centre line.
                val continueButtonRect = RectF(
                    width / 2 - 150f * scaleFactor, height / 2 + 200f * scaleFactor,
                    width / 2 + 150f * scaleFactor, height / 2 + 300f * scaleFactor
                )
                if (continueButtonRect.contains(event.x, event.y)) {
                    showDevelopmentNoteFlag = true
                    showContinueButton = false
                    invalidate()
                    return true
                }
            }
        } else if (victory && showDevelopmentNoteFlag) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // This rectangle must match the button in showDevelopmentNote, which sits 120 to
                // 220 px below the centre line at scale 1.
                val continueButtonRect = RectF(
                    width / 2 - 150f * scaleFactor, height / 2 + 120f * scaleFactor,
                    width / 2 + 150f * scaleFactor, height / 2 + 220f * scaleFactor
                )
                // A tap inside hands over to MainActivity.onContinueToNextLevel. The hard cast
                // throws ClassCastException if the view's context is not a MainActivity.
                if (continueButtonRect.contains(event.x, event.y)) {
                    (context as MainActivity).onContinueToNextLevel()
                    return true
                }
            }
        }

        // Victory taps outside the buttons fall through to here, but movement needs gameOver false
        // and a drag still moves the ship.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (gameOver) {
                    // A retry tap asks MainActivity to reload the same level rather than resetting
                    // state in place.
                    if (retryButtonRect.contains(event.x, event.y)) {
                        restartGame()
                        return true
                    }
                    // An exit tap stops the victory track before showing the menu. The safe cast
                    // skips navigation if the context is not a MainActivity.
                    if (exitButtonRect.contains(event.x, event.y)) {
                        victoryMediaPlayer?.stop()
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // Every press, including one that missed the buttons, resets the reference point,
                // so the next move measures from where the finger landed.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver && !isPaused) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY

                    // The ship may go 85 px past each edge (not scaled). For example, with width
                    // 2000 and a ship 150 wide, x is clamped to [−85, 1935].
                    player.x = (player.x + dx).coerceIn(-85f, width - player.width + 85f)
                    player.y = (player.y + dy).coerceIn(-85f, height - player.height + 85f)

                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        return true
    }

    /**
     * Spawns one shot at the ship's right edge. Its size and hasImage follow isUsingMissile at the
     * moment of firing.
     */
    private fun fireBullet() {
        val bulletWidth = if (isUsingMissile) GameBalance.missileWidth(scaleFactor) else GameBalance.playerBulletWidth(scaleFactor)
        val bulletHeight = if (isUsingMissile) GameBalance.missileHeight(scaleFactor) else GameBalance.playerBulletHeight(scaleFactor)

        val bulletX = player.x + player.width
        // This vertical offset centres the bullet on the ship: y + height/2 − bulletHeight/2.
        val bulletY = player.y + player.height / 2 - bulletHeight / 2
        bullets.add(
            Bullet7(
                x = bulletX, y = bulletY,
                width = bulletWidth, height = bulletHeight, speed = bulletSpeed,
                hasImage = isUsingMissile
            )
        )
        // Plays the shot sound at full volume with priority 1, no loop and normal rate.
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Adds a prize at the top edge at a random x. It falls 3 * scaleFactor px per tick and
     * triggers activateSuperPower when it touches the ship.
     */
    private fun dropPrize() {
        val prizeSize = GameBalance.pickupSize(scaleFactor)
        val prizeWidth = prizeSize
        val prizeHeight = prizeSize
        // Math.random() is in [0, 1), so the left edge lies in [0, width − prizeWidth) and the
        // prize starts inside the view horizontally once the view has a width.
        val dropX = (Math.random() * (width - prizeWidth)).toFloat()
        prizes.add(Prize(dropX, 0f, prizeWidth, prizeHeight, 3f * scaleFactor))
    }

    /**
     * Player bullets fly right and are dropped once their left edge passes the right border.
     */
    private fun updateBullets() {
        val iterator = bullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x += bullet.speed * 2f
            if (bullet.x > width) iterator.remove()
        }
    }

    /**
     * Each step adds the direction times speed. A bullet is dropped once it is fully past the left
     * or top edge, or its top-left corner passes the right or bottom edge.
     */
    private fun updateEnemyBullets() {
        val iterator = enemyBullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x += (bullet.dx) * bullet.speed
            bullet.y += (bullet.dy) * bullet.speed

            if (bullet.x < -bullet.width || bullet.y < -bullet.height || bullet.x > width || bullet.y > height) {
                iterator.remove()
            }
        }
    }

    /**
     * Ring bullets fly outward along unit vectors, so each moves exactly speed px per tick.
     */
    private fun updateMotherBullets() {
        val iterator = motherBullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x += bullet.dx * bullet.speed
            bullet.y += bullet.dy * bullet.speed
            // Removal tests only the top-left corner, so a bullet leaves the list as soon as that
            // corner crosses any edge.
            if (bullet.x < 0 || bullet.x > width || bullet.y < 0 || bullet.y > height) {
                iterator.remove()
            }
        }
    }

    /**
     * Prizes fall straight down and are dropped once their top passes the bottom edge.
     */
    private fun updatePrizes() {
        val iterator = prizes.iterator()
        while (iterator.hasNext()) {
            val prize = iterator.next()
            prize.y += prize.speed
            if (prize.y > height) iterator.remove()
        }
    }

    /**
     * Recovery, BalaGrande and shield pickups all drift left at the speed of the enemy that
     * dropped them, and are removed once fully past the left edge.
     */
    private fun updateRecoverImages() {
        val iterator = recoveries.iterator()
        while (iterator.hasNext()) {
            val recuperacion = iterator.next()
            recuperacion.x -= recuperacion.speed
            if (recuperacion.x + recuperacion.width < 0) iterator.remove()
        }
    }

    private fun updateBalasImages() {
        val iterator = balas.iterator()
        while (iterator.hasNext()) {
            val bala = iterator.next()
            bala.x -= bala.speed
            if (bala.x + bala.width < 0) iterator.remove()
        }
    }

    private fun updateShields() {
        val iterator = shields.iterator()
        while (iterator.hasNext()) {
            val shield = iterator.next()
            shield.x -= shield.speed
            if (shield.x + shield.width < 0) iterator.remove()
        }
    }

    /**
     * Spawns at most one enemy per call, then moves each enemy by its type's pattern, fires by
     * cadence and drops those that have left on the left.
     */
    private fun updateEnemies() {
        val currentTime = System.currentTimeMillis()
        // All three checks must pass: fewer than 10 enemies, no boss and more than 1600 ms since
        // the last spawn. Enemy spawning therefore stops for the whole boss fight.
        if (enemies.size < maxEnemiesOnScreen && mother == null && currentTime - lastEnemySpawnTime > enemySpawnInterval) { // Solo generar enemigos si no hay madre
            val chance = Math.random()
            // Each type gets 20%. For example, a roll of 0.55 falls in the 0.4 to 0.6 band and
            // gives SPIRAL_ENEMY9, while 0.85 falls through to NORMAL9.
            val enemyType = when {
                chance < 0.2 -> EnemyType9.NEW_ENEMY9
                chance < 0.4 -> EnemyType9.ZIGZAG_ENEMY9
                chance < 0.6 -> EnemyType9.SPIRAL_ENEMY9
                chance < 0.8 -> EnemyType9.SPECIAL_ENEMY9
                else -> EnemyType9.NORMAL9
            }
            // SPECIAL and SPIRAL enemies use the larger special size; the other three types share
            // the normal size.
            val enemySize = if (enemyType == EnemyType9.SPECIAL_ENEMY9 || enemyType == EnemyType9.SPIRAL_ENEMY9) {
                GameBalance.specialEnemySize(scaleFactor)
            } else {
                GameBalance.enemySize(scaleFactor)
            }
            // A new enemy starts 50 * scaleFactor px right of the view with a random y that keeps
            // it fully inside vertically. lastFireTime starts at spawn time, so its first shot
            // waits a full enemyFireInterval.
            enemies.add(
                Enemy9(
                    x = width + 50f * scaleFactor,
                    y = (Math.random() * (height - enemySize)).toFloat(),
                    width = enemySize,
                    height = enemySize,
                    speed = GameBalance.FAST_ENEMY_SPEED * scaleFactor,
                    lastFireTime = currentTime,
                    type = enemyType
                )
            )
            lastEnemySpawnTime = currentTime
        }

        // Advanced once per tick, whatever the number of enemies.
        globalTime += 0.05f

        val iterator = enemies.iterator()
        while (iterator.hasNext()) {
            val enemy = iterator.next()

            // Every type except SPIRAL_ENEMY9 moves left. SPIRAL_ENEMY9 chases the player instead
            // and may never leave the screen on its own.
            when (enemy.type) {
                EnemyType9.NORMAL9 -> {
                    // Sinuoso
                    enemy.x -= enemy.speed
                    // The vertical step is tied to x: it swings between −20 and +20 px, completing
                    // one cycle every 2π / 0.05 ≈ 126 px of leftward travel.
                    enemy.y += (sin(enemy.x * 0.05) * 20).toFloat() // Movimiento sinusoidal
                }

                EnemyType9.ZIGZAG_ENEMY9 -> {
                    // Zigzag
                    enemy.x -= enemy.speed
                    // Unlike NORMAL9, the vertical step here depends on the current y, so it
                    // changes as the ship moves up or down, by at most 20 px per tick.
                    enemy.y += (cos(enemy.y * 0.05) * 20).toFloat() // Movimiento en cruces
                }

                EnemyType9.SPIRAL_ENEMY9 -> {
                    // Persigue al jugador
                    val dx = player.x - enemy.x
                    val dy = player.y - enemy.y
                    val dist = sqrt(dx * dx + dy * dy)
                    // The zero check prevents a division by zero when the enemy's corner sits
                    // exactly on the player's. The unit vector times half the speed gives a steady
                    // approach.
                    if (dist != 0f) {
                        enemy.x += (dx / dist) * enemy.speed / 2
                        enemy.y += (dy / dist) * enemy.speed / 2
                    }
                    enemy.angle += 0.1f // Cambiar el ángulo para "girar"
                }

                EnemyType9.NEW_ENEMY9 -> {
                    // Errático
                    enemy.x -= enemy.speed
                    // The vertical jitter is random in [−5, 5) px per tick.
                    enemy.y += ((Math.random() - 0.5) * 10).toFloat() // Movimiento errático vertical
                }

                EnemyType9.SPECIAL_ENEMY9 -> {
                    // Rotación
                    enemy.angle += 0.05f
                    enemy.x -= enemy.speed * 0.55f // Movimiento horizontal constante
                    // The vertical sway has an amplitude of 5 px per tick, and the angle step of
                    // 0.05 gives a period of about 126 ticks; meanwhile x moves at 55% of base
                    // speed.
                    enemy.y += sin(enemy.angle.toDouble()).toFloat() * 5f // Movimiento vertical ligero con seno
                }
            }

            // fireCount goes up on each elapsed interval. Counts 1 and 2 fire a straight shot and
            // count 3 fires a spread for SPECIAL_ENEMY9 and nothing for other types, so ordinary
            // enemies shoot two of every three intervals.
            if (currentTime - enemy.lastFireTime > enemyFireInterval) {
                enemy.fireCount++
                if (enemy.fireCount % 3 != 0) {
                    enemyBullets.add(
                        Bullet7(
                            x = enemy.x,
                            y = enemy.y + enemy.height / 3 - GameBalance.enemyBulletHeight(scaleFactor) / 2, // Centrarlo un poco más
                            width = GameBalance.enemyBulletWidth(scaleFactor),
                            height = GameBalance.enemyBulletHeight(scaleFactor),
                            speed = 18f * scaleFactor,
                            dy = 0f,
                            dx = -1f
                        )
                    )
                } else {
                    if (enemy.type == EnemyType9.SPECIAL_ENEMY9) {
                        // The three directions (−1, −0.5), (−1, 0) and (−1, 0.5) are not
                        // normalised, so the outer shots keep the full leftward speed and add half
                        // of it vertically. They carry hasImage and cost 15 health on a hit.
                        listOf(-0.5f, 0f, 0.5f).forEach { dirOffset ->
                            enemyBullets.add(
                                Bullet7(
                                    x = enemy.x,
                                    y = enemy.y + enemy.height / 2 - GameBalance.enemyBulletHeight(scaleFactor) / 2,
                                    width = GameBalance.enemyBulletWidth(scaleFactor),
                                    height = GameBalance.enemyBulletHeight(scaleFactor),
                                    speed = 18f * scaleFactor,
                                    hasImage = true,
                                    dy = dirOffset,
                                    dx = -1f
                                )
                            )
                        }
                    }
                }
                enemy.lastFireTime = currentTime
            }
            // Removal waits until the enemy's right edge is past the left border; no health or
            // collision check happens here.
            if (enemy.x + enemy.width < 0) iterator.remove()
        }
    }

    /**
     * Moves the boss one step along its circle and fires a ring once more than 1800 ms have passed
     * since its last volley.
     */
    private fun updateMotherShip() {
        mother?.let {
            it.angle += it.rotationSpeed
            // The bounding box is offset by half its size, so the ship's centre, not its corner,
            // traces the circle.
            it.x = (it.centerX + it.orbitRadius * cos(it.angle) - it.width / 2)
            it.y = (it.centerY + it.orbitRadius * sin(it.angle) - it.height / 2)

            if (System.currentTimeMillis() - it.lastFireTime > motherFireInterval) {
                fireMotherBulletsSpiral(it) // Disparo con patrón de espiral
                it.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Fires 36 bullets from the boss's centre, 10° apart, which closes a full 360° ring.
     */
    private fun fireMotherBulletsSpiral(mother: Mother11) {
        val centerX = mother.x + mother.width / 2
        val centerY = mother.y + mother.height / 2
        val numBullets = 36 // Número de balas en el círculo completo del patrón de espiral
        val spreadAngle = 10f // Ángulo de separación entre las balas en grados
        // The angle is (time mod 3600) / 10, which lies in [0°, 360°). For example, 1234 gives
        // 123.4°. Because the ring repeats every 10°, only the 3.4° remainder changes its look
        // between volleys.
        val baseAngle = System.currentTimeMillis() % 3600 / 10f // Ángulo inicial rotativo para el "giro" de la espiral

        val bulletSize = GameBalance.orbitMissileSize(scaleFactor) // Tamaño de las balas de la madre
        val bulletSpeed = 10f * scaleFactor

        for (i in 0 until numBullets) {
            // Bullet i is at baseAngle + 10·i degrees, converted to radians; the cos and sin of
            // that angle give its unit direction.
            val angleRad = Math.toRadians((baseAngle + i * spreadAngle).toDouble()) // Convertir a radianes
            val dx = cos(angleRad).toFloat()
            val dy = sin(angleRad).toFloat()

            motherBullets.add(
                BulletMother7(
                    x = centerX,
                    y = centerY,
                    speed = bulletSpeed,
                    dx = dx,
                    dy = dy,
                    hasImage = true,
                    width = bulletSize,
                    height = bulletSize
                )
            )
        }
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Places the boss near the right edge and centred vertically. The next tick moves it onto the
     * orbit set by initializeMotherMovement.
     */
    private fun spawnMother() {
        val motherSize = GameBalance.bossSize(width, height, scaleFactor)
        mother = Mother11(
            x = width - motherSize - 40f * scaleFactor,
            y = height / 2f - motherSize / 2,
            width = motherSize,
            height = motherSize,
            speed = GameBalance.BOSS_SPEED * scaleFactor
        )
        initializeMotherMovement()
        // The missile ring is built around the x and y set by the constructor just above.
        initializeMotherCrownMissiles() // Inicializa los misiles de la madre
    }

    /**
     * Fired by touching a prize. It destroys every enemy (with their normal drops), every orbit
     * missile and every hostile bullet, then takes 20% of the boss's maximum health.
     */
    private fun activateSuperPower() {
        // Matar a todos los enemigos
        val currentEnemies = enemies.toList()
        enemies.clear()

        // Eliminar todos los misiles de los enemigos
        enemyCrownMissiles.forEach { missile ->
            createExplosion(missile.x, missile.y)
        }
        enemyCrownMissiles.clear()

        // Y eliminar todos los misiles orbitales de la madre
        motherCrownMissiles.forEach { missile ->
            createExplosion(missile.x, missile.y)
        }
        motherCrownMissiles.clear()


        // Explotar los enemigos y soltar sus objetos
        currentEnemies.forEach { enemy ->
            createExplosion(enemy.x, enemy.y)
            // These kills add to enemyDestroyedCount without the 200-kill boss check, so that
            // check next runs on a bullet kill in checkCollisions.
            enemyDestroyedCount++

            if (enemy.type == EnemyType9.NEW_ENEMY9) {
                newEnemiesDestroyed++
                if (recoveries.size < 3) {
                    // No more than three recovery pickups can be on screen at once; further
                    // NEW_ENEMY9 kills drop nothing while three remain.
                    recoveries.add(
                        Recuperacion(
                            x = enemy.x, y = enemy.y,
                            width = GameBalance.pickupSize(scaleFactor),
                            height = GameBalance.pickupSize(scaleFactor),
                            speed = enemy.speed
                        )
                    )
                }
            } else if (enemy.type == EnemyType9.SPECIAL_ENEMY9) {
                balas.add(
                    BalaGrande(
                        x = enemy.x, y = enemy.y,
                        width = GameBalance.pickupSize(scaleFactor),
                        height = GameBalance.pickupSize(scaleFactor),
                        speed = enemy.speed
                    )
                )
            } else if (enemy.type == EnemyType9.SPIRAL_ENEMY9) {
                shields.add(
                    ShieldItem(
                        x = enemy.x, y = enemy.y,
                        width = GameBalance.pickupSize(scaleFactor),
                        height = GameBalance.pickupSize(scaleFactor),
                        speed = enemy.speed
                    )
                )
            }
        }

        // Eliminar todas las balas enemigas
        enemyBullets.forEach {
            createExplosion(it.x, it.y)
        }
        enemyBullets.clear()


        // Eliminar todas las balas de la MADRE
        motherBullets.forEach {
            createExplosion(it.x, it.y)
        }
        motherBullets.clear()

        // Quitar 20% de la vida de la madre
        mother?.let {
            // toInt truncates: with maxHealth 333, 0.2 × 333 = 66.6, so health drops by 66. If
            // that reaches zero, destroyMother ends the fight with a victory.
            it.health -= (it.maxHealth * 0.2f).toInt()
            if (it.health <= 0) destroyMother()
        }

        // The final-explosion sound plays even when no enemies or bullets were present.
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
    }


    /**
     * Explosions last a fixed 800 ms measured from startTime, independent of their duration field.
     */
    private fun updateExplosions() {
        val currentTime = System.currentTimeMillis()
        val iterator = explosions.iterator()
        while (iterator.hasNext()) {
            val explosion = iterator.next()
            if (currentTime - explosion.startTime > 800L) iterator.remove()
        }
    }

    /**
     * Skipped once the game has been won or lost. Each player bullet is tested in a fixed order:
     * boss orbit missiles, enemy orbit missiles, enemies, then the boss. The player is then tested
     * against hostile bullets, boss contact and the pickups.
     */
    private fun checkCollisions() {
        if (victory || gameOver) return
        val currentTime = System.currentTimeMillis()

        // A bullet hits at most one target: the hit flag and the breaks make sure
        // bulletIterator.remove runs at most once per bullet.
        val bulletIterator = bullets.iterator()
        while (bulletIterator.hasNext()) {
            val bullet = bulletIterator.next()
            var hit = false

            val missileIterator = motherCrownMissiles.iterator()
            while (missileIterator.hasNext()) {
                val missile = missileIterator.next()
                if (RectF.intersects(
                        RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                        RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height)
                    )
                ) {
                    // Bullet and missile are both removed through their iterators, which keeps the
                    // two nested loops valid.
                    bulletIterator.remove()
                    createExplosion(missile.x, missile.y)
                    missileIterator.remove()
                    hit = true
                    break
                }
            }

            // Enemy orbit missiles are looked up with find and then removed by value from the
            // list.
            if (!hit) {
                val hitEnemyMissile = enemyCrownMissiles.find { RectF.intersects(
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    RectF(it.x, it.y, it.x + it.width, it.y + it.height)
                ) }
                if (hitEnemyMissile != null) {
                    bulletIterator.remove()
                    createExplosion(hitEnemyMissile.x, hitEnemyMissile.y)
                    enemyCrownMissiles.remove(hitEnemyMissile)
                    hit = true
                }
            }


            if (!hit) {
                val enemyIterator = enemies.iterator()
                while (enemyIterator.hasNext()) {
                    val enemy = enemyIterator.next()
                    if (RectF.intersects(
                            RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                            RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height)
                        )
                    ) {
                        bulletIterator.remove()
                        hit = true
                        // Damage depends on the current isUsingMissile flag, not on the bullet's
                        // own type. For example, an enemy with 60 health dies to two normal hits
                        // or one missile hit.
                        enemy.health -= if (isUsingMissile) 90 else 30
                        if (enemy.health <= 0) {
                            // A kill drops a pickup by type: NEW_ENEMY9 drops a recovery (while
                            // fewer than three exist), SPECIAL_ENEMY9 a BalaGrande and
                            // SPIRAL_ENEMY9 a shield. NORMAL9 and ZIGZAG drop nothing.
                            if (enemy.type == EnemyType9.NEW_ENEMY9) {
                                newEnemiesDestroyed++
                                if (recoveries.size < 3) recoveries.add(Recuperacion(
                                    x = enemy.x, y = enemy.y,
                                    width = GameBalance.pickupSize(scaleFactor),
                                    height = GameBalance.pickupSize(scaleFactor),
                                    speed = enemy.speed))
                            }
                            if (enemy.type == EnemyType9.SPECIAL_ENEMY9) {
                                balas.add(BalaGrande(
                                    x = enemy.x, y = enemy.y,
                                    width = GameBalance.pickupSize(scaleFactor),
                                    height = GameBalance.pickupSize(scaleFactor),
                                    speed = enemy.speed))
                            }
                            if (enemy.type == EnemyType9.SPIRAL_ENEMY9) {
                                shields.add(ShieldItem(
                                    x = enemy.x, y = enemy.y,
                                    width = GameBalance.pickupSize(scaleFactor),
                                    height = GameBalance.pickupSize(scaleFactor),
                                    speed = enemy.speed))
                            }

                            enemyIterator.remove()
                            // The enemy's orbit missiles are removed with it, so none keep
                            // following a parent that no longer exists.
                            enemyCrownMissiles.removeAll { it.parentEnemy == enemy } // Eliminar misiles asociados

                            createExplosion(enemy.x, enemy.y)
                            // The 200th bullet kill spawns the boss when none exists; from then on
                            // updateEnemies stops spawning.
                            enemyDestroyedCount++

                            if (enemyDestroyedCount >= 200 && mother == null) spawnMother()
                            break
                        } else createExplosion(x = bullet.x, y = bullet.y, sz = 0.5f)
                        break
                    }
                }
            }

            // Only a bullet that missed everything else can damage the boss, so the orbit ring
            // shields her.
            if (!hit && mother != null) {
                mother?.let { m ->
                    if (RectF.intersects(
                            RectF(
                                bullet.x,
                                bullet.y,
                                bullet.x + bullet.width,
                                bullet.y + bullet.height
                            ),
                            RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                        )
                    ) {
                        bulletIterator.remove()
                        createExplosion(m.x, m.y)
                        motherShotCount++
                        m.health -= if (isUsingMissile) 60 else 20
                        // The boss dies on either condition. For example, 200 normal hits at 20
                        // each end her fight even if maxHealth is above 4000.
                        if (motherShotCount >= 200 || m.health <= 0) destroyMother()
                    }
                }
            }
        }

        // Hostile bullets are always removed on contact, but health is only lost while the shield
        // is off: 15 for spread shots with hasImage, 10 for straight shots.
        val enemyBulletIterator = enemyBullets.iterator()
        while (enemyBulletIterator.hasNext()) {
            val bullet = enemyBulletIterator.next()
            if (RectF.intersects(
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                enemyBulletIterator.remove()
                if (!isShieldActive) {
                    player.health -= if (bullet.hasImage) 15 else 10
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) endGame()
                }
            }
        }

        // Colisión con las balas de la MADRE
        val motherBulletIterator = motherBullets.iterator()
        // Boss ring bullets cost 25 health per hit, also blocked by the shield.
        while (motherBulletIterator.hasNext()) {
            val bullet = motherBulletIterator.next()
            if (RectF.intersects(
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                motherBulletIterator.remove()
                if (!isShieldActive) {
                    player.health -= 25 // Daño de las balas de la madre
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) endGame()
                }
            }
        }

        mother?.let {
            if (RectF.intersects(
                    RectF(it.x, it.y, it.x + it.width, it.y + it.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                // Body contact costs 20 at most once per collisionCooldown. For example,
                // overlapping the boss for 2.5 s costs 60 at most.
                if (!isShieldActive && currentTime - lastMotherCollisionTime >= collisionCooldown) {
                    player.health -= 20
                    createExplosion(player.x, player.y)
                    lastMotherCollisionTime = currentTime
                    if (player.health <= 0) endGame()
                }
            }
        }

        // Collecting a prize triggers the super power inside this loop. activateSuperPower never
        // touches prizes, so this iterator stays valid.
        val prizeIterator = prizes.iterator()
        while (prizeIterator.hasNext()) {
            val prize = prizeIterator.next()
            if (RectF.intersects(
                    RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                prizeIterator.remove()
                activateSuperPower()
            }
        }

        val shieldIterator = shields.iterator()
        while (shieldIterator.hasNext()) {
            val shield = shieldIterator.next()
            if (RectF.intersects(
                    RectF(shield.x, shield.y, shield.x + shield.width, shield.y + shield.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                shieldIterator.remove()
                isShieldActive = true
                // A second shield pickup restarts the 10 s window instead of adding to it.
                shieldStartTime = currentTime
            }
        }

        val recuperacionIterator = recoveries.iterator()
        while (recuperacionIterator.hasNext()) {
            val recuperacion = recuperacionIterator.next()
            if (RectF.intersects(
                    RectF(recuperacion.x, recuperacion.y,
                        recuperacion.x + recuperacion.width, recuperacion.y + recuperacion.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                recuperacionIterator.remove()
                // Healing adds 10 and is capped at maxHealth: at 95 of 100, a recovery brings
                // health to 100.
                player.health = (player.health + 10).coerceAtMost(player.maxHealth)
            }
        }

        val balasIterator = balas.iterator()
        while (balasIterator.hasNext()) {
            val bala = balasIterator.next()
            if (RectF.intersects(
                    RectF(bala.x, bala.y, bala.x + bala.width, bala.y + bala.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )
            ) {
                balasIterator.remove()
                // Touching a BalaGrande pickup switches every later shot to missiles for the rest
                // of the level.
                isUsingMissile = true
            }
        }
    }

    /**
     * Marks the defeat and plays the final explosion sound, then the defeat sound one second
     * later.
     */
    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        // The delayed defeat sound goes through the same handler, so detaching within that second
        // cancels it.
        handler.postDelayed({ soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f) }, 1000L)
        invalidate()
    }

    /**
     * Restart is delegated entirely to MainActivity; the hard cast needs the context to be a
     * MainActivity.
     */
    private fun restartGame() {
        (context as MainActivity).onContinueToSameLevel()
    }

    /**
     * The explosion box is 200 × 170 px times sz and scaleFactor. Volume is 0.5 + sz/2, so sz 1
     * plays at 1.0, a 0.5 chip hit at 0.75 and the boss's sz 2 passes 1.5.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        explosions.add(Explosion(
            x = x, y = y,
            width = 200f * sz * scaleFactor, height = 170f * sz * scaleFactor,
            startTime = System.currentTimeMillis(), duration = 800L
        ))
        soundPool?.play(explosionSoundId, 0.5f + sz / 2, 0.5f + sz / 2, 1, 0, 1f)
    }

    /**
     * Does nothing without a mother. Otherwise it clears her, sets victory and leaves the boss's
     * orbit missiles and bullets in their lists.
     */
    private fun destroyMother() {
        mother?.let {
            createExplosion(it.x, it.y, sz = 2f)
            mother = null
            victory = true // MARCAR VICTORIA
            invalidate()
        }
    }

    //<editor-fold desc="Draw Methods">
    private fun drawPlayerHealthBar(canvas: Canvas) {
        // A red full-width bar with a green part drawn over it in proportion to health. For
        // example, 70 of 100 at scale 1 shows 210 of 300 px green.
        val paint = Paint().apply { style = Paint.Style.FILL }
        val barWidth = 300f * scaleFactor
        val barHeight = 30f * scaleFactor
        val barX = 40f * scaleFactor
        val barY = 40f * scaleFactor

        paint.color = Color.RED
        canvas.drawRect(barX, barY, barX + barWidth, barY + barHeight, paint)

        val currentWidth = barWidth * (player.health.toFloat() / player.maxHealth)
        paint.color = Color.GREEN
        canvas.drawRect(barX, barY, barX + currentWidth, barY + barHeight, paint)
    }

    private fun drawMotherHealthBar(canvas: Canvas) {
        mother?.let {
            val paint = Paint().apply { style = Paint.Style.FILL }
            val barWidth = 300f * scaleFactor
            val barHeight = 30f * scaleFactor
            // The boss bar mirrors the player's at the top right, 40 * scaleFactor px from the
            // right edge, and is only drawn while a mother exists.
            val barX = width - barWidth - 40f * scaleFactor
            val barY = 40f * scaleFactor

            paint.color = Color.RED
            canvas.drawRect(barX, barY, barX + barWidth, barY + barHeight, paint)

            val currentWidth = barWidth * (it.health.toFloat() / it.maxHealth)
            paint.color = Color.YELLOW
            canvas.drawRect(barX, barY, barX + currentWidth, barY + barHeight, paint)
        }
    }

    private fun drawPlayer(canvas: Canvas) {
        // The player bitmap is stretched to the player's width and height.
        canvas.drawBitmap(playerShip, null, RectF(player.x, player.y, player.x + player.width, player.y + player.height), null)
    }

    private fun drawPlayerShield(canvas: Canvas) {
        // The shield sprite reaches 20 px past each side of the ship; this margin is not scaled.
        val shieldSize = 20f
        val shieldRect = RectF(
            player.x - shieldSize, player.y - shieldSize,
            player.x + player.width + shieldSize, player.y + player.height + shieldSize
        )
        canvas.drawBitmap(shieldItemImage, null, shieldRect, null)
    }

    private fun drawBullets(canvas: Canvas) {
        bullets.forEach {
            // The missile sprite needs both the flag and the bullet's own hasImage. Shots fired
            // before the pickup stay white rectangles.
            if (isUsingMissile && it.hasImage) {
                canvas.drawBitmap(balaGrandeImage, null, RectF(it.x, it.y, it.x + it.width, it.y + it.height), null)
            } else {
                val paint = Paint().apply { color = Color.WHITE }
                canvas.drawRect(it.x, it.y, it.x + it.width, it.y + it.height, paint)
            }
        }
    }

    private fun drawEnemyBullets(canvas: Canvas) {
        // Spread shots with hasImage use the diagonal-bullet sprite; straight shots are red
        // rectangles.
        enemyBullets.forEach {
            if (it.hasImage) {
                canvas.drawBitmap(bulletDiagonalImage, null, RectF(it.x, it.y, it.x + it.width, it.y + it.height), null)
            } else {
                val paint = Paint().apply { color = Color.RED }
                canvas.drawRect(it.x, it.y, it.x + it.width, it.y + it.height, paint)
            }
        }
    }

    // Dibuja las balas de la madre
    private fun drawMotherBullets(canvas: Canvas) {
        // Every mother bullet this class creates has hasImage set, so each is drawn with the
        // diagonal-bullet sprite.
        motherBullets.forEach {
            if (it.hasImage) {
                canvas.drawBitmap(bulletDiagonalImage, null, RectF(it.x, it.y, it.x + it.width, it.y + it.height), null)
            } else {
                // Dibuja un rectángulo si no tiene imagen (por si acaso)
                val paint = Paint().apply { color = Color.YELLOW }
                canvas.drawRect(it.x, it.y, it.x + it.width, it.y + it.height, paint)
            }
        }
    }

    private fun drawEnemies(canvas: Canvas) {
        enemies.forEach { enemy ->
            val enemyBitmap = when (enemy.type) {
                EnemyType9.ZIGZAG_ENEMY9 -> zigzagEnemyShipBitmap
                EnemyType9.SPIRAL_ENEMY9 -> spiralEnemyShipBitmap
                EnemyType9.NEW_ENEMY9 -> newEnemyShip
                EnemyType9.SPECIAL_ENEMY9 -> specialEnemyShipBitmap
                else -> enemyShip
            }
            canvas.drawBitmap(enemyBitmap, null, RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height), null)

            // Opcional: dibujar la barra de salud del enemigo si tiene más de 1 PS
            if (enemy.maxHealth > 1) {
                // The bar is 5 px tall and floats 10 px above the enemy; its green part shrinks
                // with health in the same way as the player's bar.
                val enemyHealthPaint = Paint().apply { style = Paint.Style.FILL }
                val healthBarWidth = enemy.width
                val healthBarHeight = 5f
                val healthBarX = enemy.x
                val healthBarY = enemy.y - 10f

                enemyHealthPaint.color = Color.RED
                canvas.drawRect(healthBarX, healthBarY, healthBarX + healthBarWidth, healthBarY + healthBarHeight, enemyHealthPaint)

                val currentHealthWidth = healthBarWidth * (enemy.health.toFloat() / enemy.maxHealth)
                enemyHealthPaint.color = Color.GREEN
                canvas.drawRect(healthBarX, healthBarY, healthBarX + currentHealthWidth, healthBarY + healthBarHeight, enemyHealthPaint)
            }
        }
    }

    private fun drawMotherShip(canvas: Canvas) {
        mother?.let {
            canvas.drawBitmap(motherShip, null, RectF(it.x, it.y, it.x + it.width, it.y + it.height), null)
        }
    }

    private fun drawPrizes(canvas: Canvas) {
        // Prizes, explosions and the three pickup kinds are each drawn as one stretched bitmap per
        // entry.
        prizes.forEach { prize ->
            canvas.drawBitmap(prizeImage, null, RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height), null)
        }
    }

    private fun drawExplosions(canvas: Canvas) {
        explosions.forEach { explosion ->
            canvas.drawBitmap(explosionImage, null, RectF(explosion.x, explosion.y, explosion.x + explosion.width, explosion.y + explosion.height), null)
        }
    }

    private fun drawRecoverImages(canvas: Canvas) {
        recoveries.forEach { recuperacion ->
            canvas.drawBitmap(recoveryImage, null, RectF(recuperacion.x, recuperacion.y, recuperacion.x + recuperacion.width, recuperacion.y + recuperacion.height), null)
        }
    }

    private fun drawBalasImages(canvas: Canvas) {
        balas.forEach { bala ->
            canvas.drawBitmap(balaGrandeImage, null, RectF(bala.x, bala.y, bala.x + bala.width, bala.y + bala.height), null)
        }
    }

    private fun drawShields(canvas: Canvas) {
        shields.forEach { shield ->
            canvas.drawBitmap(shieldItemImage, null, RectF(shield.x, shield.y, shield.x + shield.width, shield.y + shield.height), null)
        }
    }

    /**
     * Draws the kill count centred near the top; the boss appears once this number reaches 200
     * through a bullet kill.
     */
    private fun drawEnemyDestroyedCounter(canvas: Canvas) {
        val textPaint = Paint().apply {
            color = Color.BLUE
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        val numberPaint = Paint().apply {
            color = Color.MAGENTA
            textSize = 60f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        canvas.drawText("ENEMIGOS DESTRUIDOS:", width / 2f, 100f * scaleFactor, textPaint)
        canvas.drawText("$enemyDestroyedCount", width / 2f, 160f * scaleFactor, numberPaint)
    }

    /**
     * The defeat text is centred on screen with the two buttons below it.
     */
    private fun drawGameOverText(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.RED
            textSize = 150f * scaleFactor
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("PERDISTE", width / 2f, height / 2f, paint)
        drawButtons(canvas)
    }

    /**
     * Drawing also positions the buttons: retryButtonRect and exitButtonRect are set here and read
     * by onTouchEvent.
     */
    private fun drawButtons(canvas: Canvas) {
        val buttonPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }

        val buttonWidth = 200f * scaleFactor
        val buttonHeight = 50f * scaleFactor

        // Retry spans from one to three button heights below the centre line, and exit from four
        // to six. At scale 1 with height 1080, that puts retry at y 590–690 and exit at y 740–840.
        retryButtonRect.set(
            (width / 2 - buttonWidth), (height / 2 + buttonHeight),
            (width / 2 + buttonWidth), (height / 2 + 3 * buttonHeight)
        )
        canvas.drawRect(retryButtonRect, buttonPaint)
        canvas.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15f * scaleFactor, textPaint)

        exitButtonRect.set(
            (width / 2 - buttonWidth), (height / 2 + 4 * buttonHeight),
            (width / 2 + buttonWidth), (height / 2 + 6 * buttonHeight)
        )
        canvas.drawRect(exitButtonRect, buttonPaint)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f * scaleFactor, textPaint)
    }

    /**
     * Called from onDraw while the victory screen is up. Besides drawing, it starts the looping
     * track when it is silent and not paused, and it enables the first Continuar button.
     */
    private fun showVictoryMessage(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.BLUE
            textSize = 100f * scaleFactor
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("\u00c2\u00a1HAS GANADO!", width / 2f, height / 2f, paint)

        paint.apply {
            color = Color.GREEN
            textSize = 50f * scaleFactor
        }
        // Texto para el usuario
        canvas.drawText(
            "PREP\u00c3\u0081RATE PARA EL SIGUIENTE NIVEL",
            width / 2f,
            height / 2f + 100f * scaleFactor,
            paint
        )
        // Reproducir la canción si no está reproduciéndose
        victoryMediaPlayer?.let {
            // The isPlaying check keeps each frame from restarting the track.
            if (!isPaused && !it.isPlaying) {
                it.start()
            }
        }
        showContinueButton = true
        // Requests another frame, so the victory screen keeps redrawing even though the tick still
        // invalidates.
        invalidate()
    }

    private fun drawContinueButton(canvas: Canvas) {
        val buttonPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }

        // Its geometry must match the hit test for the first victory stage in onTouchEvent.
        val continueButtonRect = RectF(
            width / 2 - 150f * scaleFactor, height / 2 + 200f * scaleFactor,
            width / 2 + 150f * scaleFactor, height / 2 + 300f * scaleFactor
        )
        canvas.drawRect(continueButtonRect, buttonPaint)
        canvas.drawText("Continuar", continueButtonRect.centerX(), continueButtonRect.centerY() + 15f * scaleFactor, textPaint)
    }

    /**
     * A dimmed rounded panel holding five lines of text and a second Continuar button, whose tap
     * leads to the next level.
     */
    private fun showDevelopmentNote(canvas: Canvas) {
        val backgroundPaint = Paint().apply {
            color = Color.BLACK
            alpha = 200
        }
        // The panel runs from one third of the height down to 100 * scaleFactor past the centre
        // line.
        val rect = RectF(
            50f * scaleFactor, height / 3f,
            width - 50f * scaleFactor, height / 2f + 100f * scaleFactor
        )
        canvas.drawRoundRect(rect, 50f * scaleFactor, 50f * scaleFactor, backgroundPaint)

        val textPaint = Paint().apply {
            color = Color.WHITE
            textSize = 45f * scaleFactor
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
        }
        val messages = listOf(
            "\u00c2\u00a1Gracias por jugar!",
            "La aventura apenas comienza.",
            "Nuevos desaf\u00c3\u00ados y emociones te esperan.",
            "\u00c2\u00bfEst\u00c3\u00a1s listo para enfrentarlos?",
            "\u00c2\u00a1Lo mejor est\u00c3\u00a1 por venir!"
        )

        // Lines are 50 px apart at scale 1. With height 1080, they sit at y 410, 460, 510, 560 and
        // 610, inside a panel ending at 640 and above the button at 660–760.
        var currentY = height / 3f + 50f * scaleFactor
        messages.forEach { line ->
            canvas.drawText(line, width / 2f, currentY, textPaint)
            currentY += 50f * scaleFactor
        }

        // Dibuja el botón "Continuar"
        val buttonPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val buttonTextPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }

        val continueButtonRect = RectF(
            width / 2 - 150f * scaleFactor, height / 2 + 120f * scaleFactor,
            width / 2 + 150f * scaleFactor, height / 2 + 220f * scaleFactor
        )
        canvas.drawRect(continueButtonRect, buttonPaint)
        canvas.drawText(
            "\u00c2\u00a1Continuar!",
            continueButtonRect.centerX(),
            continueButtonRect.centerY() + 15f * scaleFactor,
            buttonTextPaint
        )
    }
    //</editor-fold>

    override fun pauseGame() {
        // Besides stopping the tick and timers from doing work, it pauses every active SoundPool
        // stream and the victory track if it is playing.
        isPaused = true
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    override fun resumeGame() {
        if (isDisposed) return
        // Clears the pause and resumes the streams that autoPause stopped. The victory track
        // restarts only after a win. Nothing happens once the view is disposed.
        isPaused = false
        soundPool?.autoResume()
        if (victory) {
            victoryMediaPlayer?.start()
        }
    }

    override fun resetGame() {
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Setting the flag first means any runnable already running stops at its isDisposed check.
        isDisposed = true // Marcar la vista como desacoplada
        // Passing null removes every pending callback and message on this handler, including the
        // three loops and a delayed defeat sound.
        handler.removeCallbacksAndMessages(null)
        victoryMediaPlayer?.stop()
        victoryMediaPlayer?.release()
        victoryMediaPlayer = null
        soundPool?.release()
        soundPool = null
    }

    /**
     * Each time the window regains focus, MainActivity hides the system bars again; the cast needs
     * the context to be a MainActivity.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }

    // Misil orbital que rodea a la madre o a un enemigo
    data class CrownMissile(
        var x: Float,
        var y: Float,
        var width: Float,
        var height: Float,
        // Para los misiles orbitales del enemigo, referencia al enemigo padre
        val parentEnemy: com.soldelio.guanelfi.models.Enemy9? = null
    )
}
