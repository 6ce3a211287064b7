/*
 * Runs one level of a side-scrolling shooter inside a custom View. Three runnables on a
 * main-looper Handler drive it: a game loop moves every object list, resolves collisions and
 * redraws, a second loop fires the player's bullets, and a third drops prizes. onSizeChanged must
 * run before play, because it creates the player and the scaled background, and both loops that
 * touch the player wait until it exists. After fifty kills the regular enemy stream stops and a
 * boss, the Mother, appears; destroying her sets victory, while player health reaching zero sets
 * gameOver. Touches drag the ship and press the end-screen buttons, which hand control back to
 * MainActivity; pauseGame, resumeGame and dispose stop, restart or tear down the same three
 * runnables and the sound objects.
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
import com.soldelio.guanelfi.models.Bullet
import com.soldelio.guanelfi.models.BulletMother
import com.soldelio.guanelfi.models.Enemy
import com.soldelio.guanelfi.models.Explosion
import com.soldelio.guanelfi.models.Mother
import com.soldelio.guanelfi.models.Player
import com.soldelio.guanelfi.models.Prize
import com.soldelio.guanelfi.models.Recuperacion
import kotlin.math.sin

/**
 * As a PauseableGameView the host can pause, resume and dispose this view. All state below is read
 * and written on the main thread, since the Handler uses the main looper and drawing and touch
 * callbacks run there too.
 */
class Gameview4 @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs), PauseableGameView {

    /**
     * Created anew in every onSizeChanged; the two runnables check ::player.isInitialized first,
     * while the drawing and collision helpers read it directly.
     */
    private lateinit var player: Player

