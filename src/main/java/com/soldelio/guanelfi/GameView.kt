/*
 * Runs a side-scrolling shooter inside one custom View: the player's ship is dragged by touch and
 * fires to the right on a timer, enemies enter from the right edge and fire left, and after 18
 * kills a mother ship appears whose destruction shows a victory screen. Three Runnables on the
 * main-looper Handler drive play: one calls invalidate about every 23 ms, one fires player shots,
 * and one drops prizes. Each onDraw both paints the current state and then advances it, so every
 * speed is measured per frame. onSizeChanged builds the lateinit player and resets all state, so
 * it must run before the first draw or touch. pauseGame, resumeGame and dispose stop and restart
 * the loops and release audio, and MainActivity receives the continue, retry and exit choices.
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

/**
 * Implementing PauseableGameView lets the host pause, resume and dispose this view.
 */
class GameView(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs), PauseableGameView {

    /**
     * Rebuilt on every size change, so its position and any damage taken are reset whenever
     * onSizeChanged runs.
     */
    private lateinit var player: Player
    /**
     * Stays null until the kill count reaches 18; while it is set, updateEnemies spawns no new
     * enemies, and destroyMother sets it back to null together with victory.
     */
    private var mother: Mother? = null
    private var enemyDestroyedCount = 0  // Contador de naves destruidas por el jugador
    /**
     * The mother is destroyed after 120 hits even if her health is still above zero.
     */
    private var motherShotCount = 0  // Contador de disparos a la nave madre

    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var gameOver = false
    /**
     * Never cleared once dispose sets it; every loop, onDraw and onTouchEvent check it and do
     * nothing afterwards.
     */
    private var isDisposed = false
    /**
     * Set when Continue is tapped, so that a later resumeGame cannot restart the loops of the
     * finished level.
     */
    private var isAdvancingLevel = false

    /**
     * A new enemy is held back while any existing enemy's x lies within this many pixels of the
     * right edge.
     */
    private val minimumHorizontalSpacing = 200f

    private var victory = false
    /**
     * Set by showVictoryMessage during the first victory frame, so a Continue tap only counts once
     * that screen has been drawn.
     */
    private var showContinueButton = false
    private var scaledBackgroundBitmap: Bitmap? = null
    private var scaleFactor = 1f

    /**
     * These rects are filled only by drawButtons, so until the game-over screen has been drawn
     * they are empty and the retry and exit hit tests match nothing.
     */
    private val retryButtonRect = RectF()
    private val exitButtonRect = RectF()

