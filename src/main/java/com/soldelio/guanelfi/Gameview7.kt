/*
 * Runs one level of a side-scrolling shooter inside a custom View. Three self-reposting Handler
 * runnables on the main looper drive a 23 ms game tick, the player's auto-fire and a periodic
 * prize drop, while onDraw renders the scene and onTouchEvent drags the ship and handles the
 * end-screen buttons. Each tick moves every entity list, then checkCollisions applies damage,
 * pickups and kills to those same lists, and invalidate asks for a new frame. Handler callbacks,
 * drawing and touch all run on the main thread, so the lists are never used from two threads at
 * once. Enemies spawn until 75 kills bring in the mother ship, which halts spawning; destroying it
 * sets victory, the player's health reaching zero sets gameOver, and onDetachedFromWindow stops
 * the loops and releases the audio.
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
import com.soldelio.guanelfi.models.Enemy7
import com.soldelio.guanelfi.models.EnemyType7
import com.soldelio.guanelfi.models.Explosion
import com.soldelio.guanelfi.models.Mother7
import com.soldelio.guanelfi.models.Player
import com.soldelio.guanelfi.models.Prize
import com.soldelio.guanelfi.models.Recuperacion

import kotlin.math.sin

/**
 * pauseGame and resumeGame only flip isPaused, which every runnable reads on each tick, so the
 * loops keep reposting while paused and simply skip their work.
 */
class Gameview7(context: Context, attrs: AttributeSet? = null) : View(context, attrs), PauseableGameView {

    /**
     * Scaled to the exact view size in onSizeChanged; onDraw checks isInitialized because a frame
     * can be drawn before layout.
     */
    private lateinit var backgroundBitmap: Bitmap
    /**
     * Created in onSizeChanged. The runnables check isInitialized, but onDraw and onTouchEvent
     * read it directly, so they assume layout has already run.
     */
    private lateinit var player: Player

