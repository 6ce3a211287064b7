/*
 * Runs one level of a side-scrolling shooter as a custom View. A self-rescheduling Handler loop on
 * the main thread fires the player's shots, drops prizes, moves every bullet, enemy, boss, prize
 * and explosion list, resolves collisions and requests a redraw, while onDraw only paints the
 * current state. onSizeChanged must run before the world moves, because it builds the player and
 * background from the view size and sets scaleFactor, which every later size and speed multiplies.
 * Once more than 50 enemies are shot, the boss replaces normal spawning; destroying it sets
 * victory, and a player with no health sets gameOver, and either one freezes the loop and switches
 * onDraw to an end screen. Touches drag the player and press end-screen buttons that hand control
 * to MainActivity, while pauseGame, resumeGame and dispose drive the loop flags and release the
 * sound players.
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
import kotlin.math.sin

/**
 * Implements PauseableGameView so the host can pause, resume and dispose it. The loop is posted to
 * the main looper, the same thread that delivers touch and draw callbacks, so the shared fields
 * below are used without locking.
 */
class GameView2(context: Context, attrs: AttributeSet? = null) : View(context, attrs), PauseableGameView {
    /**
     * Counts enemies killed by player bullets only; the boss appears on the kill that takes it
     * past 50, that is the 51st.
     */
    private var enemyDestroyedCount = 0
    /**
     * Non-null only while the boss is alive; its presence stops normal enemy spawning in
     * updateEnemies, and destroyMother clears it.
     */
    private var mother: Mother? = null
    /**
     * Boss hits landed; 120 hits end the boss even if its health has not reached zero.
     */
    private var motherShotCount = 0
    private var gameOver = false
    private var victory = false
    private var isPaused = false
    private lateinit var backgroundBitmap: Bitmap
    /**
     * Phase of the boss's vertical sine motion, stepped by 0.05 each tick.
     */
    private var waveTime = 0f
    /**
     * Set when the victory screen is painted; onTouchEvent checks it, so the Continue tap only
     * counts after the button has been drawn.
     */
    private var showContinueButton = false
    /**
     * Filled by drawButtons on each game-over draw and read by onTouchEvent, so the tap areas
     * match where the buttons last appeared.
     */
    private val retryButtonRect = RectF()
    private val exitButtonRect = RectF()
    /**
     * Set when Continue is tapped so resumeGame will not restart play or sound while the next
     * level is being set up.
     */
    private var isAdvancingLevel = false
    /**
     * Once true, the loop, drawing, touches, pause and resume all return early; only dispose sets
     * it.
     */
    private var isDisposed = false

