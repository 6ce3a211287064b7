/*
 * Runs one level of a side-scrolling shooter as a custom Android View, driven by three Handler
 * loops on the main thread: one steps every object and tests collisions about every 23 ms, one
 * fires the player's shot at a fixed interval, and one drops a prize every 25 s. Dragging a finger
 * moves the ship. Enemies enter from the right in five movement styles, fire bullets and leave
 * pickups that heal, arm missiles or grant a shield. After 240 kills a boss circles the screen
 * centre firing rings of 44 bullets until it is shot down, which sets victory and shows a continue
 * button. onSizeChanged must create the player before the loops move anything, and dispose stops
 * the loops and releases both audio players for good.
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
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Implements PauseableGameView so the host can pause, resume and dispose it. The optional
 * AttributeSet lets the view be built from code or inflated from a layout.
 */
class Gameview14(context: Context, attrs: AttributeSet? = null) : View(context, attrs), PauseableGameView {

    // BITMAPS
    private val playerShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_player)
    /**
     * Each bitmap is decoded once when the view is built, at the resource's own size. Every draw
     * call scales it into the RectF it is given.
     */
    private val enemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_enemy_normal)
    private val newEnemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_enemy_new)
    private val specialEnemyShipBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_enemy_special)
    private val zigzagEnemyShipBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_enemy_zigzag)
    private val spiralEnemyShipBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_enemy_spiral)
    private val explosionImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_boss)
    private val prizeImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_prize)
    private val recoveryImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_life)
    private val balaGrandeImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_missile)
    private val bulletDiagonalImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_enemy_bullet)
    /**
     * Decodes the same resource as balaGrandeImage into its own bitmap. It is used to draw both
     * crown-missile lists.
     */
    private val rotatingMissileImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.level14_missile)
    private val shieldItemImage: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.level14_shield)

    /**
     * Created in onSizeChanged. The game and fire loops test ::player.isInitialized before using
     * it, but the draw and touch paths assume layout has already run.
     */
    private lateinit var player: Player
    /**
     * Player shots moving right. A shot is removed when it passes the right edge or on its first
     * hit.
     */
    private val bullets: MutableList<Bullet7> = mutableListOf()
    /**
     * Enemy shots, each with its own direction; checkCollisions tests them against the player
     * only.
     */
    private val enemyBullets: MutableList<Bullet7> = mutableListOf()
    /**
     * Boss ring bullets, fired from the boss centre and removed as soon as their corner leaves the
     * view.
     */
    private val motherBullets: MutableList<BulletMother7> = mutableListOf()
    private val enemies: MutableList<Enemy9> = mutableListOf()
    /**
     * Stays null until the kill count spawns the boss, and goes back to null in destroyMother.
     * While it is non-null, updateEnemies spawns no new enemies.
     */
    private var mother: Mother11? = null
    private val explosions: MutableList<Explosion> = mutableListOf()
    private val prizes: MutableList<Prize> = mutableListOf()
    private val recoveries: MutableList<Recuperacion> = mutableListOf()
    private val balas: MutableList<BalaGrande> = mutableListOf()
    /**
     * Ring of missiles placed around the boss when it spawns. They absorb player bullets and are
     * wiped by the prize effect.
     */
    private val motherCrownMissiles: MutableList<CrownMissile> = mutableListOf()
    /**
     * Missiles linked to an enemy through parentEnemy. updateCrownMissiles keeps them circling
     * their owner, and they are removed when that owner dies.
     */
    private val enemyCrownMissiles: MutableList<CrownMissile> = mutableListOf()
    /**
     * Shield pickups dropped by SPIRAL_ENEMY9 kills. They drift left until caught or until they
     * leave the view.
     */
    private val shields: MutableList<ShieldItem> = mutableListOf()

    /**
     * Every player bullet that hits the boss adds one. At 200 hits the fight ends whatever health
     * the boss has left.
     */
    private var motherShotCount: Int = 0 // Contador de disparos a la nave madre

    // VARIABLES
    private var backgroundBitmap: Bitmap? = null
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var gameOver = false
    private var victory = false
    private var isPaused = false
    /**
     * Set when a BalaGrande pickup is collected, and nothing in this class clears it. While it is
     * true, new shots are larger and drawn with the missile image, and each hit deals 90 to
     * enemies and 60 to the boss instead of 30 and 20.
     */
    private var isUsingMissile = false
    /**
     * Counts kills from bullets and from the prize effect. It is drawn centred at the top, and
     * reaching 240 on a bullet kill spawns the boss.
     */
    private var enemyDestroyedCount = 0
    private var specialEnemySpawned = false
    private var globalTime = 0f
    private var newEnemiesDestroyed = 0
    private var showDevelopmentNoteFlag = false
    private var showContinueButton = false
    /**
     * Once set it stays set. The runnables, onDraw, onTouchEvent and checkCollisions all return
     * early when it is true.
     */
    private var isDisposed = false
    /**
     * Set just before leaving through the continue button, so a resumeGame that arrives during the
     * level change cannot restart the loops.
     */
    private var isAdvancingLevel = false
    /**
     * Time of the last contact damage from the boss. With the 1000 ms cooldown below, touching the
     * boss costs at most 20 health per second.
     */
    private var lastMotherCollisionTime = 0L
    private val collisionCooldown = 1000L

    // MULTIPLICAR VELOCIDAD
    private var scaleFactor = 1f

    // TIEMPO DE ESCUDO
    private var isShieldActive = false
    /**
     * A collected shield blocks all bullet and contact damage for 10000 ms counted from this time.
     * onDraw clears isShieldActive once that time has passed.
     */
    private var shieldStartTime: Long = 0
    private val shieldDuration = 10000L

    // PARORCION DEL DIBUJO
    private val minimumHorizontalSpacing = 200f // Espacio horizontal mínimo deseado

    // INTERVALOS PARA DISPAROS Y APARICIONES
    private var lastEnemySpawnTime = 0L
    /**
     * Checked on every tick, so at most one enemy appears per 1150 ms, and only while fewer than
     * 12 are on screen and no boss exists.
     */
    private val enemySpawnInterval = 1150L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    /**
     * An enemy takes a firing turn once more than 620 ms have passed since its own lastFireTime.
     */
    private val enemyFireInterval = 620L
    /**
     * The boss fires a full ring once more than 1450 ms have passed since its last one.
     */
    private val motherFireInterval = 1450L
    /**
     * Delay between prize drops. The prize loop reposts itself with this value.
     */
    private val prizeDropInterval = 25000L

    /**
     * Not scaled by density. updateBullets moves each shot by twice this value, so 32 px per tick.
     */
    private val bulletSpeed = 16f
    private val maxEnemiesOnScreen = 12

    // BOTONES
    private val retryButtonRect = RectF()
    /**
     * Both rectangles are filled in by drawButtons on each game-over frame. Until one has been
     * drawn they are empty, so the contains checks in onTouchEvent fail.
     */
    private val exitButtonRect = RectF()

    // HILOS
    private val handler = Handler(Looper.getMainLooper())

    /**
     * One game tick: move every list, then resolve collisions at the new positions, then request a
     * redraw, then repost itself 23 ms later. That is about 43 ticks per second before processing
     * time.
     */
    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends this chain; dispose has already removed any pending
            // copy.
            if (isDisposed) return

            // Nothing moves until layout has made the player.
            if (!isPaused && ::player.isInitialized) {
                updateBullets()
                updateEnemyBullets()
                updateMotherBullets()
                updateEnemies()
                updateMotherShip() // Actualizar posición y movimiento de la nave madre
                updatePrizes()
                updateExplosions()
                updateRecoverImages()
                updateBalasImages()
                updateCrownMissiles()
                updateShields()
                checkCollisions()
                invalidate()
            }
            // The loop reposts itself even while paused, so the chain keeps running until
            // stopLoops or dispose removes it.
            handler.postDelayed(this, 23)
        }
    }

    /**
     * Fires one shot per interval during play. Pausing, defeat, victory and a missing player each
     * skip the shot but keep the timer running.
     */
    private val shootingRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return

            // The ship fires only during play, once layout has made it.
            if (!isPaused && !gameOver && !victory && ::player.isInitialized) {
                fireBullet()
            }
            // The rate comes from GameBalance, so the fire interval is tuned there.
            handler.postDelayed(this, bulletFireInterval)
        }
    }

    /**
     * Checks only pause and disposal, so prizes keep dropping after defeat or victory.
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
    // SONIDOS
    private var soundPool: SoundPool? = SoundPool.Builder().setMaxStreams(5).build()
    private var playerShootSoundId: Int = 0
    private var motherShootSoundId: Int = 0
    private var explosionSoundId: Int = 0
    private var explosionFinalSoundId: Int = 0
    private var defeatSoundId: Int = 0
    private var victoryMediaPlayer: MediaPlayer? = null

    /**
     * Loads five effects into a pool that plays at most five streams at once, and prepares the
     * victory track to loop at full volume. A sound ID falls back to 0 when the pool is null. The
     * track is started only by showVictoryMessage and resumeGame.
     */
    init {
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song)
        victoryMediaPlayer!!.setVolume(1.0f, 1.0f)
        victoryMediaPlayer!!.isLooping = true

        // The loops start at construction, before layout. The game and fire loops stay idle until
        // onSizeChanged creates the player.
        startLoops()
    }

    /**
     * Pending posts are removed first, so a repeated call such as a second resume cannot post a
     * second copy of each loop and double the tick rate.
     */
    private fun startLoops() {
        handler.removeCallbacks(gameLoopRunnable)
        handler.removeCallbacks(shootingRunnable)
        handler.removeCallbacks(prizeRunnable)

        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    /**
     * Cancels only the three loop runnables. The delayed defeat sound posted by endGame is cleared
     * only by dispose.
     */
    private fun stopLoops() {
        handler.removeCallbacks(gameLoopRunnable)
        handler.removeCallbacks(shootingRunnable)
        handler.removeCallbacks(prizeRunnable)
    }

    /**
     * Runs on the first layout and on every later resize. Each time, it rescales the background,
     * recomputes scaleFactor, builds a new player and clears the defeat, victory and pause flags.
     * Enemies, bullets, the kill count and the boss are left as they are.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val bg = BitmapFactory.decodeResource(resources, R.drawable.level14_background)
        // Scaled to exactly w by h, so drawing it into the full-view rectangle in onDraw does not
        // stretch it again.
        backgroundBitmap = Bitmap.createScaledBitmap(bg, w, h, true)

        // escala por densidad
        scaleFactor = resources.displayMetrics.densityDpi / 380f

        // construir player
        val pWidth = GameBalance.advancedPlayerWidth(scaleFactor)
        // Sizes come from GameBalance and grow with scaleFactor, which is densityDpi divided by
        // 380. On a 480 dpi screen that gives about 1.26, and every "* scaleFactor" length in this
        // class grows by the same amount.
        val pHeight = GameBalance.advancedPlayerHeight(scaleFactor)

        // Starts 15 px (scaled) from the left edge, vertically centred. For example, h = 1000 and
        // pHeight = 150 give y = 500 - 75 = 425.
        player = Player(
            x = 15f * scaleFactor,
            y = h / 2f - pHeight / 2f,
            width = pWidth,
            height = pHeight,
            speed = 15f * scaleFactor
        )

        // A resize after defeat or victory therefore puts the game back into play with the new
        // player.
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    /**
     * Sets the boss to orbit the view centre at a third of the shorter side. A 2000 x 1000 view
     * gives centre (1000, 500) and radius 333.3. At 0.012 rad per tick, a full turn takes about
     * 524 ticks, roughly 12 s at the loop's 23 ms delay.
     */
    private fun initializeMotherMovement() {
        mother?.let { boss ->
            boss.centerX = width / 2f
            boss.centerY = height / 2f
            boss.orbitRadius = min(width, height) / 3f
            boss.angle = 0f
            boss.rotationSpeed = 0.012f
        }
    }

    /**
     * Clears any previous ring, then places 12 missiles 30 degrees apart on a circle of radius 170
     * * scaleFactor around the boss centre as it is at this call. updateCrownMissiles moves only
     * the enemy list, so this ring stays where it is placed.
     */
    private fun initializeMotherCrownMissiles() {
        mother?.let { boss ->
            motherCrownMissiles.clear()

            val orbitRadius = 170f * scaleFactor
            val crownMissileCount = 12
            val missileWidth = GameBalance.orbitMissileSize(scaleFactor)
            val missileHeight = GameBalance.orbitMissileSize(scaleFactor)

            val centerX = boss.x + boss.width / 2f
            val centerY = boss.y + boss.height / 2f

            for (i in 0 until crownMissileCount) {
                // Angle in radians for slot i. For i = 3 it is 2π·3/12 = π/2, which puts that
                // missile straight below the centre because screen y grows downward.
                val angle = (2.0 * Math.PI * i / crownMissileCount)
                // Subtracting half the missile size turns the point on the circle into a top-left
                // corner, so each missile's centre sits on the circle.
                val missileX = centerX + orbitRadius * cos(angle).toFloat() - missileWidth / 2f
                val missileY = centerY + orbitRadius * sin(angle).toFloat() - missileHeight / 2f

                motherCrownMissiles.add(
                    CrownMissile(
                        x = missileX,
                        y = missileY,
                        width = missileWidth,
                        height = missileHeight
                    )
                )
            }
        }
    }

    /**
     * Paints in layers, each over the last. First the background, then either the live scene with
     * both health bars and the kill counter or the defeat text and buttons, then the victory
     * overlay on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A disposed view draws nothing, not even its background.
        if (isDisposed) return

        backgroundBitmap?.let {
            canvas.drawBitmap(it, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
        }

        if (!gameOver) {
            drawPlayerHealthBar(canvas)
            drawMotherHealthBar(canvas)
            drawPlayer(canvas)
            if (isShieldActive) {
                drawPlayerShield(canvas)
            }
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

        // The scene under this overlay keeps moving, because the game loop still steps every list
        // after victory. checkCollisions has stopped, so nothing hits or is hit.
        if (victory) {
            showVictoryMessage(canvas)
            drawContinueButton(canvas)
        }

        // Shield expiry is checked here, so it depends on redraws. The game loop's invalidate on
        // every tick keeps the check running.
        if (isShieldActive && System.currentTimeMillis() - shieldStartTime >= shieldDuration) {
            isShieldActive = false
        }
    }

    /**
     * Both rings share one bitmap. The + builds a new combined list on each frame and leaves both
     * source lists unchanged.
     */
    private fun drawCrownMissiles(canvas: Canvas) {
        val paint = Paint()
        (motherCrownMissiles + enemyCrownMissiles).forEach { missile ->
            canvas.drawBitmap(
                rotatingMissileImage,
                null,
                RectF(
                    missile.x,
                    missile.y,
                    missile.x + missile.width,
                    missile.y + missile.height
                ),
                paint
            )
        }
    }

    /**
     * Pins each enemy crown missile that has a parentEnemy to a circle of radius enemy.width
     * around that enemy's centre. A missile with no parent keeps its position.
     */
    private fun updateCrownMissiles() {
        enemyCrownMissiles.forEach { missile ->
            missile.parentEnemy?.let { enemy ->
                val angle = (2.0 * Math.PI * enemyCrownMissiles.indexOf(missile) / 4)
                val enemyCenterX = enemy.x + enemy.width / 2f
                val enemyCenterY = enemy.y + enemy.height / 2f
                missile.x =
                    enemyCenterX + enemy.width * cos(angle).toFloat() - missile.width / 2f
                missile.y =
                    enemyCenterY + enemy.width * sin(angle).toFloat() - missile.height / 2f
            }
        }
    }

    /**
     * Handles three cases in order: the continue button after victory, the retry and exit buttons
     * after defeat, and otherwise dragging the ship. Every event is reported as consumed, so a
     * paused or disposed view still swallows touches.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isPaused || isDisposed) return true

        if (victory && showContinueButton) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Must match the rectangle drawContinueButton paints: 300 px (scaled) wide, from
                // 200 to 300 px (scaled) below the centre.
                val continueButtonRect = RectF(
                    width / 2f - 150 * scaleFactor,
                    height / 2f + 200 * scaleFactor,
                    width / 2f + 150 * scaleFactor,
                    height / 2f + 300 * scaleFactor
                )
                if (continueButtonRect.contains(event.x, event.y)) {
                    // Set before dispose, so a resumeGame that arrives while the activity switches
                    // levels returns at once instead of restarting the loops.
                    isAdvancingLevel = true
                    dispose()
                    (context as MainActivity).onContinueToNextLevel()
                    return true
                }
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Only a press after defeat is tested against the buttons. A press anywhere else
                // still records the touch point.
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    }
                    if (exitButtonRect.contains(event.x, event.y)) {
                        // Stops the victory track before going to the menu. The safe cast means a
                        // context that is not a MainActivity just ignores the tap, and disposal
                        // then happens in onDetachedFromWindow when the view leaves the window.
                        victoryMediaPlayer?.stop()
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // Records where a drag starts. ACTION_MOVE moves the ship by the finger's change
                // from this point, not to the finger's position.
                lastTouchX = event.x
                lastTouchY = event.y
            }

            MotionEvent.ACTION_MOVE -> {
                if (!gameOver) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY

                    // Lets the ship hang up to 85 px past each edge. With width 2000 and player
                    // width 200, x stays within [-85, 1885].
                    player.x = (player.x + dx).coerceIn(-85f, width - player.width + 85f)
                    player.y = (player.y + dy).coerceIn(-85f, height - player.height + 85f)

                    // Moving the anchor after every event means each move applies only the change
                    // since the previous event.
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }

        return true
    }

    /**
     * Spawns one shot at the ship's right edge. Its size and image flag follow isUsingMissile at
     * the moment of firing, while the damage it deals is read from the flag in checkCollisions at
     * impact.
     */
    private fun fireBullet() {
        val width =
            if (isUsingMissile) GameBalance.missileWidth(scaleFactor) else GameBalance.playerBulletWidth(
                scaleFactor
            )
        val height =
            if (isUsingMissile) GameBalance.missileHeight(scaleFactor) else GameBalance.playerBulletHeight(
                scaleFactor
            )
        val x = player.x + player.width
        // y is the ship's centre minus half the shot's height, so the middle of the shot lines up
        // with the middle of the ship.
        val y = player.y + player.height / 2f - height / 2f
        bullets.add(
            Bullet7(
                x = x,
                y = y,
                width = width,
                height = height,
                speed = bulletSpeed,
                hasImage = isUsingMissile
            )
        )
        // Plays at full volume on both channels, priority 1, no loop, normal rate.
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Starts a prize at the top edge at a random x in [0, width - size), so it fits inside the
     * width. It falls 3 px (scaled) per tick, and catching it triggers activateSuperPower.
     */
    private fun dropPrize() {
        val size = GameBalance.pickupSize(scaleFactor)
        val prize = Prize(
            x = (Math.random() * (width - size)).toFloat(),
            y = 0f,
            width = size,
            height = size,
            speed = 3f * scaleFactor
        )
        prizes.add(prize)
    }

    /**
     * A shot is dropped once its left edge passes the view's right edge.
     */
    private fun updateBullets() {
        val iterator = bullets.iterator()
        while (iterator.hasNext()) {
            val b = iterator.next()
            b.x += b.speed * 2f
            if (b.x > width) iterator.remove()
        }
    }

    /**
     * Moves each bullet by (dx, dy) times speed. A bullet is removed once it is fully past the
     * left or top edge, or once its top-left corner passes the right or bottom edge.
     */
    private fun updateEnemyBullets() {
        val iterator = enemyBullets.iterator()
        while (iterator.hasNext()) {
            val b = iterator.next()
            b.x += b.dx * b.speed
            b.y += b.dy * b.speed
            if (b.x < -b.width || b.y < -b.height || b.x > width || b.y > height) {
                iterator.remove()
            }
        }
    }

    /**
     * Removed as soon as the top-left corner leaves the view. Because ring bullets start at the
     * boss centre, they vanish at an edge instead of sliding fully off.
     */
    private fun updateMotherBullets() {
        val iterator = motherBullets.iterator()
        while (iterator.hasNext()) {
            val b = iterator.next()
            b.x += b.dx * b.speed
            b.y += b.dy * b.speed
            if (b.x < 0 || b.x > width || b.y < 0 || b.y > height) {
                iterator.remove()
            }
        }
    }

    /**
     * Prizes fall straight down and are removed once their top passes the bottom edge.
     */
    private fun updatePrizes() {
        val iterator = prizes.iterator()
        while (iterator.hasNext()) {
            val p = iterator.next()
            p.y += p.speed
            if (p.y > height) iterator.remove()
        }
    }

    /**
     * Recovery pickups drift left at the speed of the enemy that dropped them, and vanish once
     * fully past the left edge.
     */
    private fun updateRecoverImages() {
        val iterator = recoveries.iterator()
        while (iterator.hasNext()) {
            val r = iterator.next()
            r.x -= r.speed
            if (r.x + r.width < 0) iterator.remove()
        }
    }

    /**
     * Missile pickups follow the same drift-left and removal rule.
     */
    private fun updateBalasImages() {
        val iterator = balas.iterator()
        while (iterator.hasNext()) {
            val b = iterator.next()
            b.x -= b.speed
            if (b.x + b.width < 0) iterator.remove()
        }
    }

    /**
     * Shield pickups follow the same drift-left and removal rule.
     */
    private fun updateShields() {
        val iterator = shields.iterator()
        while (iterator.hasNext()) {
            val s = iterator.next()
            s.x -= s.speed
            if (s.x + s.width < 0) iterator.remove()
        }
    }

    /**
     * Spawns at most one enemy per call, moves each enemy by its type's pattern, lets it fire on
     * its own timer and drops it once it is fully off the left edge. While the boss exists, no
     * enemy spawns, but enemies already on screen keep moving and firing.
     */
    private fun updateEnemies() {
        val currentTime = System.currentTimeMillis()
        if (enemies.size < maxEnemiesOnScreen && mother == null) {
            if (currentTime - lastEnemySpawnTime > enemySpawnInterval) {
                // Five equal bands of 0.2. For example, 0.45 falls in [0.4, 0.6) and gives
                // SPIRAL_ENEMY9, and any value from 0.8 up gives NORMAL9.
                val roll = Math.random()
                val newType = when {
                    roll < 0.2 -> EnemyType9.NEW_ENEMY9
                    roll < 0.4 -> EnemyType9.ZIGZAG_ENEMY9
                    roll < 0.6 -> EnemyType9.SPIRAL_ENEMY9
                    roll < 0.8 -> EnemyType9.SPECIAL_ENEMY9
                    else -> EnemyType9.NORMAL9
                }

                // Special and spiral enemies use the larger special size, and the other types use
                // the normal enemy size.
                val enemySize = if (newType == EnemyType9.SPECIAL_ENEMY9 || newType == EnemyType9.SPIRAL_ENEMY9) {
                    GameBalance.specialEnemySize(scaleFactor)
                } else {
                    GameBalance.enemySize(scaleFactor)
                }

                // Starts 50 px (scaled) beyond the right edge so it slides in, at a random y that
                // keeps it inside the height. Setting lastFireTime to now delays its first shot by
                // the full interval.
                val enemy = Enemy9(
                    x = width + 50f * scaleFactor,
                    y = (Math.random() * (height - enemySize)).toFloat(),
                    width = enemySize,
                    height = enemySize,
                    speed = 8.7f * scaleFactor,
                    lastFireTime = currentTime,
                    type = newType
                )
                enemies.add(enemy)
                lastEnemySpawnTime = currentTime
            }
        }

        globalTime += 0.05f
        val iterator = enemies.iterator()
        while (iterator.hasNext()) {
            val e = iterator.next()
            when (e.type) {
                EnemyType9.NORMAL9 -> {
                    e.x -= e.speed
                    // The vertical step depends on the current x: up to 20 px per tick, changing
                    // sign as x moves, which gives a wave.
                    e.y += (Math.sin(e.x * 0.05) * 20).toFloat()
                }
                EnemyType9.ZIGZAG_ENEMY9 -> {
                    e.x -= e.speed
                    // The vertical step depends on the enemy's own y, so each step feeds into the
                    // next. It is at most 20 px per tick.
                    e.y += (Math.cos(e.y * 0.05) * 20).toFloat()
                }
                EnemyType9.SPIRAL_ENEMY9 -> {
                    // Instead of moving left, this type homes on the player's top-left corner at
                    // half speed. The zero-distance check avoids dividing by zero when the two
                    // points coincide.
                    val dx = player.x - e.x
                    val dy = player.y - e.y
                    val distance = sqrt(dx * dx + dy * dy)
                    if (distance != 0f) {
                        val moveX = (player.x - e.x) / distance * e.speed
                        val moveY = (player.y - e.y) / distance * e.speed
                        e.x += moveX / 2f
                        e.y += moveY / 2f
                    }
                    e.angle += 0.1f
                }
                EnemyType9.NEW_ENEMY9 -> {
                    e.x -= e.speed
                    // Random vertical jitter of up to 5 px either way on each tick.
                    e.y += ((Math.random() - 0.5) * 10).toFloat()
                }
                EnemyType9.SPECIAL_ENEMY9 -> {
                    // Moves left at 0.55 of its speed while bobbing by up to 5 px per tick. angle
                    // grows 0.05 rad per tick, so one full bob takes about 126 ticks.
                    e.angle += 0.05f
                    e.x -= e.speed * 0.55f
                    e.y += sin(e.angle) * 5f
                }
            }

            // fireCount is incremented before the test. On turns where it is a multiple of 3, only
            // SPECIAL_ENEMY9 fires, as a three-way spread, and the other types fire nothing. On
            // every other turn each enemy fires one straight shot.
            if (currentTime - e.lastFireTime > enemyFireInterval) {
                e.fireCount++
                if (e.fireCount % 3 == 0) {
                    if (e.type == EnemyType9.SPECIAL_ENEMY9) {
                        // The spread uses dx of -0.5, 0 and 0.5 with dy = -1 at speed 19.5
                        // (scaled). At scale 1 the side bullets drift 9.75 px sideways per tick,
                        // and hasImage = true makes each one cost 15 health on a hit.
                        listOf(-0.5f, 0f, 0.5f).forEach { spread ->
                            enemyBullets.add(
                                Bullet7(
                                    x = e.x,
                                    y = e.y + e.height / 2f - GameBalance.enemyBulletHeight(scaleFactor)/2f,
                                    width = GameBalance.enemyBulletWidth(scaleFactor),
                                    height = GameBalance.enemyBulletHeight(scaleFactor),
                                    speed = 19.5f * scaleFactor,
                                    dx = spread,
                                    dy = -1f,
                                    hasImage = true
                                )
                            )
                        }
                    }
                } else {
                    // A plain shot goes straight up (dx 0, dy -1) from a third of the way down the
                    // enemy. It passes no hasImage, so its look and damage follow Bullet7's
                    // default for that flag.
                    enemyBullets.add(
                        Bullet7(
                            x = e.x,
                            y = e.y + e.height / 3f - GameBalance.enemyBulletHeight(scaleFactor)/2f,
                            width = GameBalance.enemyBulletWidth(scaleFactor),
                            height = GameBalance.enemyBulletHeight(scaleFactor),
                            speed = 19.5f * scaleFactor,
                            dx = 0f,
                            dy = -1f
                        )
                    )
                }
                // Reset after every turn that passes the interval, including turns where a
                // non-special enemy fired nothing.
                e.lastFireTime = currentTime
            }

            // Removed once the right edge is past the left side of the view. An enemy still on
            // screen stays in the list.
            if (e.x + e.width < 0) iterator.remove()
        }
    }

    /**
     * Advances the boss along its circular orbit, and fires a ring once more than 1450 ms have
     * passed since the last one.
     */
    private fun updateMotherShip() {
        mother?.let { mother ->
            mother.angle += mother.rotationSpeed
            // The position is computed from the angle rather than stepped, so the boss stays
            // exactly on the orbit. At angle 0 its centre is orbitRadius to the right of centerX,
            // so the first tick after spawning moves the boss from its spawn spot onto the orbit.
            mother.x = mother.centerX + mother.orbitRadius * cos(mother.angle) - mother.width / 2f
            mother.y = mother.centerY + mother.orbitRadius * sin(mother.angle) - mother.height / 2f

            if (System.currentTimeMillis() - mother.lastFireTime > motherFireInterval) {
                fireMotherBulletsSpiral(mother)
                mother.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Fires 44 bullets from the boss centre at equal speed, 360/44 ≈ 8.18 degrees apart, so they
     * spread out as a growing ring.
     */
    private fun fireMotherBulletsSpiral(mother: Mother11) {
        val cx = mother.x + mother.width / 2f
        val cy = mother.y + mother.height / 2f
        val bulletCount = 44
        val angleIncrement = 360f / bulletCount

        val dm = GameBalance.orbitMissileSize(scaleFactor)

        for (i in 0 until bulletCount) {
            // Turns the ring with the clock at one degree per 10 ms, wrapping every 3.6 s. A ring
            // fired 1234 ms past a multiple of 3600 starts at 123.4 degrees.
            val currentAngle = (System.currentTimeMillis() % 3600) / 10f
            val angle = Math.toRadians((i * angleIncrement + currentAngle).toDouble())
            val dirX = cos(angle).toFloat()
            val dirY = sin(angle).toFloat()
            // Each bullet starts with its top-left corner at the boss centre.
            motherBullets.add(
                BulletMother7(
                    x = cx,
                    y = cy,
                    width = dm,
                    height = dm,
                    speed = 11f * scaleFactor,
                    dx = dirX,
                    dy = dirY,
                    hasImage = true
                )
            )
        }

        // One sound per ring, not per bullet.
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Creates the boss with 5200 health near the right edge, vertically centred, then sets up its
     * orbit and its crown. The crown is built around this spawn position.
     */
    private fun spawnMother() {
        val bsize = GameBalance.bossSize(width, height, scaleFactor)
        mother = Mother11(
            x = width - bsize - 40f * scaleFactor,
            y = height / 2f - bsize / 2f,
            width = bsize,
            height = bsize,
            speed = 6.3799996f * scaleFactor,
            health = 5200,
            maxHealth = 5200
        )
        // mother must already be assigned here, because both initializers act only through
        // mother?.let.
        initializeMotherMovement()
        initializeMotherCrownMissiles()
    }

    /**
     * Prize effect. It clears every enemy, crown missile, enemy bullet and boss bullet with an
     * explosion each, counts each enemy as a kill with the same drops as a bullet kill, then takes
     * 20% of max health from the boss.
     */
    private fun activateSuperPower() {
        // Copied before clearing, so the drops can still use each enemy's position and speed.
        val enemiesToDestroy = enemies.toList()
        enemies.clear()
        enemyCrownMissiles.forEach { missile -> createExplosion(missile.x, missile.y) }
        enemyCrownMissiles.clear()
        motherCrownMissiles.forEach { missile -> createExplosion(missile.x, missile.y) }
        motherCrownMissiles.clear()

        enemiesToDestroy.forEach { enemy ->
            createExplosion(enemy.x, enemy.y)
            // Kills counted here do not call spawnMother. The 240-kill check runs only on bullet
            // kills, so a count pushed past 240 here waits for the next one.
            enemyDestroyedCount++
            when (enemy.type) {
                EnemyType9.NEW_ENEMY9 -> {
                    // At most three recovery pickups exist at once. Further kills of this type add
                    // none until one is caught or leaves the view.
                    newEnemiesDestroyed++
                    if (recoveries.size < 3) {
                        recoveries.add(
                            Recuperacion(
                                x = enemy.x,
                                y = enemy.y,
                                width = GameBalance.pickupSize(scaleFactor),
                                height = GameBalance.pickupSize(scaleFactor),
                                speed = enemy.speed
                            )
                        )
                    }
                }
                EnemyType9.SPECIAL_ENEMY9 -> {
                    balas.add(
                        BalaGrande(
                            x = enemy.x,
                            y = enemy.y,
                            width = GameBalance.pickupSize(scaleFactor),
                            height = GameBalance.pickupSize(scaleFactor),
                            speed = enemy.speed
                        )
                    )
                }
                EnemyType9.SPIRAL_ENEMY9 -> {
                    shields.add(
                        ShieldItem(
                            x = enemy.x,
                            y = enemy.y,
                            width = GameBalance.pickupSize(scaleFactor),
                            height = GameBalance.pickupSize(scaleFactor),
                            speed = enemy.speed
                        )
                    )
                }
                else -> { /* NORMAL: sin drop */ }
            }
        }

        enemyBullets.forEach { bullet -> createExplosion(bullet.x, bullet.y) }
        enemyBullets.clear()
        motherBullets.forEach { bullet -> createExplosion(bullet.x, bullet.y) }
        motherBullets.clear()

        // 20% of 5200 is 1040, so five prizes alone take the boss from full health to zero.
        mother?.let { boss ->
            boss.health -= (boss.maxHealth * 0.2f).toInt()
            if (boss.health <= 0) {
                destroyMother()
            }
        }

        // One final-explosion sound for the whole effect, on top of the sounds from each
        // explosion.
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * An explosion stays visible for 800 ms from its startTime and is then removed.
     */
    private fun updateExplosions() {
        val currentTime = System.currentTimeMillis()
        val iterator = explosions.iterator()
        while (iterator.hasNext()) {
            val explosion = iterator.next()
            if (currentTime - explosion.startTime > 800) iterator.remove()
        }
    }

    /**
     * Resolves hits for this tick. Player bullets are tested against crown missiles, enemies and
     * the boss; then enemy bullets, boss bullets and boss contact are tested against the player;
     * then pickups against the player. Nothing runs after victory, defeat or disposal.
     */
    private fun checkCollisions() {
        if (victory || gameOver || isDisposed) return

        val currentTime = System.currentTimeMillis()

        val bulletIterator = bullets.iterator()
        while (bulletIterator.hasNext()) {
            val b = bulletIterator.next()
            // Each player bullet hits at most one target, tested in this order: boss crown, enemy
            // crown, enemies, boss. Once collisionDetected is set, the later groups are skipped.
            var collisionDetected = false

            val motherMissileIterator = motherCrownMissiles.iterator()
            while (motherMissileIterator.hasNext()) {
                val missile = motherMissileIterator.next()
                val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                val crownRect = RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height)
                if (RectF.intersects(bulletRect, crownRect)) {
                    bulletIterator.remove()
                    createExplosion(missile.x, missile.y)
                    motherMissileIterator.remove()
                    collisionDetected = true
                    // break is required here. Calling bulletIterator.remove() a second time for
                    // the same bullet would throw IllegalStateException.
                    break
                }
            }

            if (!collisionDetected) {
                val enemyMissileIterator = enemyCrownMissiles.iterator()
                while (enemyMissileIterator.hasNext()) {
                    val missile = enemyMissileIterator.next()
                    val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                    val crownRect = RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height)
                    if (RectF.intersects(bulletRect, crownRect)) {
                        bulletIterator.remove()
                        createExplosion(missile.x, missile.y)
                        enemyMissileIterator.remove()
                        collisionDetected = true
                        break
                    }
                }
            }

            if (!collisionDetected) {
                val enemyIterator = enemies.iterator()
                while (enemyIterator.hasNext()) {
                    val e = enemyIterator.next()
                    val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                    val enemyRect = RectF(e.x, e.y, e.x + e.width, e.y + e.height)
                    if (RectF.intersects(bulletRect, enemyRect)) {
                        bulletIterator.remove()
                        // Damage follows isUsingMissile at impact, not the shot's size: 30 per
                        // plain hit, 90 with missiles.
                        val damage = if (isUsingMissile) 90 else 30
                        e.health -= damage

                        // Drops on a kill: NEW_ENEMY9 gives a recovery (capped at three),
                        // SPECIAL_ENEMY9 a missile pickup and SPIRAL_ENEMY9 a shield. NORMAL9 and
                        // ZIGZAG_ENEMY9 drop nothing.
                        if (e.health <= 0) {
                            if (e.type == EnemyType9.NEW_ENEMY9) {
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
                            if (e.type == EnemyType9.SPECIAL_ENEMY9) {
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
                            if (e.type == EnemyType9.SPIRAL_ENEMY9) {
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
                            enemyIterator.remove()
                            // Crown missiles linked to this enemy are removed together with it.
                            enemyCrownMissiles.removeAll { it.parentEnemy == e }
                            createExplosion(e.x, e.y)
                            // The boss spawns on the bullet kill that brings the count to 240 or
                            // more while no boss exists.
                            enemyDestroyedCount++
                            if (enemyDestroyedCount >= 240 && mother == null) {
                                spawnMother()
                            }
                        } else {
                            // A hit that does not kill shows a half-size explosion at the bullet,
                            // 100 x 85 px at scale 1, with sound at 0.75 volume.
                            createExplosion(b.x, b.y, 0.5f)
                        }
                        collisionDetected = true
                        break
                    }
                }
            }

            if (!collisionDetected) {
                mother?.let { boss ->
                    val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                    val bossRect = RectF(boss.x, boss.y, boss.x + boss.width, boss.y + boss.height)
                    // Boss hits use the boss's full bounding rectangle.
                    if (RectF.intersects(bulletRect, bossRect)) {
                        bulletIterator.remove()
                        createExplosion(boss.x, boss.y)
                        // Every hit counts toward the 200-hit limit, whatever damage it does.
                        motherShotCount++
                        val damage = if (isUsingMissile) 60 else 20
                        boss.health -= damage

                        // Either limit ends the fight. Plain shots at 20 would need 260 hits for
                        // 5200 health, so the 200-hit cap ends it first. Missiles at 60 bring
                        // health to zero after 87 hits.
                        if (motherShotCount >= 200 || boss.health <= 0) {
                            destroyMother()
                        }
                    }
                }
            }
        }

        // An enemy bullet that reaches the player is removed even while the shield is up; the
        // shield only skips the damage.
        val enemyBulletIterator = enemyBullets.iterator()
        while (enemyBulletIterator.hasNext()) {
            val b = enemyBulletIterator.next()
            val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bulletRect, playerRect)) {
                enemyBulletIterator.remove()
                if (!isShieldActive) {
                    // Bullets with hasImage cost 15 health and all others cost 10.
                    val damage = if (b.hasImage) 15 else 10
                    player.health -= damage
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) {
                        endGame()
                    }
                }
            }
        }

        val motherBulletIterator = motherBullets.iterator()
        while (motherBulletIterator.hasNext()) {
            val b = motherBulletIterator.next()
            val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bulletRect, playerRect)) {
                motherBulletIterator.remove()
                if (!isShieldActive) {
                    // Every boss bullet that gets through costs a flat 25 health.
                    player.health -= 25
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) {
                        endGame()
                    }
                }
            }
        }

        // jugador vs nave madre (contacto)
        mother?.let { boss ->
            val motherRect = RectF(boss.x, boss.y, boss.x + boss.width, boss.y + boss.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(motherRect, playerRect)) {
                // Contact costs 20 health at most once per 1000 ms. While the shield is up the
                // timestamp is not updated, so damage lands on the first tick of contact after the
                // shield ends, provided a second has passed since the last contact damage.
                if (!isShieldActive && currentTime - lastMotherCollisionTime >= collisionCooldown) {
                    player.health -= 20
                    createExplosion(player.x, player.y)
                    lastMotherCollisionTime = currentTime
                    if (player.health <= 0) {
                        endGame()
                    }
                }
            }
        }

        val prizeIterator = prizes.iterator()
        while (prizeIterator.hasNext()) {
            val prize = prizeIterator.next()
            val prizeRect = RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(prizeRect, playerRect)) {
                // The prize is removed before the effect runs. activateSuperPower does not touch
                // prizes, so this iterator stays valid, and the drops it adds are tested by the
                // pickup loops below in the same tick.
                prizeIterator.remove()
                activateSuperPower()
            }
        }

        val shieldIterator = shields.iterator()
        while (shieldIterator.hasNext()) {
            val shield = shieldIterator.next()
            val shieldRect = RectF(shield.x, shield.y, shield.x + shield.width, shield.y + shield.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(shieldRect, playerRect)) {
                shieldIterator.remove()
                // Catching a second shield while one is active restarts the 10 s from now; it does
                // not add to the time left.
                isShieldActive = true
                shieldStartTime = currentTime
            }
        }

        val recoveryIterator = recoveries.iterator()
        while (recoveryIterator.hasNext()) {
            val recovery = recoveryIterator.next()
            val recoveryRect = RectF(recovery.x, recovery.y, recovery.x + recovery.width, recovery.y + recovery.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(recoveryRect, playerRect)) {
                recoveryIterator.remove()
                // Adds 10 health, capped at maxHealth. For example, 95 of 100 becomes 100.
                player.health = (player.health + 10).coerceAtMost(player.maxHealth)
            }
        }

        val ammoIterator = balas.iterator()
        while (ammoIterator.hasNext()) {
            val bala = ammoIterator.next()
            val balaRect = RectF(bala.x, bala.y, bala.x + bala.width, bala.y + bala.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(balaRect, playerRect)) {
                ammoIterator.remove()
                // Switches all later shots to missiles.
                isUsingMissile = true
            }
        }
    }

    /**
     * Marks defeat, plays the final explosion, schedules the defeat sound one second later on the
     * handler, and requests the redraw that shows the defeat screen. dispose removes all handler
     * messages, so disposing within that second drops the defeat sound.
     */
    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000)
        invalidate()
    }

    /**
     * Asks the host activity to reload this level. The cast requires the context to be a
     * MainActivity.
     */
    private fun restartGame() {
        (context as MainActivity).onContinueToSameLevel()
    }

    /**
     * Adds a sprite of 200 x 170 px times intensity and scale with its top-left corner at (x, y),
     * lasting 800 ms. The sound plays at intensity/2 + 0.5 volume: 0.5 gives 0.75, 1 gives 1.0 and
     * 2 gives 1.5.
     */
    private fun createExplosion(x: Float, y: Float, soundVolumeIntensity: Float = 1.0f) {
        val explosion = Explosion(
            x = x,
            y = y,
            width = 200 * soundVolumeIntensity * scaleFactor,
            height = 170 * soundVolumeIntensity * scaleFactor,
            startTime = System.currentTimeMillis(),
            duration = 800
        )
        explosions.add(explosion)
        soundPool?.play(explosionSoundId, (soundVolumeIntensity / 2 + 0.5f), (soundVolumeIntensity / 2 + 0.5f), 1, 0, 1f)
    }

    /**
     * Shows a double-size explosion at the boss, clears mother and sets victory. Because of the
     * null check, a second call in the same tick does nothing.
     */
    private fun destroyMother() {
        mother?.let { boss ->
            createExplosion(boss.x, boss.y, 2f)
            mother = null
            victory = true
            invalidate()
        }
    }

    /**
     * A red bar with a green fill in proportion to health over maxHealth. At scale 1, 60 of 100
     * fills 180 of the 300 px.
     */
    private fun drawPlayerHealthBar(canvas: Canvas) {
        val paint = Paint().apply { style = Paint.Style.FILL }
        val barWidth = 300 * scaleFactor
        val barHeight = 30 * scaleFactor
        val barLeft = 40f * scaleFactor
        val barTop = 40f * scaleFactor

        paint.color = Color.RED
        canvas.drawRect(barLeft, barTop, barLeft + barWidth, barTop + barHeight, paint)

        val healthWidth = barWidth * (player.health.toFloat() / player.maxHealth.toFloat())
        paint.color = Color.GREEN
        canvas.drawRect(barLeft, barTop, barLeft + healthWidth, barTop + barHeight, paint)
    }

    /**
     * Drawn only while the boss exists, in the top-right corner with a yellow fill. 2600 of 5200
     * fills half the bar.
     */
    private fun drawMotherHealthBar(canvas: Canvas) {
        mother?.let { boss ->
            val paint = Paint().apply { style = Paint.Style.FILL }
            val barWidth = 300 * scaleFactor
            val barHeight = 30 * scaleFactor
            val barLeft = width - barWidth - 40f * scaleFactor
            val barTop = 40f * scaleFactor

            paint.color = Color.RED
            canvas.drawRect(barLeft, barTop, barLeft + barWidth, barTop + barHeight, paint)

            val healthWidth = barWidth * (boss.health.toFloat() / boss.maxHealth.toFloat())
            paint.color = Color.YELLOW
            canvas.drawRect(barLeft, barTop, barLeft + healthWidth, barTop + barHeight, paint)
        }
    }

    private fun drawPlayer(canvas: Canvas) {
        canvas.drawBitmap(
            playerShip,
            null,
            RectF(player.x, player.y, player.x + player.width, player.y + player.height),
            null
        )
    }

    /**
     * The shield image is drawn 20 px larger than the ship on every side, and that margin is not
     * scaled.
     */
    private fun drawPlayerShield(canvas: Canvas) {
        val shieldRect = RectF(
            player.x - 20,
            player.y - 20,
            player.x + player.width + 20,
            player.y + player.height + 20
        )
        canvas.drawBitmap(shieldItemImage, null, shieldRect, null)
    }

    /**
     * The missile image is used only for a shot fired with hasImage while isUsingMissile is still
     * true. Every other shot is drawn as a white rectangle.
     */
    private fun drawBullets(canvas: Canvas) {
        bullets.forEach { b ->
            if (isUsingMissile && b.hasImage) {
                canvas.drawBitmap(
                    balaGrandeImage, null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                    null
                )
            } else {
                val paint = Paint().apply { color = Color.WHITE }
                canvas.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, paint)
            }
        }
    }

    /**
     * Bullets with hasImage use the bullet image, and the others are drawn as red rectangles.
     */
    private fun drawEnemyBullets(canvas: Canvas) {
        enemyBullets.forEach { bullet ->
            if (bullet.hasImage) {
                canvas.drawBitmap(
                    bulletDiagonalImage,
                    null,
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    null
                )
            } else {
                val paint = Paint().apply { color = Color.RED }
                canvas.drawRect(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height, paint)
            }
        }
    }

    /**
     * fireMotherBulletsSpiral sets hasImage = true, so the yellow rectangle is drawn only for boss
     * bullets created without that flag.
     */
    private fun drawMotherBullets(canvas: Canvas) {
        motherBullets.forEach { bullet ->
            if (bullet.hasImage) {
                canvas.drawBitmap(
                    bulletDiagonalImage,
                    null,
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    null
                )
            } else {
                val paint = Paint().apply { color = Color.YELLOW }
                canvas.drawRect(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height, paint)
            }
        }
    }

    /**
     * The when is an expression with no else, so it has to cover every EnemyType9 value; adding a
     * type means adding its bitmap here.
     */
    private fun drawEnemies(canvas: Canvas) {
        for (e in enemies) {
            val enemyBitmap = when (e.type) {
                EnemyType9.NORMAL9 -> enemyShip
                EnemyType9.ZIGZAG_ENEMY9 -> zigzagEnemyShipBitmap
                EnemyType9.SPIRAL_ENEMY9 -> spiralEnemyShipBitmap
                EnemyType9.NEW_ENEMY9 -> newEnemyShip
                EnemyType9.SPECIAL_ENEMY9 -> specialEnemyShipBitmap
            }

            canvas.drawBitmap(
                enemyBitmap,
                null,
                RectF(e.x, e.y, e.x + e.width, e.y + e.height),
                null
            )

            // A 5 px bar sits 10 px above each enemy whose maxHealth is above 1, with green
            // filling the share of health left.
            if (e.maxHealth > 1) {
                val paint = Paint()
                paint.color = Color.RED
                canvas.drawRect(e.x, e.y - 10, e.x + e.width, e.y - 5, paint)
                paint.color = Color.GREEN
                canvas.drawRect(e.x, e.y - 10, e.x + e.width * (e.health.toFloat() / e.maxHealth.toFloat()), e.y - 5, paint)
            }
        }
    }

    private fun drawMotherShip(canvas: Canvas) {
        mother?.let { boss ->
            canvas.drawBitmap(
                motherShip,
                null,
                RectF(boss.x, boss.y, boss.x + boss.width, boss.y + boss.height),
                null
            )
        }
    }

    private fun drawPrizes(canvas: Canvas) {
        prizes.forEach { prize ->
            canvas.drawBitmap(
                prizeImage,
                null,
                RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height),
                null
            )
        }
    }

    private fun drawExplosions(canvas: Canvas) {
        explosions.forEach { explosion ->
            canvas.drawBitmap(
                explosionImage,
                null,
                RectF(explosion.x, explosion.y, explosion.x + explosion.width, explosion.y + explosion.height),
                null
            )
        }
    }

    private fun drawRecoverImages(canvas: Canvas) {
        recoveries.forEach { r ->
            canvas.drawBitmap(
                recoveryImage,
                null,
                RectF(r.x, r.y, r.x + r.width, r.y + r.height),
                null
            )
        }
    }

    private fun drawBalasImages(canvas: Canvas) {
        balas.forEach { b ->
            canvas.drawBitmap(
                balaGrandeImage,
                null,
                RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                null
            )
        }
    }

    private fun drawShields(canvas: Canvas) {
        shields.forEach { s ->
            canvas.drawBitmap(
                shieldItemImage,
                null,
                RectF(s.x, s.y, s.x + s.width, s.y + s.height),
                null
            )
        }
    }

    /**
     * Draws the label and, below it, the kill count, both centred horizontally at 100 and 160 px
     * (scaled) from the top.
     */
    private fun drawEnemyDestroyedCounter(canvas: Canvas) {
        val labelPaint = Paint().apply {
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

        canvas.drawText("ENEMIGOS DESTRUIDOS:", width / 2f, 100f * scaleFactor, labelPaint)
        canvas.drawText("$enemyDestroyedCount", width / 2f, 160f * scaleFactor, numberPaint)
    }

    /**
     * Also draws the buttons, which sets the rectangles that onTouchEvent tests after defeat.
     */
    private fun drawGameOverText(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.RED
            textSize = 150f * scaleFactor
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(
            "PERDISTE",
            width / 2f,
            height / 2f,
            paint
        )
        drawButtons(canvas)
    }

    /**
     * Lays out two buttons 400 px wide (scaled), centred. In a 2000 x 1000 view at scale 1, retry
     * spans (800, 550) to (1200, 650) and exit spans (800, 700) to (1200, 800).
     */
    private fun drawButtons(canvas: Canvas) {
        val paint = Paint().apply {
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
        retryButtonRect.set(
            width / 2 - buttonWidth,
            height / 2 + buttonHeight,
            width / 2 + buttonWidth,
            height / 2 + 3 * buttonHeight
        )
        canvas.drawRect(retryButtonRect, paint)
        // The 15 px (scaled) offset lowers the text baseline so the label sits near the button's
        // vertical centre.
        canvas.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15f * scaleFactor, textPaint)

        exitButtonRect.set(
            width / 2 - buttonWidth,
            height / 2 + 4 * buttonHeight,
            width / 2 + buttonWidth,
            height / 2 + 6 * buttonHeight
        )
        canvas.drawRect(exitButtonRect, paint)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f * scaleFactor, textPaint)
    }

    /**
     * Draws the two-line message, starts the looping victory track if it is not already playing
     * and the game is not paused, and enables the continue button. Calling invalidate from inside
     * onDraw schedules another frame, so the overlay keeps redrawing even without the game loop.
     */
    private fun showVictoryMessage(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.rgb(255, 179, 72)
            textSize = 88f * scaleFactor
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        canvas.drawText(
            "NIVEL 14 COMPLETADO",
            width / 2f,
            height / 2f,
            paint
        )

        paint.apply {
            color = Color.WHITE
            textSize = 42f * scaleFactor
        }
        canvas.drawText(
            "PREPARATE PARA EL NIVEL 15",
            width / 2f,
            height / 2f + (95f * scaleFactor),
            paint
        )

        victoryMediaPlayer?.let {
            if (!isPaused && !it.isPlaying) it.start()
        }
        showContinueButton = true
        invalidate()
    }

    /**
     * Paints the continue button at the same place onTouchEvent tests: 300 px wide, from 200 to
     * 300 px below the centre, all scaled.
     */
    private fun drawContinueButton(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }

        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f * scaleFactor
            textAlign = Paint.Align.CENTER
        }

        val continueButtonRect = RectF(
            width / 2 - 150 * scaleFactor,
            height / 2 + 200 * scaleFactor,
            width / 2 + 150 * scaleFactor,
            height / 2 + 300 * scaleFactor
        )

        canvas.drawRect(continueButtonRect, paint)
        canvas.drawText("Continuar", continueButtonRect.centerX(), continueButtonRect.centerY() + 15f * scaleFactor, textPaint)
    }

    private fun showDevelopmentNote(canvas: Canvas) {
        val backgroundPaint = Paint().apply {
            color = Color.BLACK
            alpha = 200
        }
        val rect = RectF(
            50f * scaleFactor,
            height / 3f,
            width - 50f * scaleFactor,
            height / 2f + 100f * scaleFactor
        )
        canvas.drawRoundRect(rect, 50f * scaleFactor, 50f * scaleFactor, backgroundPaint)

        val textPaint = Paint().apply {
            color = Color.WHITE
            textSize = 45f * scaleFactor
            textAlign = Paint.Align.CENTER
            style = Paint.Style.FILL
        }
        val messages = listOf(
            "Â¡Gracias por jugar!",
            "La aventura apenas comienza.",
            "Nuevos desafÃ­os y emociones te esperan.",
            "Â¿EstÃ¡s listo para enfrentarlos?",
            "Â¡Lo mejor estÃ¡ por venir!"
        )
        var textY = height / 3f + 50f * scaleFactor
        for (message in messages) {
            canvas.drawText(message, width / 2f, textY, textPaint)
            textY += 50f * scaleFactor
        }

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
            width / 2 - 150 * scaleFactor,
            height / 2 + 120 * scaleFactor,
            width / 2 + 150 * scaleFactor,
            height / 2 + 220 * scaleFactor
        )
        canvas.drawRect(continueButtonRect, buttonPaint)
        canvas.drawText("Â¡Continuar!", continueButtonRect.centerX(), continueButtonRect.centerY() + 15f * scaleFactor, buttonTextPaint)
    }

    /**
     * Stops all three loops and pauses every active sound. isPaused also makes onTouchEvent ignore
     * input, and it keeps the victory track from starting in showVictoryMessage.
     */
    override fun pauseGame() {
        isPaused = true
        stopLoops()
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    /**
     * Restarts the loops unless the view is disposed or leaving for the next level. The victory
     * track resumes only if the level was won.
     */
    override fun resumeGame() {
        if (isDisposed || isAdvancingLevel) return
        isPaused = false
        startLoops()
        soundPool?.autoResume()
        if (victory) victoryMediaPlayer?.start()
    }

    override fun resetGame() {
    }

    /**
     * Tears down once: it sets both flags, cancels every pending handler message including the
     * delayed defeat sound, then stops and releases the victory player and the sound pool and sets
     * them to null. Exceptions from stop or release are swallowed, so the remaining steps still
     * run.
     */
    override fun dispose() {
        if (isDisposed) return
        isDisposed = true
        isPaused = true
        stopLoops()
        handler.removeCallbacksAndMessages(null)
        try {
            victoryMediaPlayer?.stop()
            victoryMediaPlayer?.release()
        } catch (e: Exception) { }
        victoryMediaPlayer = null
        try {
            soundPool?.release()
        } catch (e: Exception) { }
        soundPool = null
    }

    /**
     * Leaving the window disposes the view, and after that resumeGame returns at once.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dispose()
    }

    /**
     * Hides the system bars each time the window regains focus. The cast requires a MainActivity
     * context.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) (context as MainActivity).hideSystemUI()
    }

    /**
     * Mutable position and size of one crown missile. parentEnemy links a missile to an enemy so
     * it can follow that enemy and be removed with it; it is null for the boss ring. As a data
     * class it compares by field values.
     */
    data class CrownMissile(
        var x: Float,
        var y: Float,
        var width: Float,
        var height: Float,
        val parentEnemy: Enemy9? = null
    )
}