    // Bitmaps
    private val playerShip = BitmapFactory.decodeResource(resources, R.drawable.player7)
    /**
     * Every bitmap is decoded once at its natural size and stretched at draw time into the
     * entity's rectangle, through drawBitmap with a null source rect.
     */
    private val enemyShip = BitmapFactory.decodeResource(resources, R.drawable.mothership) // Enemigo 0
    private val newEnemyShip = BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_3) // Enemigo 1
    private val specialEnemyShipBitmap = BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_8)
    private val explosionImage = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip = BitmapFactory.decodeResource(resources, R.drawable.madre7)
    private val prizeImage = BitmapFactory.decodeResource(resources, R.drawable.prize)
    private val recoveryImage = BitmapFactory.decodeResource(resources, R.drawable.vida)
    /**
     * Used both for the missile pickups in balas and for player bullets fired while isUsingMissile
     * is set.
     */
    private val balaGrandeImage = BitmapFactory.decodeResource(resources, R.drawable.misil_6)
    /**
     * Shared by enemy bullets and mother bullets, but drawn only for those whose hasImage is true.
     */
    private val bulletDiagonalImage = BitmapFactory.decodeResource(resources, R.drawable.mother_bullet)

    // Listas de entidades
    private val bullets = mutableListOf<Bullet7>()
    /**
     * Holds the regular enemies' shots and the special enemies' three-shot bursts. hasImage tells
     * them apart, both for drawing and for damage: 15 for image bullets, 10 for plain ones.
     */
    private val enemyBullets = mutableListOf<Bullet7>()
    /**
     * Each of these that touches the player takes 25 health.
     */
    private val motherBullets = mutableListOf<BulletMother7>()
    private val enemies = mutableListOf<Enemy7>()
    /**
     * Null until 75 kills. While it is non-null no new enemies spawn, and destroyMother sets it
     * back to null together with victory.
     */
    private var mother: Mother7? = null
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()
    /**
     * Health pickups dropped by NEW_ENEMY7 kills. A new one is added only while fewer than 3 are
     * on screen.
     */
    private val recoveries = mutableListOf<Recuperacion>()
    /**
     * Missile pickups dropped by SPECIAL_ENEMY7 kills. Touching one sets isUsingMissile, and
     * nothing in this class sets it back to false.
     */
    private val balas = mutableListOf<BalaGrande>()

    // Variables de estado
    private var gameOver = false
    /**
     * Switches player bullets to missile size and image, and raises hit damage from 20 to 45 on
     * enemies and from 10 to 30 on the mother.
     */
    private var isUsingMissile = false
    /**
     * specialEnemySpawned and especial together limit special enemies to two. Once 5 NEW_ENEMY7
     * kills are reached, each spawn slot makes a special until especial reaches 2, and then the
     * flag closes that branch.
     */
    private var specialEnemySpawned = false
    private var especial = 0

    /**
     * Filled in by drawButtons on each game-over frame. onTouchEvent hit-tests against it, so
     * Retry responds only after that screen has been drawn at least once.
     */
    private val retryButtonRect = RectF()

    // Variables lógicas
    private var victory = false
    /**
     * Counts every player bullet that hits the mother. At 120 hits she is destroyed whatever her
     * remaining health.
     */
    private var motherShotCount = 0

    // CONTADORES
    private var newEnemiesDestroyed = 0
    /**
     * Counts every kill, whether by bullet or by super power. It is shown on screen, and a bullet
     * kill that finds it at 75 or more spawns the mother.
     */
    private var enemyDestroyedCount = 0

    /**
     * The sine for the wave-moving enemies is recomputed only every fifth tick. waveTimeNewEnemy
     * rises by 0.05 each time, so one full cycle takes 2π/0.05 ≈ 126 updates × 5 ≈ 628 ticks,
     * about 14.4 s at 23 ms per tick.
     */
    private var sineCounter = 0
    private var cachedSineValue = 0f

    // Tiempos
    private var lastEnemySpawnTime = 0L
    /**
     * Minimum gap between spawns. Spawning also stops while 10 enemies are alive or the mother
     * exists.
     */
    private val enemySpawnInterval = 1650L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS

    // TIEMPO DE DISPARO
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS

    private val motherFireInterval = 1400L
    private val prizeDropInterval = 25000L
    /**
     * Not scaled by density. updateBullets doubles it, so player bullets move 30 px per tick; the
     * mother's straight shot uses it with dx −1 and moves 15 px per tick.
     */
    private val bulletSpeed = 15f
    private val minimumHorizontalSpacing = 200f
    /**
     * With collisionCooldown this limits body contact with the mother to one 20-point hit per
     * second.
     */
    private var lastMotherCollisionTime = 0L
    /**
     * Phase of the mother's flight path, advanced 0.025 on each tick in which she exists.
     */
    private var waveTime = 0f
    private var waveTimeNewEnemy = 0f

    /**
     * Bound to the main looper, so every tick, shot, prize drop and the delayed defeat sound run
     * on the UI thread, the same thread as touch and drawing.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isPaused = false

    /**
     * Set on detach and checked first by every runnable and by onDraw, so no work touches the
     * released audio afterwards.
     */
    private var isDisposed = false

    /**
     * Moves everything first and then checks collisions, so hits are judged on this tick's
     * positions. It reposts itself 23 ms after finishing, so the real period is 23 ms plus the
     * tick's own work.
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
                checkCollisions()
                invalidate()
            }
            handler.postDelayed(this, 23)
        }
    }

    /**
     * Fires one player bullet every bulletFireInterval and stops firing, but keeps reposting, once
     * the game is won or lost.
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
     * Checks only the pause flag, so prizes are still added after victory or game over, though
     * onDraw no longer draws entities by then.
     */
    private val prizeRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            if (!isPaused) dropPrize()
            handler.postDelayed(this, prizeDropInterval)
        }
    }

    // Función dispose nativa de la interfaz
    override fun dispose() {
        // Releasing the handler, the sounds and the music happens in onDetachedFromWindow, not
        // here.
        super.dispose()
    }

    private val exitButtonRect = RectF() // Necesario para las coordenadas de "Salir"

    /**
     * The drag is relative: each move shifts the ship by the finger's change since the last event
     * instead of jumping to the finger.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Set to densityDpi / 270 in onSizeChanged, so a 480 dpi screen gives about 1.78. It stays 1
     * until then.
     */
    private var scaleFactor = 1f

    // SONIDO CONTROLADO
    private var soundPool: SoundPool? = SoundPool.Builder().setMaxStreams(5).build()
    /**
     * Nullable so that onDetachedFromWindow can release and null it; later play calls through ?.
     * then do nothing. It allows at most 5 simultaneous streams.
     */
    private var playerShootSoundId = 0
    private val collisionCooldown = 1000L
    private var motherShootSoundId = 0
    private var enemyShootSoundId = 0
    private var explosionSoundId = 0
    private var explosionFinalSoundId = 0
    private var defeatSoundId = 0
    private var victoryMediaPlayer: MediaPlayer? = null

    /**
     * Set by showVictoryMessage while drawing. onTouchEvent looks for the Continue tap only once
     * this is true.
     */
    private var showContinueButton = false

    init {
        // SoundPool.load returns an id at once and decodes in the background, so a sound played
        // right after construction may be silent.
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        enemyShootSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0
    }

    /**
     * The three loops start here, in the constructor, before onSizeChanged has created player. Their
     * ticks wait until it exists.
     */
    init {
        // The victory song loops once started. It is started from showVictoryMessage during
        // drawing, not at this point.
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(5.0f, 5.0f)
            isLooping = true
        }

        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    /**
     * Runs on first layout and on every later resize. Each time it rebuilds the background and a
     * fresh full player at the left edge, vertically centered, and clears the end flags, but it
     * keeps the entity lists and kill counters.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.mundo7)
        // Stretched to exactly w×h, so the image's aspect ratio is not kept.
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w, h, true)

        scaleFactor = resources.displayMetrics.densityDpi / 270f

        val playerWidth = GameBalance.advancedPlayerWidth(scaleFactor)
        val playerHeight = GameBalance.advancedPlayerHeight(scaleFactor)
        player = Player(
            x = scaleFactor * 15f,
            y = h / 2f - playerHeight / 2f,
            width = playerWidth,
            height = playerHeight,
            speed = scaleFactor * 15f
        )

        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    /**
     * Later draws paint over earlier ones, so the health bars sit beneath the entities. Once
     * gameOver or victory is set, only the background and the end screen are drawn.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (isDisposed) return

        if (::backgroundBitmap.isInitialized) {
            canvas.drawBitmap(backgroundBitmap, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
        }

        if (gameOver || victory) {
            if (gameOver) {
                drawGameOverText(canvas)
            }
        } else {
            drawPlayerHealthBar(canvas)
            drawMotherHealthBar(canvas)

            drawPlayer(canvas)
            drawBullets(canvas)
            drawEnemyBullets(canvas)
            drawMotherBullets(canvas)
            drawEnemies(canvas)
            drawMotherShip(canvas)
            drawPrizes(canvas)
            drawExplosions(canvas)
            drawRecoverImages(canvas)
            drawBalasImages(canvas)
            drawEnemyDestroyedCounter(canvas)
        }
        // showVictoryMessage sets showContinueButton during this frame and invalidates, so the
        // Continue button first appears on the next frame.
        if (victory) {
            showVictoryMessage(canvas)
            if (showContinueButton) drawContinueButton(canvas)
        }
    }

    /**
     * Draws the kill count centered near the top on every frame.
     */
    private fun drawEnemyDestroyedCounter(canvas: Canvas) {
        val titlePaint = Paint().apply {
            color = Color.YELLOW
            textSize = 50f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        val counterPaint = Paint().apply {
            color = Color.GREEN
            textSize = 60f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        canvas.drawText("DESTRUIDOS:", width / 2f, 100f, titlePaint)
        canvas.drawText(enemyDestroyedCount.toString(), width / 2f, 160f, counterPaint)
    }

    /**
     * Beyond the text, it starts the music unless paused, marks the Continue button as shown and
     * invalidates. As a result, every victory frame requests another one while victory stays set.
     */
    private fun showVictoryMessage(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.BLUE
            textSize = 100f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("HAS GANADO", width / 2f, height / 2f, paint)
        paint.apply {
            color = Color.GREEN
            textSize = 50f
        }
        canvas.drawText("SIGUIENTE NIVEL", width / 2f, height / 2f + 100f, paint)

        victoryMediaPlayer?.apply {
            if (!isPaused && !isPlaying) start()
        }

        showContinueButton = true
        invalidate()
    }

    private fun drawContinueButton(canvas: Canvas) {
        val buttonPaint = Paint().apply { color = Color.GREEN; style = Paint.Style.FILL }
        val textPaint = Paint().apply { color = Color.BLACK; textSize = 50f; textAlign = Paint.Align.CENTER }

        // onTouchEvent rebuilds this same rectangle, so the two must stay in step. On a 1920×1080
        // view it spans x 810–1110 and y 740–840.
        val buttonRect = RectF((width / 2 - 150).toFloat(), (height / 2 + 200).toFloat(), (width / 2 + 150).toFloat(), (height / 2 + 300).toFloat())
        canvas.drawRect(buttonRect, buttonPaint)
        // The +15 lowers the baseline so the 50 px text looks vertically centered in the button.
        canvas.drawText("Continuar", buttonRect.centerX(), buttonRect.centerY() + 15f, textPaint)
    }

    private fun drawGameOverText(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.RED
            textSize = 150f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("PERDISTE", width / 2f, height / 2f, paint)

        drawButtons(canvas)
    }

    private fun drawButtons(canvas: Canvas) {
        val buttonPaint = Paint().apply { color = Color.GREEN; style = Paint.Style.FILL }
        val textPaint = Paint().apply { color = Color.BLACK; textSize = 50f; textAlign = Paint.Align.CENTER }

        // On a 1920×1080 view Retry spans x 760–1160, y 590–690, and Exit spans y 740–840 across
        // the same width.
        retryButtonRect.set((width / 2 - 200).toFloat(), (height / 2 + 50).toFloat(), (width / 2 + 200).toFloat(), (height / 2 + 150).toFloat())
        canvas.drawRect(retryButtonRect, buttonPaint)
        canvas.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15f, textPaint)

        exitButtonRect.set((width / 2 - 200).toFloat(), (height / 2 + 200).toFloat(), (width / 2 + 200).toFloat(), (height / 2 + 300).toFloat())
        canvas.drawRect(exitButtonRect, buttonPaint)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f, textPaint)
    }

    /**
     * A fixed 300 px bar from x 40 to 340, whose green part grows with health / maxHealth. e.g. 60
     * of 100 ends the green at 40 + 180 = 220.
     */
    private fun drawPlayerHealthBar(c: Canvas) {
        val p = Paint().apply { style = Paint.Style.FILL }
        p.color = Color.RED
        c.drawRect(40f, 40f, 340f, 70f, p)
        val frac = player.health.toFloat() / player.maxHealth
        val hp = 40f + (300f * frac)
        p.color = Color.GREEN
        c.drawRect(40f, 40f, hp, 70f, p)
    }

    private fun drawMotherHealthBar(c: Canvas) {
        // The same bar mirrored against the right edge, shown only while the mother exists.
        mother?.let { boss ->
            val p = Paint().apply { style = Paint.Style.FILL }
            p.color = Color.RED
            c.drawRect(width - 340f, 40f, width - 40f, 70f, p)
            val frac = boss.health.toFloat() / boss.maxHealth
            val hp = width - 340f + (300f * frac)
            p.color = Color.YELLOW
            c.drawRect(width - 340f, 40f, hp, 70f, p)
        }
    }

    private fun drawPlayer(c: Canvas) {
        c.drawBitmap(
            playerShip,
            null,
            RectF(player.x, player.y, player.x + player.width, player.y + player.height),
            null
        )
    }

    private fun drawBullets(c: Canvas) {
        for (b in bullets) {
            // Needs both flags, so bullets fired before the missile pickup still draw as cyan
            // rectangles.
            if (isUsingMissile && b.hasImage) {
                c.drawBitmap(
                    balaGrandeImage,
                    null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                    null
                )
            } else {
                val p = Paint().apply { color = Color.CYAN }
                c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p)
            }
        }
    }

    private fun drawEnemyBullets(c: Canvas) {
        for (b in enemyBullets) {
            if (b.hasImage) {
                c.drawBitmap(
                    bulletDiagonalImage,
                    null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                    null
                )
            } else {
                val p = Paint().apply { color = Color.RED }
                c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p)
            }
        }
    }

    private fun drawMotherBullets(c: Canvas) {
        for (mb in motherBullets) {
            if (mb.hasImage) {
                c.drawBitmap(
                    bulletDiagonalImage,
                    null,
                    RectF(mb.x, mb.y, mb.x + mb.width, mb.y + mb.height),
                    null
                )
            } else {
                val p = Paint().apply { color = Color.YELLOW }
                c.drawRect(mb.x, mb.y, mb.x + mb.width, mb.y + mb.height, p)
            }
        }
    }

    private fun drawEnemies(c: Canvas) {
        for (e in enemies) {
            val currentEnemyShip = when (e.type) {
                EnemyType7.NORMAL7 -> enemyShip           // Enemigo 0
                EnemyType7.NEW_ENEMY7 -> newEnemyShip     // Enemigo 1
                EnemyType7.SPECIAL_ENEMY7 -> specialEnemyShipBitmap
            }
            c.drawBitmap(
                currentEnemyShip,
                null,
                RectF(e.x, e.y, e.x + e.width, e.y + e.height),
                null
            )
            // One-hit enemies get no bar. Otherwise a 5 px strip sits 10 px above the ship, with a
            // green width of width × health/maxHealth; e.g. half health on a 100 px ship gives 50
            // px.
            if (e.maxHealth > 1) {
                val p = Paint()
                p.color = Color.RED
                c.drawRect(e.x, e.y - 10f, e.x + e.width, e.y - 5f, p)
                p.color = Color.GREEN
                val frac = e.health.toFloat() / e.maxHealth
                c.drawRect(e.x, e.y - 10f, e.x + e.width * frac, e.y - 5f, p)
            }
        }
    }

    private fun drawMotherShip(c: Canvas) {
        mother?.let { b ->
            c.drawBitmap(
                motherShip,
                null,
                RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                null
            )
        }
    }

    private fun drawPrizes(c: Canvas) {
        for (pr in prizes) {
            c.drawBitmap(
                prizeImage,
                null,
                RectF(pr.x, pr.y, pr.x + pr.width, pr.y + pr.height),
                null
            )
        }
    }

    private fun drawExplosions(c: Canvas) {
        for (ex in explosions) {
            c.drawBitmap(
                explosionImage,
                null,
                RectF(ex.x, ex.y, ex.x + ex.width, ex.y + ex.height),
                null
            )
        }
    }

    private fun drawRecoverImages(c: Canvas) {
        for (r in recoveries) {
            c.drawBitmap(
                recoveryImage,
                null,
                RectF(r.x, r.y, r.x + r.width, r.y + r.height),
                null
            )
        }
    }

    private fun drawBalasImages(c: Canvas) {
        for (g in balas) {
            c.drawBitmap(
                balaGrandeImage,
                null,
                RectF(g.x, g.y, g.x + g.width, g.y + g.height),
                null
            )
        }
    }

    private fun updateBullets() {
        val it = bullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            // The bullet is removed once its left edge passes the view's right edge.
            b.x += (b.speed * 2f)
            if (b.x > width) it.remove()
        }
    }

    private fun updateEnemyBullets() {
        val it = enemyBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            // Direction components are not normalized, so a bullet with dx and dy both ±1 covers
            // speed×√2 per tick. It is removed only when fully off the top or left, or when its
            // corner passes the right or bottom edge.
            b.x += b.dx * b.speed
            b.y += b.dy * b.speed
            if (b.x < -b.width || b.y < -b.height || b.x > width || b.y > height) it.remove()
        }
    }

    private fun updateMotherBullets() {
        val it = motherBullets.iterator()
        while (it.hasNext()) {
            val mb = it.next()
            mb.x += mb.dx * mb.speed
            mb.y += mb.dy * mb.speed
            // Removed as soon as the top-left corner leaves the view, on any side.
            if (mb.x < 0f || mb.x > width || mb.y < 0f || mb.y > height) it.remove()
        }
    }

    private fun updatePrizes() {
        val it = prizes.iterator()
        while (it.hasNext()) {
            val pr = it.next()
            // Falls straight down and is removed once its top passes the bottom edge.
            pr.y += pr.speed
            if (pr.y > height) it.remove()
        }
    }

    private fun updateRecoverImages() {
        val it = recoveries.iterator()
        while (it.hasNext()) {
            val r = it.next()
            // Drifts left at the speed of the enemy that dropped it and is removed once fully off
            // the left edge.
            r.x -= r.speed
            if (r.x + r.width < 0f) it.remove()
        }
    }

    private fun updateBalasImages() {
        val it = balas.iterator()
        while (it.hasNext()) {
            val g = it.next()
            g.x -= g.speed
            if (g.x + g.width < 0f) it.remove()
        }
    }

    /**
     * Spawns at most one enemy per call, then advances the shared wave, then moves and fires every
     * enemy. Enemies enter at x = width with a random top in [0, height − size).
     */
    private fun updateEnemies() {
        val now = System.currentTimeMillis()

        // Lógica de aparición
        if (enemies.size < 10 && mother == null && now - lastEnemySpawnTime > enemySpawnInterval) {
            // newEnemiesDestroyed counts NEW_ENEMY7 kills from bullets and from the super power
            // alike.
            if (!specialEnemySpawned && newEnemiesDestroyed >= 5) {
                val specialSize = GameBalance.specialEnemySize(scaleFactor)
                enemies.add(
                    Enemy7(
                        width.toFloat(),
                        (Math.random() * (height - specialSize)).toFloat(),
                        specialSize,
                        specialSize,
                        scaleFactor * GameBalance.NORMAL_ENEMY_SPEED,
                        now,
                        type = EnemyType7.SPECIAL_ENEMY7
                    )
                )
                especial++
                if (especial == 2) {
                    specialEnemySpawned = true
                }
            } else {
                // 30% NEW_ENEMY7, 70% NORMAL7, both at the fast speed. Specials use the normal
                // speed.
                val t = if (Math.random() < 0.3) EnemyType7.NEW_ENEMY7 else EnemyType7.NORMAL7
                val enemySize = GameBalance.enemySize(scaleFactor)
                enemies.add(
                    Enemy7(
                        width.toFloat(),
                        (Math.random() * (height - enemySize)).toFloat(),
                        enemySize,
                        enemySize,
                        scaleFactor * GameBalance.FAST_ENEMY_SPEED,
                        now,
                        type = t
                    )
                )
            }
            lastEnemySpawnTime = now
        }

        // Lógica de movimiento (Wave Time)
        sineCounter++
        if (sineCounter >= 5) {
            // Recomputed here only when sineCounter has counted 5 ticks, and reused for the other
            // four.
            waveTimeNewEnemy += 0.05f
            cachedSineValue = sin(waveTimeNewEnemy.toDouble()).toFloat()
            sineCounter = 0
        }

        val it = enemies.iterator()
        while (it.hasNext()) {
            val e = it.next()

            // Movimiento Enemy Onda
            if (e.type != EnemyType7.NORMAL7) {
                // Every non-NORMAL7 enemy gets the same y, so they all move up and down together
                // around the middle, ±height/4. e.g. height 1080 and a 100 px enemy give y between
                // 220 and 760.
                e.y = (height / 2 - (e.height / 2f)) + (height / 4) * cachedSineValue
            }

            // A special enemy slides left until centered horizontally, then parks there and fires
            // a burst every 1500 ms. It never leaves the screen, so only a kill removes it.
            if (e.type == EnemyType7.SPECIAL_ENEMY7) {
                if (!e.isStopped) {
                    e.x -= e.speed
                    if (e.x <= width / 2 - e.width / 2f) {
                        e.isStopped = true
                        e.x = width / 2 - e.width / 2f
                    }
                } else {
                    if (now - e.lastDiagonalShotTime > 1500) {
                        fireDiagonalBullets(e)
                        e.lastDiagonalShotTime = now
                    }
                }
            } else {
                // Regular enemies are removed once fully past the left edge.
                e.x -= e.speed
                if (e.x + e.width < 0f) {
                    it.remove()
                } else if (now - e.lastFireTime > enemyFireInterval) {
                    // fireCount goes 1, 2, 3…, and multiples of 3 are skipped, so the pattern is
                    // two shots, then a pause, repeated.
                    e.fireCount++
                    if (e.fireCount % 3 != 0) {
                        // Starts at the enemy's left edge, centered on the line one third of the
                        // way down the ship.
                        enemyBullets.add(
                            Bullet7(
                                e.x,
                                e.y + e.height / 3f - GameBalance.enemyBulletHeight(scaleFactor) / 2f,
                                GameBalance.enemyBulletWidth(scaleFactor),
                                GameBalance.enemyBulletHeight(scaleFactor),
                                scaleFactor * 18f
                            )
                        )
                    }
                    e.lastFireTime = now
                }
            }
        }
    }

    /**
     * Fires three image bullets from the enemy's left edge at mid-height, aimed up, up-left and
     * up-right, since negative dy moves up on screen. Each one deals 15 damage on contact.
     */
    private fun fireDiagonalBullets(e: Enemy7) {
        val s = scaleFactor * 14f
        val bw = GameBalance.missileWidth(scaleFactor)
        val bh = GameBalance.missileHeight(scaleFactor)
        val bx = e.x
        val by = e.y + e.height / 2f - bh / 2f
        enemyBullets.add(Bullet7(bx, by, bw, bh, s, 0f, -1f, true))
        enemyBullets.add(Bullet7(bx, by, bw, bh, s, -1f, -1f, true))
        enemyBullets.add(Bullet7(bx, by, bw, bh, s, 1f, -1f, true))
        soundPool?.play(enemyShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun updateMotherShip() {
        mother?.let { b ->
            val oldX = b.x
            // The mother flies a figure-eight: x follows sin(t) and y follows sin(2t), each with
            // an amplitude of 0.4 × the view size. A full cycle takes 2π/0.025 ≈ 251 ticks, about
            // 5.8 s.
            waveTime += 0.025f
            b.x = width / 2 - b.width / 2f + (width / 2.5 * sin(waveTime.toDouble())).toFloat()
            b.y = height / 2 - b.height / 2f + (height / 2.5 * sin(2 * waveTime.toDouble())).toFloat()
            // Fires the eight-way burst whenever her left edge crosses the screen's vertical
            // centerline, in either direction. That happens twice per horizontal cycle.
            if ((oldX > width / 2 && b.x <= width / 2) ||
                (oldX < width / 2 && b.x >= width / 2)
            ) {
                fireMotherBulletsInAllDirections(b)
            }
            // Independently of the bursts, a single leftward shot goes out every 1400 ms.
            if (System.currentTimeMillis() - b.lastFireTime > motherFireInterval) {
                fireMotherBullet(b)
                b.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * All eight bullets start at her center. The diagonal ones are not normalized, so they travel
     * √2 faster than the straight ones.
     */
    private fun fireMotherBulletsInAllDirections(m: Mother7) {
        val cx = m.x + m.width / 2f
        val cy = m.y + m.height / 2f
        val bw = GameBalance.missileWidth(scaleFactor)
        val bh = GameBalance.missileHeight(scaleFactor)
        val pairs = arrayOf(
            1f to 0f,
            -1f to 0f,
            0f to 1f,
            0f to -1f,
            1f to 1f,
            -1f to 1f,
            1f to -1f,
            -1f to -1f
        )
        for ((dx, dy) in pairs) {
            motherBullets.add(
                BulletMother7(
                    cx,
                    cy,
                    bw,
                    bh,
                    10f * scaleFactor,
                    dx,
                    dy,
                    true
                )
            )
        }
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun fireBullet() {
        val bw = if (isUsingMissile) {
            GameBalance.missileWidth(scaleFactor)
        } else {
            GameBalance.playerBulletWidth(scaleFactor)
        }
        val bh = if (isUsingMissile) {
            GameBalance.missileHeight(scaleFactor)
        } else {
            GameBalance.playerBulletHeight(scaleFactor)
        }
        // Spawned at the ship's right edge, centered vertically. hasImage records whether the
        // missile was active at firing time.
        bullets.add(Bullet7(player.x + player.width, player.y + player.height / 2f - bh / 2f, bw, bh, bulletSpeed, hasImage = isUsingMissile))
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun fireMotherBullet(m: Mother7) {
        val bw = GameBalance.missileWidth(scaleFactor)
        val bh = GameBalance.missileHeight(scaleFactor)
        motherBullets.add(
            BulletMother7(
                m.x,
                m.y + m.height / 2f - bh / 2f,
                bw,
                bh,
                bulletSpeed,
                -1f,
                0f,
                true
            )
        )
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun dropPrize() {
        val size = GameBalance.pickupSize(scaleFactor)
        prizes.add(
            Prize(
                x = (Math.random() * (width - size)).toFloat(),
                y = 0f,
                width = size,
                height = size,
                speed = 3f * scaleFactor
            )
        )
    }

    /**
     * Works on a snapshot and clears the list first, so the loop does not change the list it
     * iterates. Every enemy counts as a kill and drops its pickup as a bullet kill would, but the
     * mother is not spawned here; reaching 75 this way brings her in only on the next bullet kill.
     */
    private fun activateSuperPower() {
        val enemiesSnap = enemies.toList()
        enemies.clear()
        for (e in enemiesSnap) {
            createExplosion(e.x, e.y)
            enemyDestroyedCount++

            if (e.type == EnemyType7.NEW_ENEMY7) {
                newEnemiesDestroyed++
                if (recoveries.size < 3) {
                    recoveries.add(
                        Recuperacion(
                            e.x,
                            e.y,
                            GameBalance.pickupSize(scaleFactor),
                            GameBalance.pickupSize(scaleFactor),
                            e.speed
                        )
                    )
                }
            } else if (e.type == EnemyType7.SPECIAL_ENEMY7) {
                balas.add(
                    BalaGrande(
                        e.x,
                        e.y,
                        GameBalance.pickupSize(scaleFactor),
                        GameBalance.pickupSize(scaleFactor),
                        e.speed
                    )
                )
            }
        }
        for (eb in enemyBullets) {
            createExplosion(eb.x, eb.y)
        }
        enemyBullets.clear()
        for (mb in motherBullets) {
            createExplosion(mb.x, mb.y)
        }
        motherBullets.clear()
        // Takes 20% of maxHealth, truncated to an Int; e.g. 1000 maxHealth loses 200.
        mother?.let { b ->
            b.health -= (b.maxHealth * 0.20f).toInt()
            if (b.health <= 0) destroyMother()
        }
    }

    private fun updateExplosions() {
        val now = System.currentTimeMillis()
        val it = explosions.iterator()
        while (it.hasNext()) {
            val ex = it.next()
            // Every explosion lives 800 ms from its startTime, measured against the wall clock.
            if (now - ex.startTime > 800) it.remove()
        }
    }

    /**
     * Nothing is checked after victory or game over, so remaining bullets cannot hurt the player
     * and endGame runs once.
     */
    private fun checkCollisions() {
        if (victory || gameOver) return
        val now = System.currentTimeMillis()

        // Each player bullet damages at most one enemy, because of the break, and it is tested
        // against the mother only if it hit no enemy.
        run {
            val it = bullets.iterator()
            while (it.hasNext()) {
                val b = it.next()
                var removed = false
                val eit = enemies.iterator()
                while (eit.hasNext()) {
                    val e = eit.next()
                    if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(e.x, e.y, e.x + e.width, e.y + e.height))) {
                        it.remove()
                        // e.g. an enemy with 40 health dies after two normal hits or one missile
                        // hit.
                        e.health -= if (isUsingMissile) 45 else 20
                        if (e.health <= 0) {
                            if (e.type == EnemyType7.NEW_ENEMY7) {
                                newEnemiesDestroyed++
                                if (recoveries.size < 3) {
                                    recoveries.add(
                                        Recuperacion(
                                            e.x,
                                            e.y,
                                            GameBalance.pickupSize(scaleFactor),
                                            GameBalance.pickupSize(scaleFactor),
                                            e.speed
                                        )
                                    )
                                }
                            }
                            if (e.type == EnemyType7.SPECIAL_ENEMY7) {
                                balas.add(
                                    BalaGrande(
                                        e.x,
                                        e.y,
                                        GameBalance.pickupSize(scaleFactor),
                                        GameBalance.pickupSize(scaleFactor),
                                        e.speed
                                    )
                                )
                            }
                            eit.remove()
                            createExplosion(e.x, e.y)
                            enemyDestroyedCount++
                            if (enemyDestroyedCount >= 75 && mother == null) spawnMother()
                        } else {
                            // A hit that does not kill shows a half-size explosion at the bullet.
                            createExplosion(b.x, b.y, 0.5f)
                        }
                        removed = true
                        break
                    }
                }
                // Each hit also counts toward the 120-hit cap, and the explosion is drawn at the
                // mother's top-left corner.
                if (!removed && mother != null) {
                    if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(mother!!.x, mother!!.y, mother!!.x + mother!!.width, mother!!.y + mother!!.height))) {
                        it.remove()
                        mother?.let {
                            createExplosion(it.x, it.y)
                            motherShotCount++
                            it.health -= if (isUsingMissile) 30 else 10
                            if (motherShotCount >= 120 || it.health <= 0) destroyMother()
                        }
                    }
                }
            }
        }
        // endGame may be reached several times in this pass, since the loop keeps running; its
        // guard makes only the first call count.
        run {
            val it = enemyBullets.iterator()
            while (it.hasNext()) {
                val eb = it.next()
                if (RectF.intersects(RectF(eb.x, eb.y, eb.x + eb.width, eb.y + eb.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                    it.remove()
                    val dmg = if (eb.hasImage) 15 else 10
                    player.health -= dmg
                    if (player.health <= 0) endGame()
                }
            }
        }
        run {
            val it = motherBullets.iterator()
            while (it.hasNext()) {
                val mb = it.next()
                if (RectF.intersects(RectF(mb.x, mb.y, mb.x + mb.width, mb.y + mb.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                    it.remove()
                    player.health -= 25
                    if (player.health <= 0) endGame()
                }
            }
        }
        // Body contact with the mother costs 20 health, at most once per collisionCooldown.
        run {
            if (mother?.let {
                    RectF.intersects(RectF(it.x, it.y, it.x + it.width, it.y + it.height),
                        RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                    )
                } == true && (now - lastMotherCollisionTime >= collisionCooldown)) {
                player.health -= 20
                createExplosion(player.x, player.y)
                lastMotherCollisionTime = now
                if (player.health <= 0) endGame()
            }
        }
        // Prizes are checked only after the bullet loops have finished. activateSuperPower clears
        // enemyBullets and motherBullets, which would break an iteration still running over them.
        run {
            val it = prizes.iterator()
            while (it.hasNext()) {
                val pr = it.next()
                if (RectF.intersects(RectF(pr.x, pr.y, pr.x + pr.width, pr.y + pr.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                    it.remove()
                    activateSuperPower()
                }
            }
        }

        run {
            val it = recoveries.iterator()
            while (it.hasNext()) {
                val r = it.next()
                if (RectF.intersects(RectF(r.x, r.y, r.x + r.width, r.y + r.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                    it.remove()
                    // Heals 10, capped at maxHealth; e.g. 95 of 100 becomes 100.
                    player.health = (player.health + 10).coerceAtMost(player.maxHealth)
                }
            }
        }
        run {
            val it = balas.iterator()
            while (it.hasNext()) {
                val b = it.next()
                if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(player.x, player.y, player.x + player.width, player.y + player.height))) {
                    it.remove()
                    isUsingMissile = true
                }
            }
        }
    }

    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        // The final explosion sound plays now and the defeat sound one second later. That delayed
        // callback is removed along with the loops if the view is detached first.
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000)
        invalidate()
    }

    /**
     * Base size is 200×170 × scaleFactor × sz; e.g. scaleFactor 2 with sz 0.5 gives 200×170. Every
     * explosion also plays the explosion sound.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        explosions.add(
            Explosion(
                x,
                y,
                scaleFactor * 200f * sz,
                scaleFactor * 170f * sz,
                System.currentTimeMillis(),
                800
            )
        )
        soundPool?.play(explosionSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun destroyMother() {
        mother?.let {
            // victory is set at the same time, and from then on onDraw skips the entity layer,
            // including this explosion.
            createExplosion(it.x, it.y, 2f)
            mother = null
            victory = true
            invalidate()
        }
    }

    /**
     * Only the size matters over time, because the next updateMotherShip overwrites x and y from
     * the flight path.
     */
    private fun spawnMother() {
        val size  = GameBalance.bossSize(width, height, scaleFactor)
        mother = Mother7(
            x = width - size - scaleFactor * 40f,
            y = height / 2f - size / 2f,
            width = size,
            height = size,
            speed = GameBalance.BOSS_SPEED * scaleFactor
        )
    }

    /**
     * The Continue tap is checked first and only after the victory screen has shown the button.
     * The hard casts assume the host is MainActivity.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (victory && showContinueButton) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                val buttonRect = RectF((width / 2 - 150).toFloat(), (height / 2 + 200).toFloat(), (width / 2 + 150).toFloat(), (height / 2 + 300).toFloat())
                if (buttonRect.contains(event.x, event.y)) {
                    (context as MainActivity).onContinueToNextLevel()
                    return true
                }
            }
        }
        // On game over, a press on Retry or Exit is consumed. Any other press only records the
        // start point for dragging.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    }
                    if (exitButtonRect.contains(event.x, event.y)) {
                        victoryMediaPlayer?.stop()
                        // Llama al menú principal
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver && !isPaused) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    // The clamp lets the ship go up to 85 px past each edge; e.g. width 1920 and a
                    // 200 px ship allow x from −85 to 1805.
                    player.x = (player.x + dx).coerceIn(-85f, width.toFloat() - player.width + 85f)
                    player.y = (player.y + dy).coerceIn(-85f, height.toFloat() - player.height + 85f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        return true
    }

    override fun pauseGame() {
        isPaused = true
        // autoPause pauses every active SoundPool stream, and the music is paused only if it is
        // playing.
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    override fun resumeGame() {
        // Ignored after detach, because the sounds and music are already released by then.
        if (isDisposed) return
        isPaused = false

        soundPool?.autoResume()
        // The music restarts only if victory was reached before the pause.
        if (victory) victoryMediaPlayer?.start()
    }

    override fun resetGame() {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The flag is set first and every pending callback is removed, including the loops and the
        // delayed defeat sound. The audio objects are then released and nulled, so any later ?.
        // calls do nothing.
        isDisposed = true
        handler.removeCallbacksAndMessages(null)
        victoryMediaPlayer?.apply { stop(); release() }
        victoryMediaPlayer = null
        soundPool?.release()
        soundPool = null
    }

    /**
     * Hides the system bars again each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }
}