    // Sprites
    private val playerShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.player_ship)
    /**
     * Like playerShip above, each sprite is decoded once when the view is built and stretched into
     * each object's rectangle when drawn.
     */
    private val enemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.enemy_ship)
    private val explosionImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.villain_image)
    private val prizeImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.prize)
    /**
     * Created in onSizeChanged from the view height; the loop waits for it with isInitialized.
     */
    private lateinit var player: Player

    // Listas
    private val bullets = mutableListOf<Bullet>()
    /**
     * Shots from regular enemies and from the boss are kept in separate lists so each gets its own
     * colour and damage in the draw and collision passes.
     */
    private val enemyBullets = mutableListOf<Bullet>()
    private val motherBullets = mutableListOf<Bullet>()
    private val enemies = mutableListOf<Enemy>()
    private var lastEnemySpawnTime = 0L
    /**
     * Minimum ms between regular enemy spawns; while the boss exists no regular enemies spawn at
     * all.
     */
    private val enemySpawnInterval = 1700L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    /**
     * The boss fires once more than 1500 ms have passed since its last shot, checked about every
     * 23 ms.
     */
    private val motherFireInterval = 1500L
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()
    private val prizeDropInterval = 25000L // Tiempo entre premios
    /**
     * Last touch position; ACTION_MOVE shifts the player by the difference from it, so the ship
     * follows the finger relatively instead of jumping under it.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Multiplied by scaleFactor when a shot is made; at scaleFactor 2 a player shot gets speed 16
     * and, moved twice its speed per tick, travels 32 px each tick.
     */
    private val baseBulletSpeed = 8f  // Velocidad base de las balas del jugador y del jefe
    /**
     * Main-thread handler shared by the game loop and the delayed defeat sound; dispose clears
     * every callback on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * densityDpi divided by 270, set in onSizeChanged; it stays 1 until the first layout.
     */
    private var scaleFactor = 1f

    /**
     * Nullable because dispose releases and clears them; every use goes through ?. so calls after
     * dispose do nothing.
     */
    private var soundPool: SoundPool? = null
    private var victoryMediaPlayer: MediaPlayer? = null
    /**
     * Handles returned by SoundPool.load, or 0 if the pool was missing; play is called with them
     * as they are.
     */
    private var motherShootSoundId: Int = 0
    private var playerShootSoundId: Int = 0
    private var explosionSoundId: Int = 0
    private var explosionFinalSoundId: Int = 0
    private var defeatSoundId: Int = 0
    /**
     * Wall-clock ms of the last automatic shot and last prize drop; the clock keeps running during
     * a pause, so a long pause makes both due on the first tick after resuming.
     */
    private var lastBulletFireTime: Long = 0
    private var lastPrizeDropTime: Long = 0

    /**
     * Each tick fires a shot if the fire interval has passed, drops a prize if due, moves
     * everything, then checks collisions on the new positions and invalidates, so hits are judged
     * where objects will next be drawn.
     */
    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // The loop keeps rescheduling itself while paused, so resuming needs no re-post; only
            // dispose stops it by clearing the handler queue. The world moves only during play, once
            // layout has made the player, and freezes behind the game-over or victory screen.
            if (!isPaused && !gameOver && !victory && ::player.isInitialized) {
                // One timestamp serves the tick's shot and prize checks; per-enemy and boss timers
                // read the clock again.
                val now = System.currentTimeMillis()

                // Firing is automatic: the player never taps to shoot, a shot is made whenever the
                // GameBalance interval has elapsed.
                if (now - lastBulletFireTime >= bulletFireInterval) {
                    fireBullet()
                    lastBulletFireTime = now
                }

                if (now - lastPrizeDropTime >= prizeDropInterval) {
                    dropPrize()
                    lastPrizeDropTime = now
                }

                updateBullets()
                updateEnemyBullets()
                updateMotherBullets()
                updateEnemies()
                updateMotherShip()
                updatePrizes()
                updateExplosions()
                checkCollisions()
                invalidate()
            }
            // The 23 ms delay counts from the end of this tick, so the real rate is a bit under 43
            // ticks a second and drops further if a tick takes longer.
            handler.postDelayed(this, 23)
        }
    }


    /**
     * Sound setup happens at construction, before layout; every later use of the pool and the song
     * goes through ?.
     */
    init {
        // At most five effects sound at once; further play calls then compete by priority for a
        // stream.
        soundPool = SoundPool.Builder().setMaxStreams(5).build()
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(5.0f, 5.0f)
            isLooping = true
        }

        // Cargar sonidos
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0

        // Starting both timers now delays the first shot by the fire interval and the first prize
        // by 25 s.
        lastBulletFireTime = System.currentTimeMillis()
        lastPrizeDropTime = System.currentTimeMillis()
        // The loop starts before onSizeChanged has created player; its ticks wait for it.
        handler.post(gameLoopRunnable)
    }

    /**
     * Runs on the first layout and on any later resize, each time rebuilding the background and a
     * new Player at the left edge and clearing the end and pause flags; the lists, boss and kill
     * count are kept. For a 540 dpi screen scaleFactor is 540 / 270 = 2, so the player starts 30
     * px from the left with speed 30.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val baseDpi = 270f
        val currentDpi = resources.displayMetrics.densityDpi.toFloat()
        scaleFactor = currentDpi / baseDpi

        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.mundo16)
        // Stretched to exactly w by h, so the image's aspect ratio is not kept.
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w, h, true)

        val playerWidth = GameBalance.playerSize(scaleFactor)
        val playerHeight = GameBalance.playerSize(scaleFactor)

        // Vertically centred: y = h / 2 - size / 2.
        player = Player(
            x = 15f * scaleFactor,
            y = h / 2f - playerHeight / 2f,
            width = playerWidth,
            height = playerHeight,
            speed = 15f * scaleFactor
        )

        // Clearing these means a resize during an end screen returns the view to play.
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
        isAdvancingLevel = false
    }

    /**
     * Paints only; all movement happens in the loop. The play layer is drawn only while neither
     * end flag is set, back to front so explosions sit above ships.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (isDisposed) return

        if (::backgroundBitmap.isInitialized) {
            canvas.drawBitmap(backgroundBitmap, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
        }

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

        if (victory) {
            showVictoryMessage(canvas)
            if (showContinueButton) {
                drawContinueButton(canvas)
            }
        }
    }

    /**
     * Runs on every victory draw: it starts the looping song if it is not playing and the game is
     * not paused, and sets showContinueButton. The invalidate keeps onDraw repeating while victory
     * lasts, since the loop stops invalidating once victory is set.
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

        // Solo inicia la m√∫sica si no se est√° reproduciendo
        if (!isPaused && victoryMediaPlayer?.isPlaying != true) {
            victoryMediaPlayer?.start()
        }

        showContinueButton = true
        invalidate()
    }

    /**
     * onTouchEvent rebuilds this rectangle with the same numbers, so changing one without the
     * other moves the tap area away from the button; it is 300 by 100 px, from 200 to 300 px below
     * the centre.
     */
    private fun drawContinueButton(canvas: Canvas) {
        val buttonPaint = Paint().apply {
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

        canvas.drawRect(buttonRect, buttonPaint)
        // The +15 drops the baseline so the 50 px text looks vertically centred in the button.
        canvas.drawText("Continuar", buttonRect.centerX(), buttonRect.centerY() + 15, textPaint)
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

    /**
     * These rects are stored in fields so onTouchEvent tests the exact drawn areas; both are 400
     * by 100 px, Retry from 50 to 150 px below the centre and Exit from 200 to 300.
     */
    private fun drawButtons(canvas: Canvas) {
        val buttonPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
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
        canvas.drawRect(retryButtonRect, buttonPaint)
        canvas.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15, textPaint)

        exitButtonRect.set(
            (width / 2 - 200).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 200).toFloat(),
            (height / 2 + 300).toFloat()
        )
        canvas.drawRect(exitButtonRect, buttonPaint)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15, textPaint)
    }

    /**
     * Red background with a green part whose width is the health fraction: health 60 of maxHealth
     * 100 gives 180 of 300 px.
     */
    private fun drawPlayerHealthBar(canvas: Canvas) {
        val healthBarWidth = 300f
        val healthBarHeight = 30f
        val startX = 40f
        val startY = 40f

        val paint = Paint().apply {
            style = Paint.Style.FILL
        }

        paint.color = Color.RED
        canvas.drawRect(startX, startY, startX + healthBarWidth, startY + healthBarHeight, paint)

        paint.color = Color.GREEN
        val greenWidth = healthBarWidth * (player.health.toFloat() / player.maxHealth)
        canvas.drawRect(startX, startY, startX + greenWidth, startY + healthBarHeight, paint)
    }

    /**
     * Drawn only while the boss exists, 40 px in from the right edge and showing its health in
     * yellow on red.
     */
    private fun drawMotherHealthBar(canvas: Canvas) {
        mother?.let {
            val healthBarWidth = 300f
            val healthBarHeight = 30f
            val startX = width - healthBarWidth - 40f
            val startY = 40f

            val paint = Paint().apply {
                style = Paint.Style.FILL
            }

            paint.color = Color.RED
            canvas.drawRect(startX, startY, startX + healthBarWidth, startY + healthBarHeight, paint)

            paint.color = Color.YELLOW
            val yellowWidth = healthBarWidth * (it.health.toFloat() / it.maxHealth)
            canvas.drawRect(startX, startY, startX + yellowWidth, startY + healthBarHeight, paint)
        }
    }

    private fun drawPlayer(canvas: Canvas) {
        canvas.drawBitmap(
            playerShip, null,
            RectF(player.x, player.y, player.x + player.width, player.y + player.height), null
        )
    }

    /**
     * Bullets are plain filled rectangles: blue for the player, red for regular enemies, yellow
     * for the boss.
     */
    private fun drawBullets(canvas: Canvas) {
        val paint = Paint().apply { color = Color.BLUE }
        for (bullet in bullets) {
            canvas.drawRect(
                bullet.x,
                bullet.y,
                bullet.x + bullet.width,
                bullet.y + bullet.height,
                paint
            )
        }
    }

    private fun drawEnemyBullets(canvas: Canvas) {
        val paint = Paint().apply { color = Color.RED }
        for (bullet in enemyBullets) {
            canvas.drawRect(
                bullet.x,
                bullet.y,
                bullet.x + bullet.width,
                bullet.y + bullet.height,
                paint
            )
        }
    }

    private fun drawMotherBullets(canvas: Canvas) {
        val paint = Paint().apply { color = Color.YELLOW }
        for (bullet in motherBullets) {
            canvas.drawRect(
                bullet.x,
                bullet.y,
                bullet.x + bullet.width,
                bullet.y + bullet.height,
                paint
            )
        }
    }

    private fun drawEnemies(canvas: Canvas) {
        for (enemy in enemies) {
            canvas.drawBitmap(
                enemyShip, null,
                RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height), null
            )
        }
    }

    private fun drawMotherShip(canvas: Canvas) {
        mother?.let {
            canvas.drawBitmap(
                motherShip, null,
                RectF(it.x, it.y, it.x + it.width, it.y + it.height), null
            )
        }
    }

    private fun drawPrizes(canvas: Canvas) {
        for (prize in prizes) {
            canvas.drawBitmap(
                prizeImage, null,
                RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height), null
            )
        }
    }

    private fun drawExplosions(canvas: Canvas) {
        for (explosion in explosions) {
            canvas.drawBitmap(
                explosionImage, null,
                RectF(
                    explosion.x,
                    explosion.y,
                    explosion.x + explosion.width,
                    explosion.y + explosion.height
                ), null
            )

        }
    }


    /**
     * Player shots move right by twice their speed each tick and are removed once their left edge
     * passes the view width; removing through the iterator avoids a
     * ConcurrentModificationException.
     */
    private fun updateBullets() {
        val iterator = bullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x += bullet.speed * 2  // Aumentando la velocidad un poco
            if (bullet.x > width) {
                iterator.remove()
            }
        }
    }

    /**
     * Enemy shots move left and are removed once their left edge goes below 0, while part of the
     * shot may still be on screen.
     */
    private fun updateEnemyBullets() {
        val iterator = enemyBullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x -= bullet.speed  // Movimiento horizontal de derecha a izquierda
            if (bullet.x < 0) {
                iterator.remove()
            }
        }
    }


    private fun updateMotherBullets() {
        val iterator = motherBullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x -= bullet.speed  // Movimiento horizontal de derecha a izquierda
            if (bullet.x < 0) {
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
            val prize = iterator.next()
            prize.y += prize.speed
            if (prize.y > height) {
                iterator.remove()
            }
        }
    }

    /**
     * Spawns at most one enemy per tick just beyond the right edge, then moves each enemy left and
     * lets it fire on its own timer.
     */
    private fun updateEnemies() {
        val now = System.currentTimeMillis()

        // Spawn de nuevos enemigos
        if (mother == null && now - lastEnemySpawnTime > enemySpawnInterval) {
            enemies.add(
                Enemy(
                    x = width.toFloat(),
                    y = (Math.random() * (height - GameBalance.enemySize(scaleFactor))).toFloat(),
                    width = GameBalance.enemySize(scaleFactor),
                    height = GameBalance.enemySize(scaleFactor),
                    speed = GameBalance.NORMAL_ENEMY_SPEED * scaleFactor,
                    lastFireTime = now
                )
            )
            lastEnemySpawnTime = now
        }

        // Movimiento y disparo de enemigos comunes
        val iterator = enemies.iterator()
        while (iterator.hasNext()) {
            val enemy = iterator.next()
            enemy.x -= enemy.speed
            // Removed only once its right edge is past the left side, that is fully off screen.
            if (enemy.x + enemy.width < 0) {
                iterator.remove()
            } else {
                if (System.currentTimeMillis() - enemy.lastFireTime > enemyFireInterval) {
                    enemy.fireCount++
                    if (enemy.fireCount % 3 != 0) {
                        enemyBullets.add(Bullet(
                            x = enemy.x,
                            y = enemy.y + enemy.height / 3f - GameBalance.enemyBulletHeight(scaleFactor) / 2f,
                            width = GameBalance.enemyBulletWidth(scaleFactor),
                            height = GameBalance.enemyBulletHeight(scaleFactor),
                            speed = 18f * scaleFactor
                        ))
                    }
                    enemy.lastFireTime = System.currentTimeMillis()
                }
            }
        }

    }

    /**
     * The vertical position is recomputed from the sine each tick rather than accumulated:
     * centred, swinging up to a quarter of the height either way, with a full cycle every 2π /
     * 0.05 ≈ 126 ticks. For a height of 1080 the swing is 270 px.
     */
    private fun updateMotherShip() {
        mother?.let {
            waveTime += 0.05f
            it.y = (height / 2 - it.height / 2) + (height / 4 * sin(waveTime)).toFloat()

            // The sign of speed carries the direction: it flips whenever the boss touches either
            // side edge.
            it.x -= it.speed
            if (it.x <= 0 || it.x + it.width >= width) {
                it.speed *= -1
            }

            if (System.currentTimeMillis() - it.lastFireTime > motherFireInterval) {
                fireMotherBullet(it)
                it.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Spawns at the player's right edge, centred on the ship's height, and plays the shot sound.
     */
    private fun fireBullet() {
        val bulletSpeed = baseBulletSpeed * scaleFactor
        bullets.add(
            Bullet(
                x = player.x + player.width,
                y = player.y + player.height / 2f - GameBalance.playerBulletHeight(scaleFactor) / 2f,
                width = GameBalance.playerBulletWidth(scaleFactor),
                height = GameBalance.playerBulletHeight(scaleFactor),
                speed = bulletSpeed
            )
        )
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Boss shots start at its left edge, centred, with the same scaled base speed as player shots,
     * but updateMotherBullets moves them once their speed per tick instead of twice.
     */
    private fun fireMotherBullet(mother: Mother) {
        val bulletSpeed = baseBulletSpeed * scaleFactor
        motherBullets.add(
            Bullet(
                x = mother.x,
                y = mother.y + mother.height / 2f - GameBalance.bossBulletHeight(scaleFactor) / 2f,
                width = GameBalance.bossBulletWidth(scaleFactor),
                height = GameBalance.bossBulletHeight(scaleFactor),
                speed = bulletSpeed
            )
        )
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Falls from the top at a random x that keeps it fully inside the width.
     */
    private fun dropPrize() {
        val prizeSize = GameBalance.pickupSize(scaleFactor)
        prizes.add(
            Prize(
                x = (Math.random() * (width - prizeSize)).toFloat(),
                y = 0f,
                width = prizeSize,
                height = prizeSize,
                speed = 3f * scaleFactor
            )
        )
    }

    /**
     * Triggered by touching a prize: every enemy and hostile bullet becomes an explosion and is
     * removed, and the boss loses 20% of maxHealth, truncated, so 100 of 500. Enemies cleared here
     * do not add to enemyDestroyedCount and so do not bring the boss nearer.
     */
    private fun activateSuperPower() {
        enemies.forEach { createExplosion(it.x, it.y) }
        enemies.clear()

        enemyBullets.forEach { createExplosion(it.x, it.y) }
        enemyBullets.clear()

        motherBullets.forEach { createExplosion(it.x, it.y) }
        motherBullets.clear()

        mother?.let {
            it.health -= (it.maxHealth * 0.20f).toInt()
            if (it.health <= 0) destroyMother()
        }
    }

    /**
     * Explosions do not move; each is removed once more than its duration has passed since it was
     * created.
     */
    private fun updateExplosions() {
        val now = System.currentTimeMillis()
        val iterator = explosions.iterator()
        while (iterator.hasNext()) {
            val explosion = iterator.next()
            if (now - explosion.startTime > explosion.duration) {
                iterator.remove()
            }
        }
    }

    /**
     * Five passes in order: player shots against enemies, enemy shots against the player, player
     * shots against the boss, boss shots against the player, then the player against prizes. Each
     * test builds fresh RectF bounds from x, y, width and height.
     */
    private fun checkCollisions() {
        if (victory || isDisposed) return

        // Colisi√≥n bala jugador vs enemigo
        val bulletIterator = bullets.iterator()
        while (bulletIterator.hasNext()) {
            val bullet = bulletIterator.next()
            val enemyIterator = enemies.iterator()
            while (enemyIterator.hasNext()) {
                val enemy = enemyIterator.next()
                if (RectF.intersects(
                        RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                        RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height)
                    )) {
                    // One shot kills at most one enemy; the break stops testing more enemies with
                    // a bullet already removed, which would make a second bulletIterator.remove()
                    // throw.
                    bulletIterator.remove()
                    enemyIterator.remove()
                    createExplosion(enemy.x, enemy.y)
                    enemyDestroyedCount++
                    if (enemyDestroyedCount > 50 && mother == null) {
                        spawnMother()
                        enemies.clear()
                    }
                    break
                }
            }
        }

        // Colisi√≥n balas enemigas vs jugador
        val enemyBulletIterator = enemyBullets.iterator()
        while (enemyBulletIterator.hasNext()) {
            val bullet = enemyBulletIterator.next()
            if (RectF.intersects(
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )) {
                enemyBulletIterator.remove()
                // Regular enemy bullets take 10 health and boss bullets take 20.
                player.health -= 10
                createExplosion(player.x, player.y)
                if (player.health <= 0) endGame()
            }
        }

        // Colisi√≥n bala jugador vs jefe
        val pBulletIterator = bullets.iterator()
        while (pBulletIterator.hasNext()) {
            val bullet = pBulletIterator.next()
            // Tested only while the boss exists; once destroyMother clears it partway through, the
            // remaining bullets skip this test.
            mother?.let {
                if (RectF.intersects(
                        RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                        RectF(it.x, it.y, it.x + it.width, it.y + it.height)
                    )) {
                    pBulletIterator.remove()
                    createExplosion(it.x, it.y)
                    motherShotCount++
                    it.health -= 10
                    // Either limit ends the boss, so a boss with more than 1200 health still falls
                    // after 120 hits of 10.
                    if (motherShotCount >= 120 || it.health <= 0) {
                        destroyMother()
                    }
                }
            }
        }

        // Colisi√≥n bala jefe vs jugador
        val motherBulletIterator = motherBullets.iterator()
        while (motherBulletIterator.hasNext()) {
            val bullet = motherBulletIterator.next()
            if (RectF.intersects(
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )) {
                motherBulletIterator.remove()
                player.health -= 20
                createExplosion(player.x, player.y)
                if (player.health <= 0) endGame()
            }
        }

        // Colisi√≥n jugador con premio
        val prizeIterator = prizes.iterator()
        // Each prize touched triggers one super power, so two prizes touched in the same tick
        // trigger it twice.
        while (prizeIterator.hasNext()) {
            val prize = prizeIterator.next()
            if (RectF.intersects(
                    RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                )) {
                prizeIterator.remove()
                activateSuperPower()
            }
        }
    }

    /**
     * Plays the final explosion now and the defeat sound one second later through the shared
     * handler; with gameOver set the loop stops moving the world.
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
     * The box is 200 by 170 px times scaleFactor times sizeMultiplier, with its top-left at (x,
     * y), so it covers the hit object from that corner rather than centring on it; every call
     * plays the explosion sound.
     */
    private fun createExplosion(x: Float, y: Float, sizeMultiplier: Float = 1.0f) {
        explosions.add(
            Explosion(
                x, y,
                width = 200f * scaleFactor * sizeMultiplier,
                height = 170f * scaleFactor * sizeMultiplier,
                startTime = System.currentTimeMillis(),
                duration = 800
            )
        )
        soundPool?.play(explosionSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Acts only when a boss exists, so a second call in the same tick does nothing; the boss
     * explosion is twice the normal size, and victory freezes the loop and switches onDraw to the
     * victory screen.
     */
    private fun destroyMother() {
        mother?.let {
            createExplosion(it.x, it.y, 2.0f)  // üí• Explosi√≥n m√°s grande del jefe
            mother = null
            victory = true
            invalidate()
        }
    }

    /**
     * Places the boss 40 px (scaled) from the right edge and vertically centred; GameBalance gives
     * its size from the view size.
     */
    private fun spawnMother() {
        val bossSize = GameBalance.bossSize(width, height, scaleFactor)

        val posX = width - bossSize - (40f * scaleFactor)
        val posY = (height / 2f) - (bossSize / 2f)

        mother = Mother(
            x = posX,
            y = posY,
            width = bossSize,
            height = bossSize,
            speed = GameBalance.BOSS_SPEED * scaleFactor
        )
    }

    /**
     * Every event is consumed by returning true, so the view keeps receiving the gesture's MOVE
     * events; while paused or disposed, touches are swallowed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isPaused || isDisposed) return true

        if (victory && showContinueButton && event.action == MotionEvent.ACTION_DOWN) {
            // Same rectangle that drawContinueButton paints.
            val buttonRect = RectF(
                (width / 2 - 150).toFloat(),
                (height / 2 + 200).toFloat(),
                (width / 2 + 150).toFloat(),
                (height / 2 + 300).toFloat()
            )

            if (buttonRect.contains(event.x, event.y)) {
                // isAdvancingLevel is set before pausing so that a later resumeGame cannot restart
                // play or sound while MainActivity moves to the next level.
                isAdvancingLevel = true
                pauseGame() // Para el loop inmediatamente
                victoryMediaPlayer?.pause()
                soundPool?.autoPause() // Pausa todos los sonidos

                (context as? MainActivity)?.onContinueToNextLevel()
                return true
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The buttons are tested only on game over; a miss falls through and just records
                // the touch point.
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        pauseGame()
                        (context as? MainActivity)?.onContinueToSameLevel()
                        return true
                    } else if (exitButtonRect.contains(event.x, event.y)) {
                        victoryMediaPlayer?.stop()
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    // The player may be dragged up to 65 px (50 + 15, not scaled) past each edge,
                    // so part of the ship can leave the screen.
                    player.x = (player.x + dx).coerceIn(-50f - 15f, width - player.width +
                            50f + 15f)
                    player.y = (player.y + dy).coerceIn(-50f - 15f, height - player.height +
                            50f + 15f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        return true
    }

    /**
     * autoPause pauses every SoundPool stream, and the song is paused only if it is playing, so a
     * later start continues it.
     */
    override fun pauseGame() {
        if (isDisposed) return
        isPaused = true
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    /**
     * Returns early after dispose or after Continue was tapped; the song restarts only on the
     * victory screen.
     */
    override fun resumeGame() {
        if (isDisposed || isAdvancingLevel) return
        isPaused = false
        soundPool?.autoResume()
        if (victory) {
            victoryMediaPlayer?.start()
        }
    }

    override fun resetGame() {
    }

    /**
     * Clears every pending callback, both the loop and any queued defeat sound, then releases the
     * players; errors from stop or release are ignored and the fields are nulled in finally, so
     * later ?. uses do nothing and a second call returns at once.
     */
    override fun dispose() {
        if (isDisposed) return
        isDisposed = true
        isPaused = true
        handler.removeCallbacksAndMessages(null)

        try {
            victoryMediaPlayer?.stop()
            victoryMediaPlayer?.release()
        } catch (_: Exception) {
        } finally {
            victoryMediaPlayer = null
        }

        try {
            soundPool?.release()
        } catch (_: Exception) {
        } finally {
            soundPool = null
        }
    }

    /**
     * Detaching always disposes, so this instance cannot restart its loop afterwards.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        dispose()
    }

    /**
     * Hides the system bars again each time the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) (context as? MainActivity)?.hideSystemUI()
    }


}
