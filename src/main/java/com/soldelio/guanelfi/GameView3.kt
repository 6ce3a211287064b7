/*
 * Runs one level of a side-scrolling shooter inside a single View, driven by three main-looper
 * callbacks: a 23 ms tick that moves every object list and resolves hits, a timer that fires the
 * player's shots, and a 25-second power-up drop. checkCollisions turns overlaps into damage, kills
 * and the gameOver and victory flags, and onDraw paints whatever the lists hold. Fifty kills stop
 * regular spawns and bring the boss. Destroying the boss wins and zero player health loses; each
 * end freezes play and shows buttons that call into MainActivity. onSizeChanged must run first to
 * build the player, and onDetachedFromWindow stops every loop and frees the audio.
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
import com.soldelio.guanelfi.models.Enemy
import com.soldelio.guanelfi.models.Explosion
import com.soldelio.guanelfi.models.Mother
import com.soldelio.guanelfi.models.Player
import com.soldelio.guanelfi.models.Prize
import com.soldelio.guanelfi.models.Recuperacion
import kotlin.math.sin

class GameView3(context: Context, attrs: AttributeSet? = null) : View(context, attrs),
    PauseableGameView {
    private lateinit var backgroundBitmap: Bitmap
    private lateinit var player: Player
    /**
     * Set only by endGame and cleared only by onSizeChanged; while it is true, collisions and
     * shooting stop and onDraw shows just the defeat screen and its buttons.
     */
    private var gameOver = false
    /**
     * Once set, each runnable returns without posting itself again, so the loops end for good even
     * if a post slipped past removeCallbacksAndMessages.
     */
    private var isDisposed = false // flag para indicar que la vista fue desechada
    /**
     * Phase of the boss's vertical sine motion. It advances by 0.08 on every tick that a boss
     * exists and is never reset.
     */
    private var waveTime = 0f
    /**
     * Kills counted toward the boss: the kill that brings this to 50 calls spawnMother.
     * newEnemyCount counts the same kills but only chooses which enemy kind spawns.
     */
    private var enemyDestroyedCount = 0
    private var mother: Mother? = null
    /**
     * The last pointer position. A drag moves the ship by the change from this point, so the ship
     * keeps its offset from the finger instead of jumping under it.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var isPaused = false
    private val minimumHorizontalSpacing = 200f
    /**
     * Together with collisionCooldown, this turns continuous contact with the boss into at most
     * one hit per second.
     */
    private var lastMotherCollisionTime = 0L // Último momento de colisión con la nave madre
    /**
     * Becomes true only once the victory message has been drawn, so a Continue tap counts only
     * after that screen has appeared.
     */
    private var showContinueButton = false // Muestra el botón de "Continuar"
    private var victory = false // Flag para la animación de victoria

    // Variables para los botones de "Reintentar" y "Salir"
    private val retryButtonRect = RectF()
    /**
     * Both rectangles are filled only by drawButtons on the defeat screen. Until then they stay
     * empty, and RectF.contains is false for an empty rectangle, so no tap can match them early.
     */
    private val exitButtonRect = RectF()

    // Imágenes y SoundPool
    private val playerShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.player_ship)
    /**
     * Bitmaps are decoded once per view and drawn into each object's own rectangle, so their pixel
     * size has no effect on hit boxes.
     */
    private val enemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.enemy_ship)
    private val explosionImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_3)
    private val prizeImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.prize)
    private val newEnemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.mothership)
    private val recoveryImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.vida)

    /**
     * Nullable because onDetachedFromWindow releases and clears it. Every play goes through ?., so
     * a callback that runs late stays silent instead of touching a released pool.
     */
    private var soundPool: SoundPool? = null
    private var victoryMediaPlayer: MediaPlayer? = null
    /**
     * Sound IDs come from load in init and stay 0 when there is no pool.
     */
    private var motherShootSoundId = 0
    private var playerShootSoundId = 0
    private var explosionSoundId = 0
    private var explosionFinalSoundId = 0
    private var defeatSoundId = 0

    /**
     * Player shots travel right; enemy and boss shots travel left. Every list is changed only from
     * main-looper callbacks and drawn in onDraw on the same thread, so no locking is used.
     */
    private val bullets = mutableListOf<Bullet>()
    private val enemyBullets = mutableListOf<Bullet>()
    private val motherBullets = mutableListOf<Bullet>()
    private val enemies = mutableListOf<Enemy>()
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()
    private val recoveries = mutableListOf<Recuperacion>()

    /**
     * Starting at 0 means the first tick with no boss spawns an enemy at once, because the current
     * time minus 0 far exceeds the interval.
     */
    private var lastEnemySpawnTime: Long = 0
    /**
     * Checked only on each 23 ms tick, so the real gap between spawns is rounded up to the next
     * tick after 1700 ms.
     */
    private val enemySpawnInterval = 1700L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val motherFireInterval = 1350L
    private val prizeDropInterval = 25000L
    /**
     * Shared by player shots, which updateBullets doubles to 26 px per tick, and boss shots, which
     * move 13 px per tick.
     */
    private val bulletSpeed = 13f
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    private var newEnemyCount = 0
    private var maxNewEnemies = 4
    private var motherShotCount = 0 // Contador de disparos de la nave madre
    /**
     * Set in onSizeChanged as densityDpi / 270. For example, 405 dpi gives 1.5, and a 270 dpi
     * screen keeps 1.
     */
    private var scaleFactor = 1f // escala relativa a un DPI de 270

    // Handler para la lógica del juego (actualizaciones, disparos, etc.)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The main game tick: all movement, spawning, firing timers and collisions happen here, about
     * 43 times a second.
     */
    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            // Returning without a repost is what ends this loop after disposal.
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
                // Collisions are checked after every list has moved this tick, so hits use the new
                // positions; checkCollisions also returns early once the level is won or lost,
                // leaving the frozen scene untouched.
                checkCollisions()
                invalidate() // Redibuja la vista
            }
            // It reposts even while paused or before layout, so the loop idles instead of stopping
            // and picks up again as soon as isPaused clears.
            handler.postDelayed(this, 23) // Actualiza cada 23 ms
        }
    }

    /**
     * Runs on its own timer, separate from the tick, so the fire rate depends only on
     * GameBalance.PLAYER_FIRE_INTERVAL_MS and not on the frame rate.
     */
    private val shootingRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // The ship fires only during play, once layout has made it.
            if (!isPaused && !gameOver && !victory && ::player.isInitialized) {
                fireBullet()
            }
            // The next shot is scheduled even when this one was skipped, so firing resumes within
            // one interval of play restarting.
            handler.postDelayed(this, bulletFireInterval)
        }
    }

    /**
     * Unlike shooting, this checks only isPaused, so the drop timer keeps its 25-second rhythm
     * through the end screens.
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
     * Loads audio and starts all three loops. The loops do their work only after the constructor
     * returns, because they run from posts to the main looper.
     */
    init {
        // Inicializa SoundPool y MediaPlayer
        soundPool = SoundPool.Builder().setMaxStreams(5).build()

        // Cargar música de victoria
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(1.0f, 1.0f) // Volumen
            isLooping = true
        }

        // Cargar efectos de sonido
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0

        // Iniciar los loops del juego
        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    override fun dispose() {
        super.dispose()
    }

    /**
     * Runs on every size change. It rebuilds the player at full start state and clears the end
     * flags, but leaves every object list and the kill count untouched.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Cargar imagen de fondo y escalarla
        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.mundo3)
        // Stretched to the exact view size without keeping the aspect ratio.
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w, h, true)

        // Escalar sprites del juego
        scaleFactor = resources.displayMetrics.densityDpi / 270f
        val playerWidth = GameBalance.playerSize(scaleFactor)
        val playerHeight = GameBalance.playerSize(scaleFactor)
        // The player starts near the left edge and is centred vertically. For example, with h =
        // 1080 and a size of 120 px, y = 540 − 60 = 480.
        player = Player(
            15f * scaleFactor, (h / 2f) - (playerHeight / 2f),
            playerWidth, playerHeight, 15f * scaleFactor
        )

        // Resetting these here lets a new layout restart play even after a previous win or loss.
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    /**
     * Paints the background first, then either the live scene or an end screen, never both.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDisposed) return

        // Dibuja el fondo
        if (::backgroundBitmap.isInitialized) {
            canvas.drawBitmap(backgroundBitmap, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
        }

        // At an end screen the lists keep their contents; they are just not drawn, and the tick
        // still moves them.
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
        }

        // Drawn after the branch above, so the victory text and button sit on the bare background.
        if (victory) {
            showVictoryMessage(canvas)
            if (showContinueButton) {
                drawContinueButton(canvas)
            }
        }
    }

    /**
     * Draws the win text and starts the victory music, leaving the screen in a state where the
     * Continue button accepts taps.
     */
    private fun showVictoryMessage(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.BLUE
            textSize = 100f
            textAlign = Paint.Align.CENTER
        }
        // This runs inside onDraw and calls invalidate(), so while victory holds the view redraws
        // continuously. Music starts only if it is not already playing and the game is not paused.
        canvas.drawText("HAS GANADO", width / 2f, height / 2f, paint)
        paint.color = Color.GREEN
        paint.textSize = 50f
        canvas.drawText("SIGUIENTE NIVEL", width / 2f, height / 2f + 100f, paint)

        // Inicia la música de victoria
        if (!isPaused && victoryMediaPlayer?.isPlaying == false) victoryMediaPlayer?.start()

        // Set on every draw; onTouchEvent needs it before it accepts a Continue tap.
        showContinueButton = true // Activa el botón para continuar
        invalidate()
    }

    /**
     * A 300×100 px button in raw pixels, 200 to 300 px below the centre. With a 1920×1080 view it
     * spans x 810–1110 and y 740–840. onTouchEvent rebuilds the same rectangle, so both places
     * must change together.
     */
    private fun drawContinueButton(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }

        val buttonRect = RectF(
            (width / 2 - 150).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 150).toFloat(),
            (height / 2 + 300).toFloat()
        )
        canvas.drawRect(buttonRect, paint)
        // The +15 lowers the baseline so the 50 px text sits roughly in the middle of the button.
        canvas.drawText("Continuar", buttonRect.centerX(), buttonRect.centerY() + 15f, textPaint)
    }


    /**
     * Draws the defeat text, and the buttons whose rectangles also serve as the tap targets.
     */
    private fun drawGameOverText(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.RED
            textSize = 150f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("PERDISTE", width / 2f, height / 2f, paint)
        drawButtons(canvas) // Dibuja los botones "Reintentar" y "Salir"
    }

    /**
     * Writes the rectangles into fields, so onTouchEvent tests taps against exactly what was last
     * drawn. Both buttons are 400×100 px: Retry is 50 to 150 px below the centre and Exit is 200
     * to 300 px below it.
     */
    private fun drawButtons(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }

        // Botón "Reintentar"
        retryButtonRect.set(
            (width / 2 - 200).toFloat(),
            (height / 2 + 50).toFloat(),
            (width / 2 + 200).toFloat(),
            (height / 2 + 150).toFloat()
        )
        canvas.drawRect(retryButtonRect, paint)
        canvas.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15f, textPaint)

        // Botón "Salir"
        exitButtonRect.set(
            (width / 2 - 200).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 200).toFloat(),
            (height / 2 + 300).toFloat()
        )
        canvas.drawRect(exitButtonRect, paint)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f, textPaint)
    }

    /**
     * A 300 px red track with a green fill proportional to health. For example, 70 of 100 health
     * gives a fill 210 px wide.
     */
    private fun drawPlayerHealthBar(c: Canvas) {
        val w = 300f
        val h = 30f
        val margin = 40f
        val health = player.health.toFloat()
        val maxH = player.maxHealth
        val healthW = w * (health / maxH)
        val p = Paint().apply { style = Paint.Style.FILL; color = Color.RED }
        c.drawRect(margin, margin, margin + w, margin + h, p)
        p.color = Color.GREEN
        c.drawRect(margin, margin, margin + healthW, margin + h, p)
    }

    /**
     * Shown only while a boss exists, mirrored to the top right. The yellow fill grows from the
     * track's left end; with width 1920 the track spans x 1580–1880.
     */
    private fun drawMotherHealthBar(c: Canvas) {
        mother?.let { m ->
            val w = 300f
            val h = 30f
            val margin = 40f
            val healthW = w * (m.health.toFloat() / m.maxHealth)
            val p = Paint().apply { style = Paint.Style.FILL }
            p.color = Color.RED
            c.drawRect(width - margin - w, margin, width - margin, margin + h, p)
            p.color = Color.YELLOW
            c.drawRect(width - margin - w, margin, width - margin - w + healthW, margin + h, p)
        }
    }

    private fun drawPlayer(c: Canvas) {
        c.drawBitmap(
            playerShip, null, RectF(
                player.x,
                player.y,
                player.x + player.width,
                player.y + player.height
            ), null
        )
    }

    /**
     * Shots are drawn as plain filled rectangles, one colour per owner, to match their hit boxes.
     */
    private fun drawBullets(c: Canvas) {
        val p = Paint().apply { color = Color.BLUE }
        bullets.forEach {
            c.drawRect(
                it.x,
                it.y,
                it.x + it.width,
                it.y + it.height,
                p
            )
        }
    }

    private fun drawEnemyBullets(c: Canvas) {
        val p = Paint().apply { color = Color.RED }
        enemyBullets.forEach {
            c.drawRect(
                it.x,
                it.y,
                it.x + it.width,
                it.y + it.height,
                p
            )
        }
    }

    private fun drawMotherBullets(c: Canvas) {
        val p = Paint().apply { color = Color.YELLOW }
        motherBullets.forEach {
            c.drawRect(
                it.x,
                it.y,
                it.x + it.width,
                it.y + it.height,
                p
            )
        }
    }

    /**
     * Tougher enemies use a separate bitmap so the player can tell them apart.
     */
    private fun drawEnemies(c: Canvas) {
        enemies.forEach { e ->
            val shipImage = if (e.isNewEnemy) newEnemyShip else enemyShip
            c.drawBitmap(
                shipImage,
                null,
                RectF(e.x, e.y, e.x + e.width, e.y + e.height),
                null
            )
        }
    }

    private fun drawMotherShip(c: Canvas) {
        mother?.let { m ->
            c.drawBitmap(
                motherShip, null, RectF(
                    m.x,
                    m.y,
                    m.x + m.width,
                    m.y + m.height
                ), null
            )
        }
    }

    private fun drawPrizes(c: Canvas) {
        prizes.forEach { p ->
            c.drawBitmap(
                prizeImage, null, RectF(
                    p.x,
                    p.y,
                    p.x + p.width,
                    p.y + p.height
                ), null
            )
        }
    }

    private fun drawExplosions(c: Canvas) {
        explosions.forEach { ex ->
            c.drawBitmap(
                explosionImage, null, RectF(
                    ex.x, ex.y, ex.x + ex.width,
                    ex.y + ex.height
                ), null
            )
        }
    }

    private fun drawRecoverImages(c: Canvas) {
        recoveries.forEach {
            c.drawBitmap(
                recoveryImage, null, RectF(
                    it.x, it.y,
                    it.x + it.width,
                    it.y + it.height
                ), null
            )
        }
    }

    /**
     * Player shots move at twice their stored speed and are dropped once their left edge passes
     * the right side of the view.
     */
    private fun updateBullets() {
        val it = bullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x += b.speed * 2
            if (b.x > width) it.remove()
        }
    }

    /**
     * Dropped once the left edge passes x = 0, slightly before the shot is fully off screen.
     */
    private fun updateEnemyBullets() {
        val it = enemyBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x -= b.speed
            if (b.x < 0) it.remove()
        }
    }

    private fun updateMotherBullets() {
        val it = motherBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x -= b.speed
            if (b.x < 0) it.remove()
        }
    }

    /**
     * Power-ups fall straight down and are discarded after passing the bottom edge without being
     * caught.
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
     * Drifts left at the speed of the enemy that dropped it, and is removed only once fully off
     * the left side.
     */
    private fun updateRecoverImages() {
        val i = recoveries.iterator()
        while (i.hasNext()) {
            val v = i.next()
            v.x -= v.speed
            if (v.x + v.width < 0) i.remove()
        }
    }

    /**
     * Spawns at most one enemy per tick, then moves every enemy and fires for those whose timer
     * has run out.
     */
    private fun updateEnemies() {
        val now = System.currentTimeMillis()

        // Generación de enemigos
        if (mother == null && now - lastEnemySpawnTime > enemySpawnInterval) {
            // True whenever the kill count is a nonzero multiple of three. The count changes only
            // on kills, so every spawn between the 3rd and the 4th kill is the tough kind.
            val isNewEnemy = newEnemyCount > 0 && newEnemyCount % 3 == 0 // Nuevo enemigo cada 3 derribos

            val enemyHealth = if (isNewEnemy) 2 else 1
            val enemySpeed = if (isNewEnemy) GameBalance.FAST_ENEMY_SPEED * scaleFactor else GameBalance.NORMAL_ENEMY_SPEED * scaleFactor
            val enemySize = GameBalance.enemySize(scaleFactor)

            // Enters at the right edge with a random y in [0, height − size), so the whole ship is
            // on screen vertically.
            enemies.add(Enemy(width.toFloat(), (Math.random() * (height - enemySize)).toFloat(),
                enemySize, enemySize, enemySpeed,
                now, isNewEnemy = isNewEnemy, health = enemyHealth))
            lastEnemySpawnTime = now
        }

        // Update enemigos normales
        val it = enemies.iterator()
        while (it.hasNext()) {
            val e = it.next()
            e.x -= e.speed
            // Enemies that leave the left edge are removed without counting as kills.
            if (e.x + e.width < 0) {
                it.remove()
                continue
            }
            if (now - e.lastFireTime > enemyFireInterval) {
                // The shot counter skips every third volley: counts 1 and 2 fire and 3 is silent,
                // giving two shots out of every three intervals.
                e.fireCount++
                if (e.fireCount % 3 != 0) {
                    enemyBullets.add(
                        Bullet(
                            e.x,
                            e.y + e.height / 3f - GameBalance.enemyBulletHeight(scaleFactor) / 2f,
                            GameBalance.enemyBulletWidth(scaleFactor),
                            GameBalance.enemyBulletHeight(scaleFactor),
                            18f * scaleFactor,
                        )
                    )
                }
                // The timer resets on skipped volleys too, so the spacing between firing chances
                // stays the same.
                e.lastFireTime = now
            }
        }
    }


    /**
     * Moves the boss on a sine wave vertically and bounces it horizontally, firing every 1350 ms.
     */
    private fun updateMotherShip() {
        mother?.let { m ->
            waveTime += 0.08f
            // Height is an Int, so height / 3 divides as integers. For example, with height 900
            // the top edge swings around 300 − size/3 by ±300 px, with a period of about 2π/0.08 ≈
            // 79 ticks, or roughly 1.8 s.
            m.y = height / 3 - m.height / 3f + (height / 3 * sin(waveTime.toDouble())).toFloat()
            m.x -= m.speed
            // Reversing the sign of speed at either edge turns the boss around. Because x has
            // already moved, it may overshoot the edge by one step before turning.
            if (m.x <= 0 || m.x + m.width >= width) m.speed *= -1f
            if (System.currentTimeMillis() - m.lastFireTime > motherFireInterval) {
                motherBullets.add(
                    Bullet(
                        m.x, m.y + m.height / 2f - GameBalance.bossBulletHeight(scaleFactor)/2f,
                        GameBalance.bossBulletWidth(scaleFactor), GameBalance.bossBulletHeight(scaleFactor),
                        bulletSpeed
                    )
                )
                // Reproducir sonido de disparo de la nave madre
                soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
                m.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Spawns a shot at the ship's nose, centred on its vertical midpoint.
     */
    private fun fireBullet() {
        bullets.add(
            Bullet(
                player.x + player.width, player.y + player.height / 2f - GameBalance.playerBulletHeight(scaleFactor)/2f,
                GameBalance.playerBulletWidth(scaleFactor), GameBalance.playerBulletHeight(scaleFactor), bulletSpeed
            )
        )
        // Reproducir sonido de disparo del jugador
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }


    /**
     * Places the power-up at a random x in [0, width − size) along the top edge, falling 3 px per
     * tick at scale 1.
     */
    private fun dropPrize() {
        val size = GameBalance.pickupSize(scaleFactor)
        prizes.add(
            Prize((Math.random() * (width - size)).toFloat(), 0f,
                size, size, 3f * scaleFactor)
        )
    }

    /**
     * Activates the player's super power.
     */
    private fun activateSuperPower() {
        // Each explosion also plays a sound, so clearing a crowded screen can trigger many effects
        // in one tick.
        enemies.forEach { createExplosion(it.x, it.y) }
        enemies.clear()

        enemyBullets.forEach { createExplosion(it.x, it.y) }
        enemyBullets.clear()

        motherBullets.forEach { createExplosion(it.x, it.y) }
        motherBullets.clear()

        // Apply 20% damage to mother
        mother?.let { m ->
            m.health -= (m.maxHealth * 0.2f).toInt()
            // The damage is 20 percent of maximum health, truncated; for example, a maximum of
            // 1000 costs 200. Reaching zero here wins the level just as a bullet would.
            if (m.health <= 0) destroyMother()
        }
    }


    /**
     * Explosions have no motion; each is removed 800 ms after it was created.
     */
    private fun updateExplosions() {
        val now = System.currentTimeMillis()
        val it = explosions.iterator()
        while (it.hasNext()) {
            val ex = it.next()
            if (now - ex.startTime > 800) it.remove()
        }
    }

    /**
     * Checks collisions between various game entities.
     */
    private fun checkCollisions() {
        // With the game over, the scene is frozen: objects still move but cause no more effects.
        if (victory || gameOver) return // Dejar de procesar colisiones después de la victoria o la derrota

        val currentTime = System.currentTimeMillis() // Tiempo actual

        // Colisión entre balas del jugador y enemigos
        val bIt = bullets.iterator()
        // Each player shot is tested against the enemies in list order, and the first overlap
        // consumes it; the break after a hit makes sure one shot never damages two enemies.
        while (bIt.hasNext()) {
            val b = bIt.next()
            val eIt = enemies.iterator()
            while (eIt.hasNext()) {
                val e = eIt.next()
                val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                val enemyRect = RectF(e.x, e.y, e.x + e.width, e.y + e.height)

                if (RectF.intersects(bulletRect, enemyRect)) {
                    // Removing through bIt while eIt is active is fine here, because eIt stops
                    // right after this hit.
                    bIt.remove()
                    e.health -= 1 // Reduce vida del enemigo

                    // Tough enemies start with 2 health, so their first hit only makes a half-size
                    // explosion.
                    if (e.health <= 0) {
                        // Como máximo 3 objetos de recuperación a la vez
                        if (e.isNewEnemy && recoveries.size < 3) {
                            // The limit of three applies to pickups on screen at once, not to a
                            // total for the level.
                            recoveries.add(
                                Recuperacion(
                                    e.x, e.y,
                                    GameBalance.pickupSize(scaleFactor),
                                    GameBalance.pickupSize(scaleFactor),
                                    e.speed,
                                )
                            )
                        }
                        eIt.remove()
                        createExplosion(e.x, e.y)
                        enemyDestroyedCount++
                        newEnemyCount++ // Contador para generar enemigos nuevos

                        // Aparicion de la nave madre
                        if (enemyDestroyedCount >= 50 && mother == null) {
                            // The clear invalidates eIt, and the break below leaves the inner loop
                            // before it is used again.
                            spawnMother()
                            // Elimina todos los enemigos normales existentes
                            enemies.clear() // Limpia todos los enemigos
                            break // Salir para evitar errores
                        }
                    } else {
                        // Impacto sin destruir al enemigo
                        createExplosion(b.x, b.y, 0.5f)
                    }
                    // Stops at the first enemy hit, since the shot no longer exists.
                    break
                }
            }
        }

        // Colisión entre balas enemigas y el jugador
        val ebIt = enemyBullets.iterator()
        // Each enemy shot that reaches the player costs 10 health and disappears.
        while (ebIt.hasNext()) {
            val b = ebIt.next()
            val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            val playerRect =
                RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bulletRect, playerRect)) {
                ebIt.remove()
                player.health -= 10
                // endGame ignores repeat calls, so several lethal hits in one tick end the game
                // only once.
                if (player.health <= 0) endGame()
            }
        }

        // Colisión entre balas del jugador y la nave madre
        val pbIt = bullets.iterator()
        // This second pass sees only the shots that survived the enemy pass, so a shot that hit an
        // enemy cannot also hit the boss. Each boss hit costs it 10 health.
        while (pbIt.hasNext()) {
            val b = pbIt.next()
            mother?.let { m ->
                val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
                val motherRect = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                if (RectF.intersects(bulletRect, motherRect)) {
                    pbIt.remove()
                    m.health -= 10
                    if (m.health <= 0) destroyMother()
                }
            }
        }

        // Colisión entre balas de la nave madre y el jugador
        val mbIt = motherBullets.iterator()
        // Boss shots cost twice as much as enemy shots: 20 health each.
        while (mbIt.hasNext()) {
            val b = mbIt.next()
            val bulletRect = RectF(b.x, b.y, b.x + b.width, b.y + b.height)
            val playerRect =
                RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bulletRect, playerRect)) {
                mbIt.remove()
                player.health -= 20
                if (player.health <= 0) endGame()
            }
        }

        // Colisión entre la nave madre y el jugador

        mother?.let { m ->
            val motherRect = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
            val playerRect =
                RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            // Touching the boss costs 20 health, repeated once per cooldown for as long as the
            // ships overlap.
            if (RectF.intersects(motherRect, playerRect)) {
                // Verifica si ha pasado suficiente tiempo desde la última colisión
                if (currentTime - lastMotherCollisionTime >= collisionCooldown) {
                    player.health -= 20
                    createExplosion(player.x, player.y)
                    lastMotherCollisionTime = currentTime // Actualiza el último momento de colisión
                    if (player.health <= 0) endGame()
                }
            }
        }


        // Colisión entre premios y el jugador
        val pIt = prizes.iterator()
        // Catching a power-up triggers activateSuperPower right away, which may win the level from
        // inside this pass.
        while (pIt.hasNext()) {
            val p = pIt.next()
            val prizeRect = RectF(p.x, p.y, p.x + p.width, p.y + p.height)
            val playerRect =
                RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(prizeRect, playerRect)) {
                pIt.remove()
                activateSuperPower()
            }
        }

        // Colisión entre Recovery y el jugador
        val rIt = recoveries.iterator()
        // Each recovery restores 10 health, capped at the maximum; for example, 95 of 100 becomes
        // 100, not 105.
        while (rIt.hasNext()) {
            val r = rIt.next()
            val recoveryRect = RectF(r.x, r.y, r.x + r.width, r.y + r.height)
            val playerRect =
                RectF(player.x, player.y, player.x + player.width, player.y + player.height)

            if (RectF.intersects(recoveryRect, playerRect)) {
                rIt.remove()
                player.health = (player.health + 10).coerceAtMost(player.maxHealth)
            }
        }
    }


    /**
     * Ends the game, triggers game over logic.
     */
    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        // Freezes play; onDraw switches to the defeat screen on the next redraw.
        gameOver = true

        // Reproducir sonido de explosión final
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)

        // Retraso para reproducir el sonido de derrota
        handler.postDelayed({
            // Posted on the shared handler, so onDetachedFromWindow cancels it if the view goes
            // away within the second.
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f) // Sonido de derrota
        }, 1000) // Retraso de 1 segundo después de la explosión

        invalidate() // Redibuja el canvas
    }


    /**
     * sz scales the 200×170 base size: 0.5 for hits that do not kill, 1 for kills and pickups, 2
     * for the boss.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        explosions.add(
            Explosion(
                x, y, 200f * sz, 170f * sz, System.currentTimeMillis(), 800
            )
        )
        // Reproducir sonido de explosión con menor volumen
        soundPool?.play(explosionSoundId, 0.5f, 0.5f, 1, 0, 1f)
    }

    /**
     * Read only by checkCollisions, which first runs after construction has finished, so this late
     * declaration already holds its value by then.
     */
    private val collisionCooldown = 1000L // Tiempo de espera entre colisiones (en milisegundos)


    /**
     * Destroys the mother ship.
     */
    private fun destroyMother() {
        // Acts only while a boss exists, so a second lethal hit in the same tick finds it null and
        // does nothing.
        mother?.let { m ->
            createExplosion(m.x, m.y, 2f)
            mother = null
            victory = true // Activa la victoria
            invalidate() // Fuerza la reevaluación de la vista
        }
    }


    /**
     * Spawns the mother ship.
     */
    private fun spawnMother() {
        // Places the boss 40 px (scaled) in from the right edge, centred vertically, with a size
        // GameBalance derives from the view size.
        val size = GameBalance.bossSize(width, height, scaleFactor)
        mother =
            Mother(width - size - 40f * scaleFactor, height / 2f - size / 2f, size, size, GameBalance.BOSS_SPEED * scaleFactor)
    }

    /**
     * Handles the end-screen buttons first, then uses drag deltas to move the ship.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Detecta el toque en el botón de "Continuar"
        if (victory && showContinueButton && event.action == MotionEvent.ACTION_DOWN) {
            // Must match the rectangle in drawContinueButton, or taps and drawing will disagree.
            val buttonRect = RectF(
                (width / 2 - 150).toFloat(),
                (height / 2 + 200).toFloat(),
                (width / 2 + 150).toFloat(),
                (height / 2 + 300).toFloat()
            )
            if (buttonRect.contains(event.x, event.y)) {
                // Inicia el siguiente nivel
                (context as MainActivity).onContinueToNextLevel()
                return true
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // During defeat, taps outside both buttons fall through and just record the touch
                // point.
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    } else if (exitButtonRect.contains(event.x, event.y)) {

                        // Stops the victory music before leaving the level.
                        victoryMediaPlayer?.stop()
                        // Redirige al menú principal
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // The starting point for the next move's delta.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver && !isPaused) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    // The clamp lets the ship go 85 px past each edge. For example, with width
                    // 1920 and a 120 px ship, x stays within [−85, 1885].
                    player.x = (player.x + dx).coerceIn(-85f, width - player.width + 85f)
                    player.y = (player.y + dy).coerceIn(-85f, height - player.height + 85f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        // Always consuming the event keeps the move events of the same gesture coming to this
        // view.
        return true
    }



    /**
     * Only sets a flag: the runnables keep running but skip their work until resumeGame clears it.
     */
    override fun pauseGame() {
        isPaused = true
        soundPool?.autoPause()     // Pausa todos los sonidos
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause() // Pausa la música si está sonando
    }

    /**
     * Resuming after disposal is refused, since the pool and player have already been released.
     */
    override fun resumeGame() {
        if (isDisposed) return // No reanudar si está desechado
        isPaused = false
        soundPool?.autoResume()
        // Restarts the music only for the victory screen, matching the check in showVictoryMessage
        // that holds it off while paused.
        if (victory) {
            victoryMediaPlayer?.start() // Reanuda la música de victoria si corresponde
        }
    }


    override fun resetGame() {
    }


    /**
     * Stops every loop and frees both audio objects; nothing can restart them, since isDisposed is
     * never cleared.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isDisposed = true // marca la vista como desechada
        // Passing null removes every pending post on this handler, including the delayed defeat
        // sound.
        handler.removeCallbacksAndMessages(null)
        victoryMediaPlayer?.stop()
        victoryMediaPlayer?.release()
        victoryMediaPlayer = null
        // The pool is released and cleared, so later play calls become no-ops.
        soundPool?.release()
        soundPool = null
    }

    /**
     * Hides the system bars again each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) { // Si la ventana gana el foco
            (context as MainActivity).hideSystemUI()
        }
    }
}