    // --- Bitmaps ---
    private val playerShip = BitmapFactory.decodeResource(resources, R.drawable.player_ship)
    private val enemyShip = BitmapFactory.decodeResource(resources, R.drawable.enemy_ship)
    private val explosionImage = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    /**
     * Decoded and scaled to the view size in onSizeChanged; onDraw checks that it exists before
     * drawing it.
     */
    private lateinit var backgroundBitmap: Bitmap
    private val motherShip = BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_8)
    private val prizeImage = BitmapFactory.decodeResource(resources, R.drawable.prize)
    /**
     * Drawn for enemies with maxHealth above 1, the two-hit kind; the boss uses motherShip
     * instead.
     */
    private val newEnemyShip = BitmapFactory.decodeResource(resources, R.drawable.mothership)
    private val recoveryImage = BitmapFactory.decodeResource(resources, R.drawable.vida)

    // --- Estado del juego ---
    private val bullets = mutableListOf<Bullet>()
    /**
     * Enemy bullets move left only and are dropped once their x goes below zero.
     */
    private val enemyBullets = mutableListOf<Bullet>()
    /**
     * Boss bullets move along their own (dx, dy) direction, so they can leave through any edge.
     */
    private val motherBullets = mutableListOf<BulletMother>()
    private val enemies = mutableListOf<Enemy>()
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()
    private val recoveries = mutableListOf<Recuperacion>()
    /**
     * Null until fifty kills; while it is set no regular enemies spawn, and destroyMother sets it
     * back to null.
     */
    private var mother: Mother? = null
    /**
     * Counts every kill; reaching 50 with no boss present triggers spawnMother in checkCollisions.
     */
    private var enemyDestroyedCount = 0
    private var gameOver = false
    private var victory = false
    private var isPaused = false
    /**
     * Phase of the boss's vertical oscillation, advanced by 0.045 on each tick in which she moves.
     */
    private var waveTime = 0f
    private val minimumHorizontalSpacing = 200f
    private var lastEnemySpawnTime = 0L
    /**
     * The sine used by two-hit enemies is recomputed only on every fifth tick and stored in
     * cachedSineValue, and every such enemy reads that one value, so they all move in step.
     */
    private var sineCounter = 0
    private var cachedSineValue = 0f
    /**
     * Raised with each kill; a spawn is two-hit when the count is positive and divisible by 3, so
     * with 3 kills the next spawn has maxHealth 2 and with 4 it has 1.
     */
    private var newEnemyCount = 0
    private var maxNewEnemies = 4
    /**
     * Set when Continue is tapped; resumeGame then declines to restart the loops.
     */
    private var isAdvancingLevel = false
    private var isDisposed = false
    /**
     * Set while the victory screen is drawn; onTouchEvent only accepts Continue taps once it is
     * true.
     */
    private var showContinueButton = false
    /**
     * Filled by drawButtons on each game-over frame; before that they are empty and contains()
     * finds no hit.
     */
    private val retryButtonRect = RectF()
    private val exitButtonRect = RectF()

    // --- Variables para controlar la pausa de la Madre ---
    private var isMotherPaused = false
    private var motherPauseStartTime = 0L
    /**
     * Makes the burst at the horizontal center happen once per pass; cleared again when the boss
     * bounces off an edge.
     */
    private var hasPausedAtCenter = false

    // --- Variables para controlar el disparo de la Madre ---
    private var motherShotCount = 0  // Contador de disparos de la Madre

    // --- Intervalos de tiempo ---
    private val enemySpawnInterval = 1650L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    private val motherFireInterval = 1400L
    /**
     * Period of prizeRunnable; since the first run happens as soon as it is posted, a prize is
     * dropped at start and then every 25 seconds while not paused.
     */
    private val prizeDropInterval = 25000L

    /**
     * Not scaled by density; updateBullets doubles it, so a player bullet moves 30 px per tick,
     * and the boss's aimed shot uses it unchanged.
     */
    private val bulletSpeed = 15f

    // --- Handler y Runnables ---
    private val handler = Handler(Looper.getMainLooper())

    // Loop principal: actualiza, comprueba colisiones y redibuja.
    // Se ejecuta cada ~23ms (≈43 FPS).
    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            // Returning without reposting ends the chain after dispose, even if one run was still
            // queued.
            if (isDisposed) return
            // Nothing moves until layout has made the player.
            if (!isPaused && ::player.isInitialized) {
                // Everything moves first, then collisions are resolved, then the view is
                // invalidated, so each drawn frame already reflects that tick's hits.
                updateBullets()
                updateEnemyBullets()
                updateMotherBullets()
                updateEnemies()
                updateMotherShip()
                updatePrizes()
                updateExplosions()
                updateRecoverImages()
                checkCollisions()
                invalidate()
            }
            // Loop principal: cada ~23ms
            handler.postDelayed(this, 23L)
        }
    }

    // Dispara bala del jugador cada bulletFireInterval
    private val shootingRunnable = object : Runnable {
        override fun run() {
            // The repost below sits outside the condition, so while paused or before layout the
            // runnable just keeps polling and firing starts again by itself.
            if (isDisposed) return
            // The ship fires only during play, once layout has made it.
            if (!isPaused && !gameOver && !victory && ::player.isInitialized) {
                fireBullet()
            }
            handler.postDelayed(this, bulletFireInterval)
        }
    }

    /**
     * Drops a prize whenever not paused; it does not look at gameOver or victory.
     */
    private val prizeRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            if (!isPaused) dropPrize()
            handler.postDelayed(this, prizeDropInterval)
        }
    }

    private var lastMotherCollisionTime: Long = 0L
    private val collisionCooldown: Long = 1000L // cooldown de 1 segundo

    /**
     * Last finger position, so moves are applied as deltas and the finger need not be over the
     * ship.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    /**
     * Stays 1.0 until onSizeChanged computes it from screen density; sizes, speeds and offsets all
     * multiply by it.
     */
    private var scaleFactor = 1.0f
    /**
     * Nullable because dispose clears it; every play goes through ?. so sounds asked for after
     * disposal are skipped.
     */
    private var soundPool: SoundPool? = null
    private var victoryMediaPlayer: MediaPlayer? = null
    /**
     * Each id stays 0 if the pool was not built.
     */
    private var motherShootSoundId = 0
    private var playerShootSoundId = 0
    private var explosionSoundId = 0
    private var explosionFinalSoundId = 0
    private var defeatSoundId = 0

    // --- Funciones de control de los loops ---
    private fun startLoops() {
        // Removing before posting keeps exactly one chain of each runnable; posting twice would
        // run that loop at double rate.
        if (isDisposed) return
        handler.removeCallbacks(gameLoopRunnable)
        handler.removeCallbacks(shootingRunnable)
        handler.removeCallbacks(prizeRunnable)
        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    /**
     * Only removes queued runs; isPaused and isDisposed guard the runnables that reach run()
     * anyway.
     */
    private fun stopLoops() {
        handler.removeCallbacks(gameLoopRunnable)
        handler.removeCallbacks(shootingRunnable)
        handler.removeCallbacks(prizeRunnable)
    }

    private fun initializeSounds() {
        // At most five effects can sound together.
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .build()

        // The victory song loops until pauseGame, the Continue tap, the exit button or dispose
        // stops it.
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(1.0f, 1.0f)
            isLooping = true
        }

        // load hands back an id right away while the sample decodes in the background.
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0
    }

    /**
     * Posts the three runnables directly; their isInitialized checks make up for the player not
     * existing yet.
     */
    init {
        initializeSounds()

        // Solo mando a correr el loop principal + disparo + premios
        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)

    }

    /**
     * Every size change rebuilds the background and the player at its start position with a fresh
     * Player, and clears the end-of-game flags.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.space_view)
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w, h, true)

        // Calcular el factor de escala basado en la densidad de la pantalla
        scaleFactor = resources.displayMetrics.densityDpi / 270f

        // Aplicar escala a tamaños y velocidades

        val s = GameBalance.playerSize(scaleFactor)

        // Vertically centered: with h = 1080 and s = 200, y = 540 − 100 = 440.
        player = Player(
            x = 15f * scaleFactor,
            y = h / 2f - s / 2f,
            width = s,
            height = s,
            speed = 15f * scaleFactor
        )

        // Resetear estado del juego
        gameOver = false
        victory = false
        isPaused = false

        showContinueButton = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (isDisposed) return

        if (::backgroundBitmap.isInitialized) {
            canvas.drawBitmap(backgroundBitmap, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
        }

        // Gameplay is drawn only while neither end flag is set; later calls paint over earlier
        // ones, so explosions and recovery images cover ships and bullets.
        if (!gameOver && !victory) {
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
        } else if (gameOver) {
            drawGameOverText(canvas)
        }

        // Checked separately from the branch above; showVictoryMessage sets showContinueButton
        // before the check below, so the very first victory frame already shows the button.
        if (victory) {
            showVictoryMessage(canvas)
            if (showContinueButton) {
                drawContinueButton(canvas)
            }
        }
    }


    /**
     * Besides drawing, this starts the victory song and raises showContinueButton, so it has
     * effects on play state as well.
     */
    private fun showVictoryMessage(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.BLUE
            textSize = 100f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("HAS GANADO", width / 2f, height / 2f, paint)
        paint.color = Color.GREEN
        paint.textSize = 50f
        canvas.drawText("SIGUIENTE NIVEL", width / 2f, height / 2f + 100f, paint)
        // This runs on every victory frame and starts the song once, unless paused. The invalidate
        // call below keeps redrawing every frame while the victory screen is shown.
        if (!isPaused && victoryMediaPlayer?.isPlaying == false) {
            victoryMediaPlayer?.start()
        }
        showContinueButton = true
        invalidate()
    }

    private fun drawContinueButton(canvas: Canvas) {
        val rectPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }
        // Must match the rectangle rebuilt in onTouchEvent. Integer division applies: width 1080
        // and height 1920 give left 390, right 690, top 1160, bottom 1260.
        val continueButtonRect = RectF(
            (width / 2 - 150).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 150).toFloat(),
            (height / 2 + 300).toFloat()
        )
        canvas.drawRect(continueButtonRect, rectPaint)
        // The 15 px shift moves the 50 px text baseline down so the word sits roughly centered in
        // the box.
        canvas.drawText("Continuar", continueButtonRect.centerX(), continueButtonRect.centerY() + 15f, textPaint)
    }

    private fun drawGameOverText(canvas: Canvas) {
        val gameOverPaint = Paint()
        gameOverPaint.color = Color.RED
        gameOverPaint.textSize = 150f
        gameOverPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("PERDISTE", width / 2f, height / 2f, gameOverPaint)
        drawButtons(canvas)
    }

    private fun drawButtons(canvas: Canvas) {
        val rectPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }
        // Both buttons are 400 px wide; retry spans 50–150 px below center and exit 200–300 px
        // below, and onTouchEvent tests these same stored rectangles.
        retryButtonRect.set((width / 2 - 200).toFloat(), (height / 2 + 50).toFloat(), (width / 2 + 200).toFloat(), (height / 2 + 150).toFloat())
        canvas.drawRect(retryButtonRect, rectPaint)
        canvas.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15f, textPaint)
        exitButtonRect.set((width / 2 - 200).toFloat(), (height / 2 + 200).toFloat(), (width / 2 + 200).toFloat(), (height / 2 + 300).toFloat())
        canvas.drawRect(exitButtonRect, rectPaint)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f, textPaint)
    }

    private fun drawPlayerHealthBar(c: Canvas) {
        val p = Paint().apply { style = Paint.Style.FILL }
        val barWidth = 300f
        val barHeight = 30f
        c.drawRect(40f, 40f, 40f + barWidth, 40f + barHeight, p.apply { color = Color.RED })
        // The green part is the health fraction of the red bar: health 70 of maxHealth 100 gives
        // 210 px.
        val healthWidth = barWidth * (player.health / player.maxHealth.toFloat())
        c.drawRect(40f, 40f, 40f + healthWidth, 40f + barHeight, p.apply { color = Color.GREEN })
    }

    private fun drawMotherHealthBar(c: Canvas) {
        mother?.let { m ->
            val p = Paint().apply { style = Paint.Style.FILL }
            val barWidth = 300f
            val barHeight = 30f
            // Mirrored against the right edge, with the yellow fill growing from the bar's left
            // end.
            c.drawRect(width - 40f - barWidth, 40f, width - 40f, 40f + barHeight, p.apply { color = Color.RED })
            val healthWidth = barWidth * (m.health / m.maxHealth.toFloat())
            c.drawRect(width - 40f - barWidth, 40f, width - 40f - barWidth + healthWidth, 40f + barHeight, p.apply { color = Color.YELLOW })
        }
    }

    private fun drawPlayer(c: Canvas) {
        c.drawBitmap(playerShip, null, RectF(player.x, player.y, player.x + player.width, player.y + player.height), null)
    }

    private fun drawBullets(c: Canvas) {
        val p = Paint().apply { color = Color.BLUE }
        bullets.forEach { b -> c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p) }
    }

    private fun drawEnemyBullets(c: Canvas) {
        val p = Paint().apply { color = Color.RED }
        enemyBullets.forEach { b -> c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p) }
    }

    private fun drawMotherBullets(c: Canvas) {
        val p = Paint().apply { color = Color.YELLOW }
        motherBullets.forEach { b -> c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p) }
    }

    private fun drawEnemies(c: Canvas) {
        enemies.forEach { e ->
            val bitmap = if (e.maxHealth > 1) newEnemyShip else enemyShip
            c.drawBitmap(bitmap, null, RectF(e.x, e.y, e.x + e.width, e.y + e.height), null)
        }
    }

    private fun drawMotherShip(c: Canvas) {
        mother?.let { m ->
            c.drawBitmap(motherShip, null, RectF(m.x, m.y, m.x + m.width, m.y + m.height), null)
        }
    }

    private fun drawPrizes(c: Canvas) {
        prizes.forEach { p ->
            c.drawBitmap(prizeImage, null, RectF(p.x, p.y, p.x + p.width, p.y + p.height), null)
        }
    }

    private fun drawExplosions(c: Canvas) {
        explosions.forEach { e ->
            c.drawBitmap(explosionImage, null, RectF(e.x, e.y, e.x + e.width, e.y + e.height), null)
        }
    }

    private fun drawRecoverImages(c: Canvas) {
        recoveries.forEach { r ->
            c.drawBitmap(recoveryImage, null, RectF(r.x, r.y, r.x + r.width, r.y + r.height), null)
        }
    }

    private fun updateBullets() {
        // The iterator lets bullets be removed while the list is walked, which a for-each loop
        // would not allow.
        val it = bullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            // Player bullets move at twice their stored speed.
            b.x += b.speed * 2
            if (b.x > width) {
                it.remove()
            }
        }
    }

    private fun updateEnemyBullets() {
        val it = enemyBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x -= b.speed
            if (b.x < 0) {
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
            // Removed once the bullet's corner point leaves the view through any of the four
            // edges.
            if (b.x < 0 || b.x > width || b.y < 0 || b.y > height) {
                it.remove()
            }
        }
    }

    private fun updatePrizes() {
        val it = prizes.iterator()
        while (it.hasNext()) {
            val p = it.next()
            p.y += p.speed
            // Prizes fall straight down and are dropped once their top passes the bottom edge.
            if (p.y > height) {
                it.remove()
            }
        }
    }

    private fun updateRecoverImages() {
        val it = recoveries.iterator()
        while (it.hasNext()) {
            val r = it.next()
            r.x -= r.speed
            // Removed only when fully past the left edge, since the right side is tested.
            if (r.x + r.width < 0) {
                it.remove()
            }
        }
    }

    private fun updateEnemies() {
        // One timestamp for the whole update, so spawn and fire checks in this tick agree.
        val currentTime = System.currentTimeMillis()

        // Spawnear enemigos nuevos de vez en cuando
        if (enemies.size < 10 && mother == null && (currentTime - lastEnemySpawnTime) > enemySpawnInterval) {
            val isNewEnemy = newEnemyCount > 0 && newEnemyCount % 3 == 0

            val enemySize = GameBalance.enemySize(scaleFactor)

            val e = Enemy(
                x = width.toFloat(),
                y = (Math.random() * (height - enemySize)).toFloat(),
                width = enemySize,
                height = enemySize,
                speed = GameBalance.NORMAL_ENEMY_SPEED * scaleFactor,
                lastFireTime = currentTime,
                maxHealth = if (isNewEnemy) 2 else 1
            )
            // Health starts full; this is what checkCollisions counts down.
            e.health = e.maxHealth
            enemies.add(e)

            lastEnemySpawnTime = currentTime
        }

        // Actualizar el contador para el movimiento sinusoidal
        sineCounter++
        if (sineCounter >= 5) { // Recalcular cada 5 frames
            // The phase grows by 0.05 every fifth tick, so about 0.01 per tick on average.
            waveTimeNewEnemy += 0.05f
            cachedSineValue = sin(waveTimeNewEnemy)
            sineCounter = 0
        }

        // Mover enemigos / disparar
        val itE = enemies.iterator()
        while (itE.hasNext()) {
            val e = itE.next()

            // Los enemigos con maxHealth > 1 se mueven sinusoidalmente
            if (e.maxHealth > 1) {
                // height / 2 and height / 4 use integer division: with height 1080 and e.height
                // 200, y = 440 + 270·sin, ranging 170 to 710. This overrides the random spawn
                // height.
                e.y = height / 2 - e.height / 2f + height / 4 * cachedSineValue
            }
            e.x -= e.speed

            // Enemies that leave fully through the left edge are removed without counting as
            // kills.
            if (e.x + e.width < 0) {
                itE.remove()
                continue
            }

            // Disparo del enemigo cada enemyFireInterval
            if ((currentTime - e.lastFireTime) > enemyFireInterval) {
                // fireCount 1 and 2 fire, 3 is skipped, 4 and 5 fire, and so on; lastFireTime is
                // still updated on the skipped turn, so the gap keeps its length.
                e.fireCount++
                // Cada 3er disparo, no dispara
                if ((e.fireCount % 3) != 0) {

                    val bulletHeight = GameBalance.enemyBulletHeight(scaleFactor)
                    // The bullet starts at the enemy's left edge, centered on one third of its
                    // height, moving at 18 px times the scale.
                    enemyBullets.add(
                        Bullet(
                            e.x,
                            e.y + e.height / 3f - bulletHeight / 2f,
                            GameBalance.enemyBulletWidth(scaleFactor),
                            bulletHeight,
                            18f * scaleFactor
                        )
                    )

                }
                e.lastFireTime = currentTime
            }
        }
    }

    private var waveTimeNewEnemy = 0f

    /**
     * While not paused the boss moves horizontally by speed and bobs around mid-screen as height /
     * 2 − m.height / 2 + (height / 3)·sin(waveTime), where height / 3 is integer division; with
     * height 1080 and m.height 300 that keeps y within 30 to 750.
     */
    private fun updateMotherShip() {
        if (mother == null) return

        // mother is non-null here because of the check above, and nothing in between changes it.
        val m = mother!!

        // Si la Madre está en pausa, esperar 1 segundo antes de moverse de nuevo
        if (isMotherPaused) {
            // The pause is measured by wall clock, and returning early also skips the regular
            // shot.
            val elapsedTime = System.currentTimeMillis() - motherPauseStartTime
            if (elapsedTime >= 1000) {
                isMotherPaused = false
            }
            return
        }

        // Movimiento sinusoidal
        waveTime += 0.045f

        // Oscilación vertical alrededor del centro de la pantalla
        m.y = height / 2 - m.height / 2f + (height / 3 * sin(waveTime)).toFloat()

        // Mover la Madre en el eje X
        m.x -= m.speed

        // Al pasar por el centro horizontal, pausar y disparar en todas direcciones
        if (!hasPausedAtCenter && Math.abs(m.x - (width / 2 - m.width / 2f)) < 10) {
            // Counts as centered when within 10 px of the centered x; the burst is fired once and
            // the one-second pause begins.
            isMotherPaused = true
            motherPauseStartTime = System.currentTimeMillis()
            fireMotherBulletsInAllDirections(m)
            hasPausedAtCenter = true
        }

        // Si la Madre alcanza los bordes horizontales, cambiar su dirección
        if (m.x <= 0 || m.x + m.width >= width) {
            // Flipping the sign reverses the direction, and clearing hasPausedAtCenter lets the
            // next pass across the middle burst again.
            m.speed *= -1  // Invertir la dirección
            hasPausedAtCenter = false
        }

        // Disparo periódico de la Madre
        if (System.currentTimeMillis() - m.lastFireTime > motherFireInterval) {
            // The regular shot goes straight left, once per motherFireInterval of wall-clock time.
            fireMotherBullet(m)
            m.lastFireTime = System.currentTimeMillis()
        }
    }


    /**
     * Eight bullets leave from the boss's center. Diagonal directions are not normalized, so at
     * 10·scale they move 10 px on each axis, about 14.1 px per tick in total, while straight ones
     * move 10 px.
     */
    private fun fireMotherBulletsInAllDirections(m: Mother) {
        val bulletDirections = listOf(
            Pair(1f, 0f),  // Derecha
            Pair(-1f, 0f), // Izquierda
            Pair(0f, 1f),  // Abajo
            Pair(0f, -1f), // Arriba
            Pair(1f, 1f),  // Diagonal abajo-derecha
            Pair(-1f, 1f), // Diagonal abajo-izquierda
            Pair(1f, -1f), // Diagonal arriba-derecha
            Pair(-1f, -1f) // Diagonal arriba-izquierda
        )

        for ((dx, dy) in bulletDirections) {
            motherBullets.add(
                BulletMother(
                    m.x + m.width / 2,
                    m.y + m.height / 2,
                    GameBalance.bossBulletWidth(scaleFactor),
                    GameBalance.bossBulletHeight(scaleFactor),
                    10f * scaleFactor,
                    dx,
                    dy
                )
            )
        }
        // One sound for the whole burst rather than one per bullet.
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }


    // Dispara del jugador
    private fun fireBullet() {

        // Fired from the ship's nose, vertically centered on the ship.
        val x = player.x + player.width
        val y = player.y + player.height / 2f - GameBalance.playerBulletHeight(scaleFactor) / 2f

        bullets.add(
            Bullet(x,y,GameBalance.playerBulletWidth(scaleFactor),GameBalance.playerBulletHeight(scaleFactor),bulletSpeed)
        )

        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    // Dispara de la Madre
    private fun fireMotherBullet(m: Mother) {
        // Leaves from the boss's left edge at mid-height with direction (−1, 0), at the unscaled
        // bulletSpeed.
        motherBullets.add(
            BulletMother(
                m.x,
                m.y + m.height / 2f - GameBalance.bossBulletHeight(scaleFactor) / 2f,
                GameBalance.bossBulletWidth(scaleFactor),
                GameBalance.bossBulletHeight(scaleFactor),
                bulletSpeed,
                -1f,
                0f
            )
        )
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * x is random in [0, width − s) so the prize fits horizontally; it starts at the top and falls
     * 3 px times the scale per tick.
     */
    private fun dropPrize() {
        val s = GameBalance.pickupSize(scaleFactor)
        prizes.add(
            Prize(
                (Math.random() * (width - s)).toFloat(),
                0f,
                s,
                s,
                3f * scaleFactor
            )
        )
    }

    /**
     * Every regular enemy and every bullet aimed at the player becomes an explosion and is
     * cleared. The boss loses 20% of maxHealth, truncated: maxHealth 500 loses 100, while
     * maxHealth 4 loses 0 because 0.8 truncates to zero.
     */
    private fun activateSuperPower() {
        enemies.forEach { createExplosion(it.x, it.y) }
        enemies.clear()
        enemyBullets.forEach { createExplosion(it.x, it.y) }
        enemyBullets.clear()
        motherBullets.forEach { createExplosion(it.x, it.y) }
        motherBullets.clear()
        mother?.let {
            it.health -= (it.maxHealth * 0.2f).toInt()
            if (it.health <= 0) {
                destroyMother()
            }
        }
    }

    /**
     * Explosions are dropped 800 ms after their startTime, whatever their own duration field
     * holds.
     */
    private fun updateExplosions() {
        val cur = System.currentTimeMillis()
        val it = explosions.iterator()
        while (it.hasNext()) {
            if (cur - it.next().startTime > 800) {
                it.remove()
            }
        }
    }

    private fun checkCollisions() {
        // Once either end flag is set nothing is checked any more, so the final screen stays as it
        // is.
        if (victory || gameOver || isDisposed) return

        // Colisión bullets vs enemies
        val bIt = bullets.iterator()
        while (bIt.hasNext()) {
            val b = bIt.next()
            val eIt = enemies.iterator()
            while (eIt.hasNext()) {
                val e = eIt.next()
                // Hits are plain axis-aligned rectangle overlaps.
                if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(e.x, e.y, e.x + e.width, e.y + e.height))) {
                    // The break below is needed because a bullet can be removed only once; calling
                    // bIt.remove() a second time would throw IllegalStateException.
                    bIt.remove()
                    e.health--
                    if (e.health <= 0) {
                        // Si es un enemigo difícil de destruir (maxHealth > 1) y hay menos de 3 recovery, generar recuperación
                        if (e.maxHealth > 1 && recoveries.size < 3) {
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

                        eIt.remove()
                        createExplosion(e.x, e.y)
                        enemyDestroyedCount++
                        newEnemyCount++
                        if (enemyDestroyedCount >= 50 && mother == null) {
                            spawnMother()
                            enemies.clear()
                        }
                    } else {
                        // El enemigo no ha muerto, sólo se genera una explosión menor
                        createExplosion(b.x, b.y, 0.5f)
                    }
                    break
                }
            }
        }

        // Colisión enemy bullets vs player
        val ebIt = enemyBullets.iterator()
        while (ebIt.hasNext()) {
            val b = ebIt.next()
            // The player rectangle is rebuilt for each bullet, so it follows any change to the
            // player.
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), playerRect)) {
                ebIt.remove()
                // Enemy bullets cost 10 health and mother bullets cost 20.
                player.health -= 10
                createExplosion(player.x, player.y)
                // Several hits in one tick can each reach endGame; its own guard keeps the ending
                // from running twice.
                if (player.health <= 0) {
                    endGame()
                }
            }
        }

        // Colisión bullets vs mother
        val pbIt = bullets.iterator()
        while (pbIt.hasNext()) {
            val b = pbIt.next()
            // This pass runs after the enemy pass, so bullets already spent on enemies are gone;
            // once destroyMother clears the boss, the remaining bullets skip this check.
            mother?.let { m ->
                if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), RectF(m.x, m.y, m.x + m.width, m.y + m.height))) {
                    pbIt.remove()
                    createExplosion(m.x, m.y)
                    // Each player bullet takes 10 from the boss.
                    m.health -= 10
                    if (m.health <= 0) {
                        destroyMother()
                    }
                }
            }
        }

        // Colisión mother bullets vs player
        val mbIt = motherBullets.iterator()
        while (mbIt.hasNext()) {
            val b = mbIt.next()
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(RectF(b.x, b.y, b.x + b.width, b.y + b.height), playerRect)) {
                mbIt.remove()
                player.health -= 20
                createExplosion(player.x, player.y)
                if (player.health <= 0) {
                    endGame()
                }
            }
        }

        // Colisión player vs prizes (activa superpoder)
        val pIt = prizes.iterator()
        while (pIt.hasNext()) {
            val p = pIt.next()
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(RectF(p.x, p.y, p.x + p.width, p.y + p.height), playerRect)) {
                pIt.remove()
                // activateSuperPower changes the other lists but not prizes, so pIt stays valid.
                activateSuperPower()
            }
        }

        // Colisión player vs recoveries
        val rIt = recoveries.iterator()
        while (rIt.hasNext()) {
            val r = rIt.next()
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(RectF(r.x, r.y, r.x + r.width, r.y + r.height), playerRect)) {
                // Heals 10 up to the maximum: health 95 of maxHealth 100 ends at 100.
                rIt.remove()
                // Recupera salud (hasta la salud máxima)
                player.health = (player.health + 10).coerceAtMost(player.maxHealth)
            }
        }
    }

    /**
     * The loops keep running after this; checkCollisions and drawing see gameOver and switch to
     * the end screen.
     */
    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        // The defeat sound follows one second later through the Handler; dispose's
        // removeCallbacksAndMessages drops it if it comes first.
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000)
        invalidate()
    }

    /**
     * Explosions are 200×170 px times the scale, times sz: 0.5 for a hit that does not kill, 2 for
     * the boss.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1.0f) {
        explosions.add(
            Explosion(
                x,
                y,
                200f * scaleFactor * sz,
                170f * scaleFactor * sz,
                System.currentTimeMillis(),
                800
            )
        )
        soundPool?.play(explosionSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Runs once per boss, because mother is null afterwards and the let block is skipped.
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
     * The boss appears 40 px times the scale from the right edge, vertically centered, square in
     * shape.
     */
    private fun spawnMother() {

        val bossSize = GameBalance.bossSize(width, height, scaleFactor)

        mother = Mother(
            x = (width - bossSize - 40f * scaleFactor),
            y = (height / 2f - bossSize / 2f),
            width = bossSize,
            height = bossSize,
            speed = GameBalance.BOSS_SPEED * scaleFactor
        )
    }

    /**
     * Returning true every time keeps the view receiving the MOVE events that follow a DOWN.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (isPaused || isDisposed) return true

        if (victory && showContinueButton) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Must match the rectangle drawn by drawContinueButton.
                val continueButtonRect = RectF(
                    (width / 2 - 150).toFloat(),
                    (height / 2 + 200).toFloat(),
                    (width / 2 + 150).toFloat(),
                    (height / 2 + 300).toFloat()
                )
                if (continueButtonRect.contains(event.x, event.y)) {
                    // The level is shut down before handing off: isAdvancingLevel stops resumeGame
                    // from restarting loops, and removeCallbacksAndMessages also drops any pending
                    // delayed posts.
                    isAdvancingLevel = true
                    stopLoops()
                    handler.removeCallbacksAndMessages(null)
                    soundPool?.autoPause()
                    victoryMediaPlayer?.pause()
                    invalidate()
                    (context as? MainActivity)?.onContinueToNextLevel()
                    return true
                }
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The buttons only respond after game over, using the rectangles stored by the
                // last drawButtons call.
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    }
                    if (exitButtonRect.contains(event.x, event.y)) {
                        victoryMediaPlayer?.stop()
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // A DOWN outside any button just sets the drag origin.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY

                    // La nave puede salir hasta 85px por cada borde
                    val hitboxExpansion = 85f

                    // The ship may go 85 px past each edge: with width 1080 and a 200 px ship, x
                    // stays within −85 to 965.
                    player.x = (player.x + dx).coerceIn(-hitboxExpansion, width - player.width + hitboxExpansion)
                    player.y = (player.y + dy).coerceIn(-hitboxExpansion, height - player.height + hitboxExpansion)

                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        return true
    }

    /**
     * Removal from the window tears everything down through dispose.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dispose()
    }

    /**
     * Each time the window regains focus, the system bars are hidden again via the activity.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }

    /**
     * isPaused is set as well as the loops stopped, so any run that still arrives does no work.
     */
    override fun pauseGame() {
        if (isDisposed) return
        isPaused = true
        stopLoops()
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    /**
     * Also refused after disposal; the victory song is restarted only if the victory screen was
     * reached.
     */
    override fun resumeGame() {
        if (isDisposed || isAdvancingLevel) return
        isPaused = false
        startLoops()
        soundPool?.autoResume()
        if (victory) {
            victoryMediaPlayer?.start()
        }
    }

    override fun resetGame() {
    }

    /**
     * Can be called more than once; isDisposed is set first so any runnable still queued returns
     * at once, and errors from stopping or releasing the players are ignored.
     */
    override fun dispose() {
        if (isDisposed) return
        isDisposed = true
        isPaused = true
        stopLoops()
        handler.removeCallbacksAndMessages(null)
        try {
            victoryMediaPlayer?.let {
                // The player is stopped and then released, and afterwards set to null so later
                // calls skip it.
                it.stop()
                it.release()
            }
        } catch (e: Exception) {
        }
        victoryMediaPlayer = null
        try {
            soundPool?.release()
        } catch (e: Exception) {
        }
        soundPool = null
    }
}