    private val playerShip: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.player_ship)
    private val enemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.enemy_ship)
    private val explosionImage: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.mothership)
    private val prizeImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.prize)

    private val bullets = mutableListOf<Bullet>()
    private val enemyBullets = mutableListOf<Bullet>()
    private val motherBullets = mutableListOf<Bullet>()
    private val enemies = mutableListOf<Enemy>()
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()

    /**
     * Minimum gap in milliseconds between enemy spawns; the first spawn can come no sooner than
     * this after onSizeChanged.
     */
    private val enemySpawnInterval = 2200L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    private val motherFireInterval = 900L
    private val prizeDropInterval = 25000L
    /**
     * Used for both player and mother bullets; updateBullets moves player bullets by twice this
     * per frame (36 px), while mother bullets move 18 px per frame.
     */
    private val bulletSpeed = 18f

    private var lastEnemySpawnTime = 0L

    /**
     * No hit from enemy or mother bullets causes damage until levelStartGraceMs has passed since
     * this time; such bullets are still removed.
     */
    private var levelStartTime: Long = 0
    private val levelStartGraceMs = 2500L
    private var loopsStarted = false
    /**
     * Bound to the main looper, so the runnables, onDraw and touch events all run on the UI thread
     * and the shared lists are never touched from two threads at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var isPaused = false

    /**
     * About 43 invalidations per second (1000 / 23). It keeps rescheduling itself while paused,
     * and only stopLoops or disposal ends it.
     */
    private val invalidateRunnable = object : Runnable {
        override fun run() {
            if (!isPaused && !isDisposed) invalidate()
            if (!isDisposed) handler.postDelayed(this, 23)
        }
    }

    /**
     * fireBullet also enforces fireRate, so shots come no closer than 300 ms apart. With a 200 ms
     * tick, for example, the check fails on every other tick and shots land about 400 ms apart.
     */
    private val shootingRunnable = object : Runnable {
        override fun run() {
            // The ship fires only during play, not behind the game-over or victory screen.
            if (!isPaused && !isDisposed && !gameOver && !victory) fireBullet()
            if (!isDisposed) handler.postDelayed(this, bulletFireInterval)
        }
    }

    /**
     * The first prize drops prizeDropInterval after startLoops, then one every 25 s while the view
     * is not paused.
     */
    private val prizeDropRunnable = object : Runnable {
        override fun run() {
            if (!isPaused && !isDisposed) dropPrize()
            if (!isDisposed) handler.postDelayed(this, prizeDropInterval)
        }
    }

    /**
     * Kept at its original size; onSizeChanged makes a copy scaled to the view that onDraw paints.
     */
    private val backgroundBitmap: Bitmap =
        BitmapFactory.decodeResource(resources, R.drawable.mundop)

    /**
     * At most five sounds play at once. Beyond that SoundPool stops a stream by priority, and
     * every play call here uses priority 1.
     */
    private var soundPool: SoundPool? = SoundPool.Builder()
        .setMaxStreams(5)
        .build()

    /**
     * Loops while the victory screen is shown, is paused on Continue or pauseGame, and is released
     * and set to null in dispose.
     */
    private var victoryMediaPlayer: MediaPlayer? = MediaPlayer.create(context, R.raw.victory_song)
        .apply {
            setVolume(1f, 1f)
            isLooping = true
        }

    /**
     * Sample ids returned by SoundPool.load in init; each play call refers to a sample by one of
     * these ids.
     */
    private var motherShootSoundId: Int = 0
    private var playerShootSoundId: Int = 0
    private var explosionSoundId: Int = 0
    private var explosionFinalSoundId: Int = 0
    private var defeatSoundId: Int = 0

    init {
        soundPool?.apply {
            motherShootSoundId = load(context, R.raw.mother_shot, 1)
            playerShootSoundId = load(context, R.raw.player_shot, 1)
            explosionSoundId = load(context, R.raw.explosion_sound, 1)
            explosionFinalSoundId = load(context, R.raw.explosion_final_sound, 1)
            defeatSoundId = load(context, R.raw.defeat_sound, 1)
        }
    }

    /**
     * Time of the last player shot; together with fireRate it limits how often fireBullet adds a
     * bullet.
     */
    private var lastFireTime = 0L
    private val fireRate = 300L

    /**
     * The loopsStarted guard keeps a second call from posting each runnable twice, which would
     * double the frame, fire and prize rates. Drawing starts at once, while shooting and prizes
     * wait one interval.
     */
    private fun startLoops() {
        if (loopsStarted || isDisposed) return
        loopsStarted = true
        handler.post(invalidateRunnable)
        handler.postDelayed(shootingRunnable, bulletFireInterval)
        handler.postDelayed(prizeDropRunnable, prizeDropInterval)
    }

    /**
     * Removes only the three loop runnables. A pending delayed defeat sound from endGame is
     * cancelled only by removeCallbacksAndMessages(null).
     */
    private fun stopLoops() {
        loopsStarted = false
        handler.removeCallbacks(invalidateRunnable)
        handler.removeCallbacks(shootingRunnable)
        handler.removeCallbacks(prizeDropRunnable)
    }

    /**
     * Every size change, the first layout included, restarts the level. It rescales the
     * background, recomputes scaleFactor, recreates the player, clears all objects, counters and
     * end flags, and starts the loops if they are not already running.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        scaledBackgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w, h, true)

        // Ties sizes to screen density. A 540 dpi screen gives 2.0, so the player starts 30 px
        // from the left edge and has speed 30; 420 dpi gives about 1.56.
        scaleFactor = resources.displayMetrics.densityDpi / 270f

        val playerSize = GameBalance.playerSize(scaleFactor)

        player = Player(
            x = 15f * scaleFactor,
            y = h / 2f - playerSize / 2f,
            width = playerSize,
            height = playerSize,
            speed = 15f * scaleFactor
        )

        // Starts the damage grace period, and puts the first enemy spawn at least
        // enemySpawnInterval from now.
        levelStartTime = System.currentTimeMillis()
        lastEnemySpawnTime = levelStartTime

        enemies.clear()
        enemyBullets.forEach { createExplosion(it.x, it.y) }
        enemyBullets.clear()
        motherBullets.forEach { createExplosion(it.x, it.y) }
        motherBullets.clear()
        bullets.clear()
        explosions.clear()
        prizes.clear()
        mother = null
        enemyDestroyedCount = 0
        motherShotCount = 0
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false

        startLoops()
    }

    /**
     * Nothing is painted while paused or disposed. During play, objects are drawn first and moved
     * afterwards, so movement made in this frame shows in the next one. On game over or victory,
     * positions freeze because the update block is skipped.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isPaused || isDisposed) return

        canvas.drawColor(Color.BLACK)

        scaledBackgroundBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }

        // Paint order sets layering: the health bars go under the ships, and explosions go last,
        // on top of everything.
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
        } else if (gameOver) {
            drawGameOverText(canvas)
        }

        // The victory text and, once showContinueButton is set by the same call, the Continue
        // button are drawn in the same frame.
        if (victory) {
            showVictoryMessage(canvas)
            if (showContinueButton) drawContinueButton(canvas)
        }

        if (!gameOver && !victory) {
            updateBullets()
            updateEnemyBullets()
            updateMotherBullets()
            updateEnemies()
            updateMotherShip()
            updatePrizes()
            updateExplosions()
            checkCollisions()
        }
    }

    private fun drawExplosions(canvas: Canvas) {
        for (explosion in explosions) {
            canvas.drawBitmap(
                explosionImage,
                null,
                RectF(
                    explosion.x,
                    explosion.y,
                    explosion.x + explosion.width,
                    explosion.y + explosion.height
                ),
                null
            )
        }
    }

    /**
     * Draws the defeat text at the centre, then the buttons whose rects onTouchEvent tests.
     */
    private fun drawGameOverText(canvas: Canvas) {
        val p = Paint().apply {
            color = Color.RED
            textSize = 150f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("PERDISTE", width / 2f, height / 2f, p)
        drawButtons(canvas)
    }

    /**
     * Rects are recomputed from the current size on each draw using integer division. For a
     * 2400×1080 view, retry spans x 1000–1400 and y 590–690, and exit spans y 740–840.
     */
    private fun drawButtons(canvas: Canvas) {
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
        canvas.drawRect(retryButtonRect, p)
        canvas.drawText(
            "Reintentar",
            retryButtonRect.centerX(),
            retryButtonRect.centerY() + 15f,
            tp
        )

        exitButtonRect.set(
            (width / 2 - 200).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 200).toFloat(),
            (height / 2 + 300).toFloat()
        )
        canvas.drawRect(exitButtonRect, p)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f, tp)
    }

    /**
     * The red track runs from x 40 to 340, and the green part scales with health. At 50 of 100
     * health the green right edge is 40 + 150 = 190.
     */
    private fun drawPlayerHealthBar(c: Canvas) {
        val p = Paint().apply {
            style = Paint.Style.FILL
        }
        p.color = Color.RED
        c.drawRect(40f, 40f, 340f, 70f, p)

        val w = 40f + 300f * (player.health.toFloat() / player.maxHealth)
        p.color = Color.GREEN
        c.drawRect(40f, 40f, w, 70f, p)
    }

    /**
     * Mirrors the player bar against the right edge, from width − 340 to width − 40; it is drawn
     * only while the mother exists.
     */
    private fun drawMotherHealthBar(c: Canvas) {
        mother ?: return
        val p = Paint().apply {
            style = Paint.Style.FILL
        }
        val x0 = width - 340f
        val x1 = width - 40f
        p.color = Color.RED
        c.drawRect(x0, 40f, x1, 70f, p)
        val w = x0 + 300f * (mother!!.health.toFloat() / mother!!.maxHealth)
        p.color = Color.YELLOW
        c.drawRect(x0, 40f, w, 70f, p)
    }

    private fun drawPlayer(c: Canvas) {
        c.drawBitmap(
            playerShip,
            null,
            RectF(
                player.x,
                player.y,
                player.x + player.width,
                player.y + player.height
            ),
            null
        )
    }

    private fun drawBullets(c: Canvas) {
        val p = Paint().apply { color = Color.BLUE }
        for (b in bullets) c.drawRect(
            b.x,
            b.y,
            b.x + b.width,
            b.y + b.height,
            p
        )
    }

    private fun drawEnemyBullets(c: Canvas) {
        val p = Paint().apply { color = Color.RED }
        for (b in enemyBullets) c.drawRect(
            b.x,
            b.y,
            b.x + b.width,
            b.y + b.height,
            p
        )
    }

    private fun drawMotherBullets(c: Canvas) {
        val p = Paint().apply { color = Color.YELLOW }
        for (b in motherBullets) c.drawRect(
            b.x,
            b.y,
            b.x + b.width,
            b.y + b.height,
            p
        )
    }

    private fun drawEnemies(c: Canvas) {
        for (e in enemies) {
            c.drawBitmap(
                enemyShip,
                null,
                RectF(
                    e.x,
                    e.y,
                    e.x + e.width,
                    e.y + e.height
                ),
                null
            )
        }
    }

    private fun drawMotherShip(c: Canvas) {
        mother?.let {
            c.drawBitmap(
                motherShip,
                null,
                RectF(
                    it.x,
                    it.y,
                    it.x + it.width,
                    it.y + it.height
                ),
                null
            )
        }
    }

    private fun drawPrizes(c: Canvas) {
        for (pr in prizes) {
            c.drawBitmap(
                prizeImage,
                null,
                RectF(
                    pr.x,
                    pr.y,
                    pr.x + pr.width,
                    pr.y + pr.height
                ),
                null
            )
        }
    }

    /**
     * Besides drawing, this starts the looping music if it is not playing, enables the Continue
     * button and requests another frame, so the victory screen keeps redrawing on its own.
     */
    private fun showVictoryMessage(canvas: Canvas) {
        val paint = Paint().apply {
            textAlign = Paint.Align.CENTER
            color = Color.BLUE
            textSize = 100f
        }
        canvas.drawText("HAS GANADO", width / 2f, height / 2f, paint)

        paint.apply {
            color = Color.GREEN
            textSize = 50f
        }
        canvas.drawText(
            "SIGUIENTE NIVEL",
            width / 2f,
            height / 2f + 100f,
            paint
        )

        if (victoryMediaPlayer?.isPlaying != true) {
            victoryMediaPlayer?.start()
        }

        showContinueButton = true
        invalidate()
    }

    /**
     * This rect must match the one tested in onTouchEvent; change both together or taps will miss
     * the visible button.
     */
    private fun drawContinueButton(canvas: Canvas) {
        val p = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val tp = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }
        val r = RectF(
            (width / 2 - 150).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 150).toFloat(),
            (height / 2 + 300).toFloat()
        )
        canvas.drawRect(r, p)
        canvas.drawText("Continuar", r.centerX(), r.centerY() + 15f, tp)
    }

    /**
     * A bullet is dropped once its left edge passes the right side of the view.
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
     * A bullet is removed as soon as its left edge crosses x = 0, even though part of it may still
     * be on screen.
     */
    private fun updateEnemyBullets() {
        val it = enemyBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x -= b.speed
            if (b.x < 0f) it.remove()
        }
    }

    private fun updateMotherBullets() {
        val it = motherBullets.iterator()
        while (it.hasNext()) {
            val b = it.next()
            b.x -= b.speed
            if (b.x < 0f) it.remove()
        }
    }

    /**
     * Prizes fall by scaleFactor × 3 px per frame and are removed once their top passes the bottom
     * edge.
     */
    private fun updatePrizes() {
        val it = prizes.iterator()
        while (it.hasNext()) {
            val pr = it.next()
            pr.y += pr.speed
            if (pr.y > height) it.remove()
        }
    }

    /**
     * Spawns at most one enemy per call, then moves all enemies left and lets each fire on its own
     * timer.
     */
    private fun updateEnemies() {
        val now = System.currentTimeMillis()

        if (mother == null && now - lastEnemySpawnTime > enemySpawnInterval) {
            // Si otra nave sigue cerca del borde, se vuelve a intentar en el siguiente fotograma
            var canSpawn = true
            val newEnemyX = width.toFloat()
            // If the view is 2400 px wide and an enemy sits at x 2250, then d = 150 < 200 and
            // spawning is refused. Since lastEnemySpawnTime is unchanged, the spawn happens on the
            // first frame the gap reaches 200.
            for (other in enemies) {
                val d = kotlin.math.abs(other.x - newEnemyX)
                if (d < minimumHorizontalSpacing) {
                    canSpawn = false
                    break
                }
            }
            if (canSpawn) {
                val enemySize = GameBalance.enemySize(scaleFactor)

                // y is random in [0, height − enemySize), so the ship always fits vertically.
                enemies.add(
                    Enemy(
                        x = width.toFloat(),
                        y = (Math.random() * (height - enemySize)).toFloat(),
                        width = enemySize,
                        height = enemySize,
                        speed = scaleFactor * GameBalance.NORMAL_ENEMY_SPEED,
                        lastFireTime = now
                    )
                )

                lastEnemySpawnTime = now
            }
        }

        val it = enemies.iterator()
        while (it.hasNext()) {
            val e = it.next()
            e.x -= e.speed
            if (e.x + e.width < 0f) it.remove()

            // fireCount makes a fire, fire, skip pattern: counts 1 and 2 shoot, 3 is skipped, 4
            // and 5 shoot, 6 is skipped. Shots leave the enemy's left edge, one third of the way
            // down.
            if (System.currentTimeMillis() - e.lastFireTime > enemyFireInterval) {
                e.fireCount++
                if (e.fireCount % 3 != 0) {
                    val bulletW = GameBalance.enemyBulletWidth(scaleFactor)
                    val bulletH = GameBalance.enemyBulletHeight(scaleFactor)

                    enemyBullets.add(
                        Bullet(
                            e.x,
                            e.y + e.height / 3f - bulletH / 2f,
                            bulletW,
                            bulletH,
                            scaleFactor * 18f
                        )
                    )
                }
                // Reset on skipped turns too, so a skipped shot costs a full enemyFireInterval.
                e.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * The mother moves only vertically and reverses 220 px beyond either edge. With height 1080
     * and a 400 px ship she turns at y ≤ −220 or y ≥ 900. She fires every 900 ms from the middle
     * of her left edge.
     */
    private fun updateMotherShip() {
        mother?.let {
            it.y += it.speed
            if (it.y <= -220f || it.y >= height - it.height + 220f) it.speed = -it.speed

            if (System.currentTimeMillis() - it.lastFireTime > motherFireInterval) {
                val bulletW = GameBalance.bossBulletWidth(scaleFactor)
                val bulletH = GameBalance.bossBulletHeight(scaleFactor)

                motherBullets.add(
                    Bullet(
                        it.x,
                        it.y + it.height / 2f - bulletH / 2f,
                        bulletW,
                        bulletH,
                        bulletSpeed
                    )
                )
                soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
                it.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * The bullet starts at the player's right edge, centred vertically on the ship.
     */
    private fun fireBullet() {
        if (System.currentTimeMillis() - lastFireTime >= fireRate) {
            val playerBulletWidth = GameBalance.playerBulletWidth(scaleFactor)
            val playerBulletHeight = GameBalance.playerBulletHeight(scaleFactor)

            bullets.add(
                Bullet(
                    player.x + player.width,
                    player.y + player.height / 2f - playerBulletHeight / 2f,
                    playerBulletWidth,
                    playerBulletHeight,
                    bulletSpeed
                )
            )
            soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
            lastFireTime = System.currentTimeMillis()
        }
    }

    private fun fireMotherBullet(m: Mother) {
        val bulletW = GameBalance.bossBulletWidth(scaleFactor)
        val bulletH = GameBalance.bossBulletHeight(scaleFactor)

        motherBullets.add(
            Bullet(
                m.x,
                m.y + m.height / 2f - bulletH / 2f,
                bulletW,
                bulletH,
                bulletSpeed
            )
        )
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * x is random in [0, width − pickupSize); the prize starts at the top edge.
     */
    private fun dropPrize() {
        val pickupSize = GameBalance.pickupSize(scaleFactor)

        prizes.add(
            Prize(
                (Math.random() * (width - pickupSize)).toFloat(),
                0f,
                pickupSize,
                pickupSize,
                scaleFactor * 3f
            )
        )
    }

    /**
     * Triggered by collecting a prize. It destroys every enemy and hostile bullet, with an
     * explosion for each, and takes 20 % of the mother's max health, truncated. With a max of 500
     * that is 100. Enemies cleared here do not add to enemyDestroyedCount.
     */
    private fun activateSuperPower() {
        for (e in enemies) createExplosion(e.x, e.y)
        enemies.clear()
        for (b in enemyBullets) createExplosion(b.x, b.y)
        enemyBullets.clear()
        for (b in motherBullets) createExplosion(b.x, b.y)
        motherBullets.clear()
        mother?.let {
            it.health -= (it.maxHealth * 0.20f).toInt()
            if (it.health <= 0) destroyMother()
        }
    }

    /**
     * Each explosion is shown for 800 ms after its start time and then removed.
     */
    private fun updateExplosions() {
        val now = System.currentTimeMillis()
        val it = explosions.iterator()
        while (it.hasNext()) {
            val e = it.next()
            if (now - e.startTime > 800L) it.remove()
        }
    }

    /**
     * Runs five passes in order: player bullets against enemies, enemy bullets against the player,
     * player bullets against the mother, mother bullets against the player, then prizes against
     * the player. A bullet that kills an enemy in the first pass is already removed and cannot
     * also hit the mother.
     */
    private fun checkCollisions() {
        if (victory || isDisposed) return

        val now = System.currentTimeMillis()
        val canDamagePlayer = now - levelStartTime >= levelStartGraceMs

        val bIt = bullets.iterator()
        while (bIt.hasNext()) {
            val b = bIt.next()
            val eIt = enemies.iterator()
            var bulletRemoved = false
            // bulletRemoved ends the inner loop, so one bullet destroys at most one enemy.
            while (eIt.hasNext() && !bulletRemoved) {
                val e = eIt.next()
                if (RectF.intersects(
                        RectF(
                            b.x,
                            b.y,
                            b.x + b.width,
                            b.y + b.height
                        ),
                        RectF(e.x, e.y, e.x + e.width, e.y + e.height)
                    )
                ) {
                    bIt.remove()
                    eIt.remove()
                    bulletRemoved = true
                    createExplosion(e.x, e.y)

                    enemyDestroyedCount++  // Aumentar contador de naves destruidas por el jugador

                    if (enemyDestroyedCount >= 18 && mother == null) {
                        spawnMother()
                        enemies.clear() // Despejar enemigos al aparecer la nave madre
                    }
                }
            }
        }

        val ebIt = enemyBullets.iterator()
        while (ebIt.hasNext()) {
            val b = ebIt.next()
            if (RectF.intersects(
                    RectF(
                        b.x,
                        b.y,
                        b.x + b.width,
                        b.y + b.height
                    ),
                    RectF(
                        player.x,
                        player.y,
                        player.x + player.width,
                        player.y + player.height
                    )
                )
            ) {
                ebIt.remove()
                // Inside the grace period a hit only removes the bullet. A hit 1200 ms after level
                // start, for example, leaves health unchanged.
                if (canDamagePlayer) {
                    player.health -= 8
                    createExplosion(player.x, player.y)
                    // Several hits in one pass may each reach this point; endGame ignores all
                    // calls after the first.
                    if (player.health <= 0) endGame()
                }
            }
        }

        val pbIt = bullets.iterator()
        while (pbIt.hasNext()) {
            val b = pbIt.next()
            // After destroyMother sets mother to null, the remaining bullets in this pass skip the
            // check.
            mother?.let { m ->
                if (RectF.intersects(
                        RectF(
                            b.x,
                            b.y,
                            b.x + b.width,
                            b.y + b.height
                        ),
                        RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                    )
                ) {
                    pbIt.remove()
                    createExplosion(m.x, m.y)
                    motherShotCount++  // Aumentar contador de disparos a la nave madre
                    m.health -= 10
                    // Whichever limit is reached first ends the fight. If max health were 2000 at
                    // 10 per hit, 200 hits would be needed, so the 120-hit cap decides; at 800,
                    // health runs out after 80.
                    if (motherShotCount >= 120 || m.health <= 0) destroyMother()
                }
            }
        }

        val mbIt = motherBullets.iterator()
        while (mbIt.hasNext()) {
            val b = mbIt.next()
            if (RectF.intersects(
                    RectF(
                        b.x,
                        b.y,
                        b.x + b.width,
                        b.y + b.height
                    ),
                    RectF(
                        player.x,
                        player.y,
                        player.x + player.width,
                        player.y + player.height
                    )
                )
            ) {
                mbIt.remove()
                if (canDamagePlayer) {
                    player.health -= 14
                    createExplosion(player.x, player.y)
                    if (player.health <= 0) endGame()
                }
            }
        }

        // Each prize touched triggers activateSuperPower at once.
        val pIt = prizes.iterator()
        while (pIt.hasNext()) {
            val pr = pIt.next()
            if (RectF.intersects(
                    RectF(
                        pr.x,
                        pr.y,
                        pr.x + pr.width,
                        pr.y + pr.height
                    ),
                    RectF(
                        player.x,
                        player.y,
                        player.x + player.width,
                        player.y + player.height
                    )
                )
            ) {
                pIt.remove()
                activateSuperPower()
            }
        }
    }

    /**
     * The final explosion sound plays now and the defeat sound one second later; that delayed post
     * is cancelled only by dispose or by the Continue path.
     */
    private fun endGame() {
        // Later hits in the same pass find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000)
        invalidate()
    }

    /**
     * The explosion's top-left corner is placed at the given point, not centred on it. Its size is
     * 200×170 times sz. Every call plays a sound, subject to the pool's five-stream limit.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        explosions.add(
            Explosion(
                x,
                y,
                sz * 200f,
                sz * 170f,
                System.currentTimeMillis(),
                800L
            )
        )
        soundPool?.play(explosionSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Uses a double-size explosion (400×340), and victory stops all further updates and collision
     * checks.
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
     * Placed against the right edge with a 40 × scaleFactor px margin and centred vertically.
     */
    private fun spawnMother() {
        val sz = GameBalance.bossSize(width, height, scaleFactor)
        mother = Mother(
            x = width - sz - (40f * scaleFactor),
            y = height / 2f - sz / 2f,
            width = sz,
            height = sz,
            speed = scaleFactor * GameBalance.BOSS_SPEED
        )
    }

    /**
     * Returns true for every event so the view keeps receiving the move events of each gesture.
     * The Continue check comes first because it applies only on the victory screen.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isPaused || isDisposed) return true

        if (victory && showContinueButton && event.action == MotionEvent.ACTION_DOWN) {
            val r = RectF(
                (width / 2 - 150).toFloat(),
                (height / 2 + 200).toFloat(),
                (width / 2 + 150).toFloat(),
                (height / 2 + 300).toFloat()
            )
            if (r.contains(event.x, event.y)) {
                // The order matters: the flag stops resumeGame from reviving the loops, all
                // pending posts and sounds are cleared, and only then is the activity asked to
                // load the next level.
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

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Retry and exit react only after game over, and only once drawButtons has set
                // their rects.
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    }
                    if (exitButtonRect.contains(event.x, event.y)) {
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                lastTouchX = event.x
                lastTouchY = event.y
            }

            // The ship moves by the finger's change in position rather than jumping to it, and may
            // go 25 px past any edge. For width 2400 and a 150 px ship, x stays within [−25,
            // 2275].
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    player.x = (player.x + dx).coerceIn(-25f, width - player.width + 25f)
                    player.y = (player.y + dy).coerceIn(-25f, height - player.height + 25f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        return true
    }

    /**
     * With isPaused set, onDraw stops painting and touches are ignored until resumeGame.
     */
    override fun pauseGame() {
        if (isDisposed) return
        isPaused = true
        stopLoops()
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    /**
     * Does nothing after dispose or after Continue was tapped. The victory music restarts only if
     * that screen was showing.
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
     * Runs only once. Any exception from stopping or releasing audio is ignored, and nulling the
     * players turns every later soundPool and victoryMediaPlayer call into a no-op.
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
        } catch (_: Exception) {
        }
        victoryMediaPlayer = null

        try {
            soundPool?.release()
        } catch (_: Exception) {
        }
        soundPool = null
    }

    /**
     * After detaching, the view stays inert even if it is attached again, because startLoops,
     * onDraw and onTouchEvent all check isDisposed.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dispose()
    }

    /**
     * Asks MainActivity to hide the system UI each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }
}
