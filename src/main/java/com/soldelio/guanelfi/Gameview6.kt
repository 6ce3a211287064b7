/*
 * Runs one level of a side-scrolling shooter as a custom View. The player's ship on the left is
 * dragged by touch and fires on its own, enemies come in from the right, and after 50 kills a boss
 * held in mother appears; destroying it wins the level. Three runnables on a main-looper Handler
 * repost themselves to drive play: a 23 ms loop that moves every entity list, runs checkCollisions
 * and invalidates, a player firing timer, and a prize timer. Nothing moves or fires until
 * onSizeChanged has built the player and set scaleFactor, and onDraw only renders the state the
 * loop leaves. Every list is touched only on the main thread, and onDetachedFromWindow stops the
 * runnables and releases the audio.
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
import com.soldelio.guanelfi.models.Bullet1
import com.soldelio.guanelfi.models.BulletMother1
import com.soldelio.guanelfi.models.Enemy1
import com.soldelio.guanelfi.models.EnemyType
import com.soldelio.guanelfi.models.Explosion
import com.soldelio.guanelfi.models.Mother
import com.soldelio.guanelfi.models.Player
import com.soldelio.guanelfi.models.Prize
import com.soldelio.guanelfi.models.Recuperacion

import kotlin.math.sin

/**
 * PauseableGameView supplies the pauseGame, resumeGame, resetGame and dispose hooks that the host
 * calls on this view.
 */
class Gameview6(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs),
    PauseableGameView {

    /**
     * Created in onSizeChanged, so the game loop and shooting runnable check isInitialized before
     * touching it; onDraw and onTouchEvent read it without that check.
     */
    private lateinit var player: Player

    /**
     * Player shots. They fly right and are removed at the right edge or on their first hit.
     */
    private val bullets = mutableListOf<Bullet1>()
    /**
     * Shots from enemies, including the three-way spreads of special enemies; all of them travel
     * left.
     */
    private val enemyBullets = mutableListOf<Bullet1>()
    /**
     * Boss shots. Each carries its own dx and dy, so they can travel in any of the four axis
     * directions.
     */
    private val motherBullets = mutableListOf<BulletMother1>()

    private val enemies = mutableListOf<Enemy1>()
    /**
     * Null until 50 kills call spawnMother, and null again after destroyMother. While it is
     * non-null, updateEnemies spawns no new enemies.
     */
    private var mother: Mother? = null
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()
    /**
     * Health pickups left by destroyed NEW_ENEMY ships. At most 3 exist at once because both drop
     * sites check the size first.
     */
    private val recoveries = mutableListOf<Recuperacion>()
    /**
     * Pickups left by destroyed special enemies. Touching one sets isUsingMissile.
     */
    private val balas = mutableListOf<BalaGrande>()

    /**
     * Minimum gap in milliseconds between two enemy spawns; the other spawn conditions are checked
     * in updateEnemies.
     */
    private val enemySpawnInterval = 1650L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    /**
     * Gap in milliseconds between the boss's single forward shots; its four-way bursts follow
     * their own timing in updateMotherShip.
     */
    private val motherFireInterval = 1400L
    /**
     * One prize falls every 25 seconds while the game is not paused.
     */
    private val prizeDropInterval = 25000L
    private var lastEnemySpawnTime = 0L
    /**
     * Not scaled by density. updateBullets doubles it, so player shots move 30 px per tick, and
     * fireMotherBullet reuses the same value for the boss's forward shot.
     */
    private val bulletSpeed = 15f

    private var gameOver = false
    private var victory = false

    /**
     * Once true, player shots are bigger, drawn with the missile image and deal 30 damage instead
     * of 10. Nothing in this class sets it back to false.
     */
    private var isUsingMissile = false

    private var backgroundBitmap: Bitmap? = null
    /**
     * Filled by drawButtons each time the game-over screen is drawn, and read by onTouchEvent.
     * They stay empty until that screen has been drawn once.
     */
    private val retryButtonRect = RectF()
    private val exitButtonRect = RectF()

    /**
     * Becomes true after the second special enemy has spawned, which ends special spawns for the
     * rest of the level.
     */
    private var specialEnemySpawned = false

    private val playerShip = BitmapFactory.decodeResource(resources, R.drawable.player_ship)
    private val enemyShip = BitmapFactory.decodeResource(resources, R.drawable.enemy_ship)
    private val newEnemyShip = BitmapFactory.decodeResource(resources, R.drawable.mothership)
    private val specialEnemyShipBitmap =
        BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_3)
    private val explosionImage = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val motherShip = BitmapFactory.decodeResource(resources, R.drawable.madre6)
    private val prizeImage = BitmapFactory.decodeResource(resources, R.drawable.prize)
    private val recoveryImage = BitmapFactory.decodeResource(resources, R.drawable.vida)
    private val balaGrandeImage = BitmapFactory.decodeResource(resources, R.drawable.misil_6)
    private val bulletDiagonalImage =
        BitmapFactory.decodeResource(resources, R.drawable.mother_bullet)
    private val playerShipUpgrade = BitmapFactory.decodeResource(resources, R.drawable.player7)

    /**
     * Bound to the main looper, so the runnables run on the same thread as onDraw and
     * onTouchEvent, and the lists need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once on detach. Every runnable and onDraw check it first, so nothing runs after the
     * audio is released.
     */
    private var isDisposed = false

    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            // The runnable still reposts itself while paused or before layout, so resuming needs
            // no new post.
            if (isDisposed) return
            // Nothing moves until layout has made the player.
            if (!isPaused && ::player.isInitialized) {
                // Movement runs before checkCollisions, so collisions are judged on this tick's
                // positions. invalidate comes last so the frame shows the result.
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
            // The delay counts from the end of the work, so a tick lasts 23 ms plus the time the
            // updates take, about 43 ticks a second at most. Every speed in this class is in
            // pixels per tick.
            handler.postDelayed(this, 23L)
        }
    }

    private val shootingRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // The ship fires only during play, once layout has made it.
            if (!isPaused && !gameOver && !victory && ::player.isInitialized) {
                fireBullet()
            }
            // Reposts even when no shot is fired, so firing picks up again after a pause without a
            // new post.
            handler.postDelayed(this, bulletFireInterval)
        }
    }

    private val prizeRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // Only pause stops drops. After game over or victory prizes still fall, but onDraw
            // does not draw them and checkCollisions returns before testing them.
            if (!isPaused) {
                dropPrize()
            }
            handler.postDelayed(this, prizeDropInterval)
        }
    }

    /**
     * Limits boss contact damage to one hit per second. Three seconds of overlap cost 3 × 20 = 60
     * health.
     */
    private val collisionCooldown = 1000L
    private var lastMotherCollisionTime = 0L

    /**
     * Phase of the boss's path in updateMotherShip, advanced by 0.025 each tick.
     */
    private var waveTime = 0f
    /**
     * Phase of the shared vertical sway used by every non-NORMAL enemy.
     */
    private var waveTimeNewEnemy = 0f

    /**
     * True when the boss's y went down on the last tick, which on screen means it moved upward.
     * updateMotherShip uses it to find the turning point of its path.
     */
    private var motherWasDescending = false
    private var motherShotCount = 0

    /**
     * Shown on screen, and when it reaches 50 on a bullet kill the boss is spawned.
     */
    private var enemyDestroyedCount = 0
    /**
     * Counts NEW_ENEMY kills. Once it reaches 5, spawn slots go to special enemies until two of
     * them have come.
     */
    private var newEnemiesDestroyed = 0

    /**
     * Number of special enemies spawned so far. Reaching 2 sets specialEnemySpawned.
     */
    private var especialCount = 0
    /**
     * Stays 1 until onSizeChanged sets it from the screen density. Sizes and speeds are multiplied
     * by it.
     */
    private var scaleFactor = 1f
    /**
     * Base size is 200×170 scaled by density and sz. At scaleFactor 1, sz 0.5 gives 100×85 and sz
     * 2 gives 400×340. The 800 ms lifetime matches the age limit in updateExplosions. Every call
     * also plays the explosion sound.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        explosions.add(
            Explosion(
                x, y, 200f * scaleFactor * sz, 170f * scaleFactor * sz,
                System.currentTimeMillis(), 800
            )
        )
        soundPool?.play(explosionSoundId, 1f, 1f, 1, 0, 1f)
    }

    private var isPaused = false
    /**
     * Set by showVictoryMessage. onDraw and onTouchEvent only show and accept the continue button
     * after that.
     */
    private var showContinueButton = false

    /**
     * No more than five sounds play at once. Loud moments such as a superpower call play one
     * explosion sound per destroyed object.
     */
    private var soundPool: SoundPool? = SoundPool.Builder()
        .setMaxStreams(5)
        .build()
    private var playerShootSoundId: Int = 0
    private var motherShootSoundId: Int = 0
    private var enemyShootSoundId: Int = 0
    private var explosionSoundId: Int = 0
    private var explosionFinalSoundId: Int = 0
    private var defeatSoundId: Int = 0
    private var victoryMediaPlayer: MediaPlayer? = null

    init {
        // SoundPool loads in the background. A play call made before its sound has finished
        // loading produces no sound, and a failed load leaves the id at 0.
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        enemyShootSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0

        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(5.0f, 5.0f)
            // The victory song loops until it is paused or stopped, by pauseGame, the exit button
            // or onDetachedFromWindow.
            isLooping = true
        }

        // Posting from init runs the three runnables on the first looper turn after construction.
        // Until layout the loop and firing do nothing, because the player does not exist yet.
        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Decoded again on every size change and then scaled to exactly w×h, so onDraw's full-view
        // rectangle draws it at 1:1.
        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.mundo6)
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap!!, w, h, true)
        // The density is divided by 270. For example, 420 dpi gives 1.556 and 270 dpi gives 1.
        scaleFactor = resources.displayMetrics.densityDpi / 270f
        val pSize = GameBalance.playerSize(scaleFactor)
        // The ship starts 15·scaleFactor from the left edge, centred vertically. A new Player
        // replaces the old one on every size change.
        player = Player(
            15f * scaleFactor,
            h / 2f - pSize / 2,
            pSize,
            pSize,
            15 * scaleFactor
        )
        // Clears the end and pause flags. The entity lists, counters, mother and isUsingMissile
        // keep their values.
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    /**
     * The draw order sets the layers. Health bars come first, so ships can cover them, and the
     * kill counter is drawn last, on top. On the game-over screen only the text and buttons are
     * drawn.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDisposed) return

        backgroundBitmap?.let {
            canvas.drawBitmap(
                it,
                null,
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                null
            )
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
            drawRecoverImages(canvas)
            drawBalasImages(canvas)
            drawEnemyDestroyedCounter(canvas)
        } else if (gameOver) {
            drawGameOverText(canvas)
        }

        // Checked separately from the else-if above, so the victory screen is drawn whenever
        // victory is true.
        if (victory) {
            showVictoryMessage(canvas)
            if (showContinueButton) {
                drawContinueButton(canvas)
            }
        }
    }

    /**
     * The label and number are centred horizontally near the top of the view, between the two
     * health bars.
     */
    private fun drawEnemyDestroyedCounter(canvas: Canvas) {
        val textPaint = Paint().apply {
            color = Color.YELLOW
            textSize = 50f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        val valuePaint = Paint().apply {
            color = Color.GREEN
            textSize = 60f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        canvas.drawText("DESTRUIDOS:", width / 2f, 100f, textPaint)
        canvas.drawText(enemyDestroyedCount.toString(), width / 2f, 160f, valuePaint)
    }

    /**
     * Called from onDraw on every victory frame. It starts the looping song if it is not already
     * playing, then sets showContinueButton. onDraw checks that flag after this call, so the
     * button appears in the same frame.
     */
    private fun showVictoryMessage(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.BLUE
            textSize = 100f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("HAS GANADO", width / 2f, height / 2f - 200f, paint)

        paint.color = Color.GREEN
        paint.textSize = 50f
        canvas.drawText("SIGUIENTE NIVEL", width / 2f, height / 2f - 100f, paint)

        val imageRect = RectF(
            width / 2f - 150f,
            height / 2f,
            width / 2f + 150f,
            height / 2f + 200f
        )
        canvas.drawBitmap(playerShipUpgrade, null, imageRect, null)

        val upgradeTextPaint = Paint().apply {
            color = Color.YELLOW
            textSize = 40f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        canvas.drawText(
            "Has ganado una nave mejor",
            width / 2f,
            height / 2f + 250f,
            upgradeTextPaint
        )

        // Skipped while paused, so a frame drawn during pause does not restart the music;
        // resumeGame restarts it.
        if (!isPaused && victoryMediaPlayer?.isPlaying == false) {
            victoryMediaPlayer?.start()
        }

        showContinueButton = true
        // Requests another frame from inside onDraw, so the victory screen keeps redrawing even
        // while paused, when the game loop stops invalidating.
        invalidate()
    }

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

        // These numbers must match the hit rectangle built in onTouchEvent, which is made
        // separately with the same integer maths. Width 1080 and height 1920 give left 390, top
        // 1310, right 690, bottom 1410.
        val continueButtonRect = RectF(
            (width / 2 - 150).toFloat(),
            (height / 2 + 350).toFloat(),
            (width / 2 + 150).toFloat(),
            (height / 2 + 450).toFloat()
        )

        canvas.drawRect(continueButtonRect, paint)
        // The 15 px shift moves the baseline down so the 50 px text sits about in the middle of
        // the button.
        canvas.drawText(
            "Continuar",
            continueButtonRect.centerX(),
            continueButtonRect.centerY() + 15f,
            textPaint
        )
    }

    private fun drawGameOverText(canvas: Canvas) {
        val paint = Paint().apply { color = Color.RED; textSize = 150f; textAlign = Paint.Align.CENTER }
        canvas.drawText("PERDISTE", width / 2f, height / 2f, paint)
        drawButtons(canvas)
    }

    /**
     * Writes the shared button rects as a side effect of drawing. onTouchEvent tests touches
     * against whatever this last stored.
     */
    private fun drawButtons(canvas: Canvas) {
        val paint = Paint().apply { color = Color.GREEN; style = Paint.Style.FILL }
        val textPaint = Paint().apply { color = Color.BLACK; textSize = 50f; textAlign = Paint.Align.CENTER }
        retryButtonRect.set(
            (width / 2 - 200).toFloat(),
            (height / 2 + 50).toFloat(),
            (width / 2 + 200).toFloat(),
            (height / 2 + 150).toFloat()
        )
        canvas.drawRect(retryButtonRect, paint)
        canvas.drawText(
            "Reintentar",
            retryButtonRect.centerX(),
            retryButtonRect.centerY() + 15f,
            textPaint
        )
        exitButtonRect.set(
            (width / 2 - 200).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 200).toFloat(),
            (height / 2 + 300).toFloat()
        )
        canvas.drawRect(exitButtonRect, paint)
        canvas.drawText(
            "Salir",
            exitButtonRect.centerX(),
            exitButtonRect.centerY() + 15f,
            textPaint
        )
    }

    /**
     * The bar is 300 px wide, and the green part is in proportion to health. Health 50 of 100
     * fills from 40 to 190. The bar is only drawn during play, so the negative health reached at
     * game over is never drawn.
     */
    private fun drawPlayerHealthBar(c: Canvas) {
        val p = Paint().apply { style = Paint.Style.FILL }
        c.drawRect(40f, 40f, 340f, 70f, p.apply { color = Color.RED })
        c.drawRect(
            40f,
            40f,
            40f + 300f * (player.health.toFloat() / player.maxHealth.toFloat()),
            70f,
            p.apply { color = Color.GREEN }
        )
    }

    /**
     * Drawn only while the boss exists, 40 px from the right edge, with the same 300 px
     * proportional fill as the player's bar.
     */
    private fun drawMotherHealthBar(c: Canvas) {
        mother?.let {
            val p = Paint().apply { style = Paint.Style.FILL }
            c.drawRect((width - 340f), 40f, (width - 40f), 70f, p.apply { color = Color.RED })
            c.drawRect(
                (width - 340f),
                40f,
                (width - 340f + 300f * (it.health.toFloat() / it.maxHealth.toFloat())),
                70f,
                p.apply { color = Color.YELLOW }
            )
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

    /**
     * Shots need both conditions to use the missile image. Shots fired before the missile pickup
     * have hasImage false and stay blue rectangles until they leave.
     */
    private fun drawBullets(c: Canvas) {
        bullets.forEach { b ->
            if (isUsingMissile && b.hasImage) {
                c.drawBitmap(
                    balaGrandeImage,
                    null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                    null
                )
            } else {
                val p = Paint()
                p.color = Color.BLUE
                c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p)
            }
        }
    }

    private fun drawEnemyBullets(c: Canvas) {
        enemyBullets.forEach { b ->
            if (b.hasImage) {
                c.drawBitmap(
                    bulletDiagonalImage,
                    null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                    null
                )
            } else {
                val p = Paint()
                p.color = Color.RED
                c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p)
            }
        }
    }

    private fun drawMotherBullets(c: Canvas) {
        motherBullets.forEach { b ->
            if (b.hasImage) {
                c.drawBitmap(
                    bulletDiagonalImage,
                    null,
                    RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                    null
                )
            } else {
                val p = Paint()
                p.color = Color.YELLOW
                c.drawRect(b.x, b.y, b.x + b.width, b.y + b.height, p)
            }
        }
    }

    /**
     * The when covers the three EnemyType values that an exhaustive when needs. Enemies with more
     * than one maximum health point get a 5 px bar 10 px above them.
     */
    private fun drawEnemies(c: Canvas) {
        enemies.forEach { e ->
            val img = when (e.type) {
                EnemyType.NORMAL -> enemyShip
                EnemyType.NEW_ENEMY -> newEnemyShip
                EnemyType.SPECIAL_ENEMY -> specialEnemyShipBitmap
            }
            c.drawBitmap(img, null, RectF(e.x, e.y, e.x + e.width, e.y + e.height), null)
            if (e.maxHealth > 1) {
                val p = Paint()
                c.drawRect(e.x, e.y - 10f, e.x + e.width, e.y - 5f, p.apply { color = Color.RED })
                c.drawRect(
                    e.x,
                    e.y - 10f,
                    e.x + e.width * (e.health.toFloat() / e.maxHealth),
                    e.y - 5f,
                    p.apply { color = Color.GREEN }
                )
            }
        }
    }

    private fun drawMotherShip(c: Canvas) {
        mother?.let {
            c.drawBitmap(
                motherShip,
                null,
                RectF(it.x, it.y, it.x + it.width, it.y + it.height),
                null
            )
        }
    }

    private fun drawPrizes(c: Canvas) {
        prizes.forEach { p ->
            c.drawBitmap(
                prizeImage,
                null,
                RectF(p.x, p.y, p.x + p.width, p.y + p.height),
                null
            )
        }
    }

    private fun drawExplosions(c: Canvas) {
        explosions.forEach { e ->
            c.drawBitmap(
                explosionImage,
                null,
                RectF(e.x, e.y, e.x + e.width, e.y + e.height),
                null
            )
        }
    }

    private fun drawRecoverImages(c: Canvas) {
        recoveries.forEach { r ->
            c.drawBitmap(
                recoveryImage,
                null,
                RectF(r.x, r.y, r.x + r.width, r.y + r.height),
                null
            )
        }
    }

    private fun drawBalasImages(c: Canvas) {
        balas.forEach { b ->
            c.drawBitmap(
                balaGrandeImage,
                null,
                RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                null
            )
        }
    }

    /**
     * Moves at twice the bullet's speed. At 30 px per tick, a shot crosses a 1080 px view in 36
     * ticks, and it is removed once its left edge passes the right edge.
     */
    private fun updateBullets() {
        bullets.iterator().also { iterator ->
            while (iterator.hasNext()) {
                val b = iterator.next()
                b.x += b.speed * 2f
                if (b.x > width) iterator.remove()
            }
        }
    }

    /**
     * Each shot moves left by speed and vertically by dy·speed. It is removed once it is fully
     * past the left edge or the top, or once its top passes the bottom.
     */
    private fun updateEnemyBullets() {
        enemyBullets.iterator().also { iterator ->
            while (iterator.hasNext()) {
                val b = iterator.next()
                b.x -= b.speed
                b.y += b.dy * b.speed
                if (b.x < -b.width || b.y < -b.height || b.y > height) iterator.remove()
            }
        }
    }

    /**
     * Only the shot's top-left point is tested, so a shot is removed as soon as that point leaves
     * the view, while part of it may still be visible.
     */
    private fun updateMotherBullets() {
        motherBullets.iterator().also { iterator ->
            while (iterator.hasNext()) {
                val b = iterator.next()
                b.x += b.dx * b.speed
                b.y += b.dy * b.speed
                if (b.x < 0 || b.x > width || b.y < 0 || b.y > height) iterator.remove()
            }
        }
    }

    /**
     * Prizes fall straight down at their own speed and are removed once their top passes the
     * bottom edge.
     */
    private fun updatePrizes() {
        prizes.iterator().also { iterator ->
            while (iterator.hasNext()) {
                val p = iterator.next()
                p.y += p.speed
                if (p.y > height) iterator.remove()
            }
        }
    }

    /**
     * Pickups drift left at the speed of the enemy that dropped them and are removed once fully
     * off the left edge.
     */
    private fun updateRecoverImages() {
        recoveries.iterator().also { iterator ->
            while (iterator.hasNext()) {
                val r = iterator.next()
                r.x -= r.speed
                if (r.x + r.width < 0) iterator.remove()
            }
        }
    }

    private fun updateBalasImages() {
        balas.iterator().also { iterator ->
            while (iterator.hasNext()) {
                val b = iterator.next()
                b.x -= b.speed
                if (b.x + b.width < 0) iterator.remove()
            }
        }
    }

    private val minimumHorizontalSpacing = 200f
    private var sineCounter = 0
    private var cachedSineValue = 0f

    /**
     * Spawning needs fewer than 10 enemies, no boss, and 1650 ms since the last spawn. After that
     * it moves every enemy, snaps non-NORMAL ones to the shared sine sway, and handles firing.
     * Special enemies never leave by the left edge; they are removed only by kills, the
     * superpower, or the clear when the boss spawns.
     */
    private fun updateEnemies() {
        val now = System.currentTimeMillis()
        if (enemies.size < 10 && mother == null && now - lastEnemySpawnTime > enemySpawnInterval) {
            // Once five NEW_ENEMY kills have happened, every spawn slot makes a special enemy
            // until two exist. The flag then stops them for good. For example, the next two spawns
            // after the fifth kill, 1650 ms apart, are both special.
            val shouldSpawnSpecialEnemy = !specialEnemySpawned && newEnemiesDestroyed >= 5
            if (shouldSpawnSpecialEnemy) {
                val specialEnemySize = GameBalance.specialEnemySize(scaleFactor)
                enemies.add(
                    Enemy1(
                        width.toFloat(),
                        (Math.random() * (height - specialEnemySize)).toFloat(),
                        specialEnemySize,
                        specialEnemySize,
                        GameBalance.NORMAL_ENEMY_SPEED * scaleFactor,
                        now,
                        type = EnemyType.SPECIAL_ENEMY
                    )
                )
                especialCount++
                if (especialCount == 2) {
                    specialEnemySpawned = true
                }
            } else {
                // About 30% of ordinary spawns are NEW_ENEMY and the rest NORMAL. Both use the
                // fast speed, while special enemies use the normal one.
                val type =
                    if (Math.random() < 0.3) EnemyType.NEW_ENEMY
                    else EnemyType.NORMAL
                val enemySize = GameBalance.enemySize(scaleFactor)
                enemies.add(
                    Enemy1(
                        width.toFloat(),
                        (Math.random() * (height - enemySize)).toFloat(),
                        enemySize,
                        enemySize,
                        GameBalance.FAST_ENEMY_SPEED * scaleFactor,
                        now,
                        type = type
                    )
                )
            }
            lastEnemySpawnTime = now
        }

        // The shared wave offset is only recomputed every fifth frame
        sineCounter++
        if (sineCounter >= 5) {
            // A 0.05 step every fifth tick makes a full sway cycle of about 2π/0.05 ≈ 126 steps,
            // or 630 ticks, about 14.5 s at 23 ms per tick.
            waveTimeNewEnemy += 0.05f
            cachedSineValue = sin(waveTimeNewEnemy).toFloat()
            sineCounter = 0
        }

        enemies.iterator().also { iterator ->
            while (iterator.hasNext()) {
                val e = iterator.next()
                if (e.type != EnemyType.NORMAL) {
                    // Every non-NORMAL enemy gets the same y, centred and swaying by a quarter of
                    // the height. With integer division, height 1080 gives 540 − h/2 ± 270.
                    e.y = height / 2 - e.height / 2f + (cachedSineValue * (height / 4))
                }
                if (e.type == EnemyType.SPECIAL_ENEMY) {
                    // A special enemy moves left until it is centred horizontally, then stops
                    // there and fires a three-shot spread every 1500 ms.
                    if (!e.isStopped) {
                        e.x -= e.speed
                        if (e.x <= width / 2 - e.width / 2f) {
                            e.isStopped = true
                            e.x = width / 2 - e.width / 2f
                        }
                    } else {
                        if ((now - e.lastDiagonalShotTime) > 1500) {
                            fireDiagonalBullets(e)
                            e.lastDiagonalShotTime = now
                        }
                    }
                } else {
                    // Removal uses continue so that an enemy already off-screen does not fire on
                    // its way out.
                    e.x -= e.speed
                    if (e.x + e.width < 0) {
                        iterator.remove()
                        continue
                    }
                    if ((now - e.lastFireTime) > enemyFireInterval) {
                        // Every third firing slot is skipped: counts 1 and 2 fire, and 3 does not.
                        // Enemies therefore fire in two of every three intervals, from their left
                        // edge at one third of their height.
                        e.fireCount++
                        if (e.fireCount % 3 != 0) {
                            enemyBullets.add(
                                Bullet1(
                                    e.x,
                                    e.y + e.height / 3f - GameBalance.enemyBulletHeight(scaleFactor) / 2f,
                                    GameBalance.enemyBulletWidth(scaleFactor),
                                    GameBalance.enemyBulletHeight(scaleFactor),
                                    18f * scaleFactor
                                )
                            )
                        }
                        e.lastFireTime = now
                    }
                }
            }
        }
    }

    /**
     * All three shots start at the enemy's left edge, centred vertically. The middle one gets
     * direction 0 and full baseSpeed. The outer two get −1 and 1 with the speed divided by about
     * √2, so when dy multiplies speed in updateEnemyBullets, they move about 9.9 px per tick on
     * each axis at scaleFactor 1. That makes √(9.9² + 9.9²) ≈ 14, the same overall speed as the
     * middle shot.
     */
    private fun fireDiagonalBullets(e: Enemy1) {
        val baseSpeed = 14f * scaleFactor
        val diagonalSpeed = baseSpeed / 1.4142f
        val w = GameBalance.missileWidth(scaleFactor)
        val h = GameBalance.missileHeight(scaleFactor)

        enemyBullets.add(
            Bullet1(
                e.x,
                e.y + e.height / 2f - h / 2f,
                w,
                h,
                diagonalSpeed,
                -1f,
                true
            )
        )

        enemyBullets.add(
            Bullet1(
                e.x,
                e.y + e.height / 2f - h / 2f,
                w,
                h,
                baseSpeed,
                0f,
                true
            )
        )

        enemyBullets.add(
            Bullet1(
                e.x,
                e.y + e.height / 2f - h / 2f,
                w,
                h,
                diagonalSpeed,
                1f,
                true
            )
        )

        soundPool?.play(enemyShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * The boss follows a figure-eight around the centre: x follows sin(t) with amplitude
     * width/2.5, and y follows sin(2t) with amplitude height/2.5. With t rising 0.025 per tick, a
     * full x cycle takes about 251 ticks, roughly 5.8 s. The position is set directly each tick,
     * so the speed given to Mother plays no part here.
     */
    private fun updateMotherShip() {
        mother?.let {
            val oldY = it.y
            waveTime += 0.025f
            it.x = width / 2 - it.width / 2f + (width / 2.5 * sin(waveTime.toDouble())).toFloat()
            it.y = height / 2 - it.height / 2f + (height / 2.5 * sin(2.0 * waveTime)).toFloat()

            // A four-way burst fires whenever the vertical direction flips
            if (it.y > oldY && motherWasDescending) {
                fireMotherBulletsInAllDirections(it)
                motherWasDescending = false
            }

            // This overwrites the false set just above, so the flag always reflects only the
            // latest tick's change in y.
            motherWasDescending = it.y < oldY

            // The timed forward shot runs on its own 1400 ms clock, independent of the four-way
            // bursts.
            if (System.currentTimeMillis() - it.lastFireTime > motherFireInterval) {
                fireMotherBullet(it)
                it.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    /**
     * Fires four missile-sized shots from the boss's centre, to the right, left, down and up, each
     * at 10·scaleFactor px per tick.
     */
    private fun fireMotherBulletsInAllDirections(m: Mother) {
        val centerX = m.x + m.width / 2f
        val centerY = m.y + m.height / 2f
        val w = GameBalance.missileWidth(scaleFactor)
        val h = GameBalance.missileHeight(scaleFactor)

        listOf(
            Pair(1f, 0f),
            Pair(-1f, 0f),
            Pair(0f, 1f),
            Pair(0f, -1f)
        ).forEach { (dx, dy) ->
            motherBullets.add(
                BulletMother1(
                    centerX,
                    centerY,
                    w,
                    h,
                    10f * scaleFactor,
                    dx, dy,
                    true
                )
            )
        }
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Each shot starts at the ship's nose, centred on its height. Size and the hasImage flag
     * follow isUsingMissile at the moment of firing.
     */
    private fun fireBullet() {
        val w = if (isUsingMissile) GameBalance.missileWidth(scaleFactor) else GameBalance.playerBulletWidth(scaleFactor)
        val h = if (isUsingMissile) GameBalance.missileHeight(scaleFactor) else GameBalance.playerBulletHeight(scaleFactor)
        bullets.add(
            Bullet1(
                player.x + player.width,
                player.y + player.height / 2f - h / 2f,
                w,
                h,
                bulletSpeed,
                hasImage = isUsingMissile
            )
        )
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * The forward shot starts at the boss's left edge, centred vertically, and moves left at the
     * unscaled bulletSpeed.
     */
    private fun fireMotherBullet(m: Mother) {
        val w = GameBalance.missileWidth(scaleFactor)
        val h = GameBalance.missileHeight(scaleFactor)
        motherBullets.add(
            BulletMother1(
                m.x,
                m.y + m.height / 2f - h / 2f,
                w,
                h,
                bulletSpeed,
                -1f,
                0f,
                true
            )
        )
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * The prize enters at the top at a random x that keeps it inside the width, and falls at
     * 3·scaleFactor px per tick.
     */
    private fun dropPrize() {
        val pickupSize = GameBalance.pickupSize(scaleFactor)
        prizes.add(
            Prize(
                (Math.random() * (width - pickupSize)).toFloat(),
                0f,
                pickupSize,
                pickupSize,
                3f * scaleFactor
            )
        )
    }

    /**
     * Called from checkCollisions when a prize is touched. It only changes enemies, both enemy
     * shot lists and the boss, so the prize iterator there stays valid.
     */
    private fun activateSuperPower() {
        // Copied before clearing so the loop below can still use each enemy's position and type
        // for explosions and drops.
        val enemiesCopy = enemies.toList()
        enemies.clear()

        enemiesCopy.forEach { e ->
            createExplosion(e.x, e.y)
            // Kills here raise the counter but never check the 50 threshold. Only the bullet path
            // in checkCollisions calls spawnMother, so the boss comes on the next bullet kill
            // after the count reaches 50.
            enemyDestroyedCount++

            if (e.type == EnemyType.NEW_ENEMY) {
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
            if (e.type == EnemyType.SPECIAL_ENEMY) {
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

        // Every enemy and boss shot on screen explodes at its position and then is removed.
        enemyBullets.forEach { b ->
            createExplosion(b.x, b.y)
        }
        enemyBullets.clear()

        motherBullets.forEach { b ->
            createExplosion(b.x, b.y)
        }
        motherBullets.clear()

        mother?.let {
            // Takes 20% of maximum health, truncated to an integer: maxHealth 1000 loses 200, and
            // maxHealth 4 loses nothing.
            it.health -= (it.maxHealth * 0.2f).toInt()
            if (it.health <= 0) destroyMother()
        }
    }

    private fun updateExplosions() {
        val now = System.currentTimeMillis()
        explosions.iterator().also { iterator ->
            while (iterator.hasNext()) {
                // Uses the same 800 ms lifetime that createExplosion gives, so removal happens by
                // age, not by a frame count.
                if (now - iterator.next().startTime > 800) iterator.remove()
            }
        }
    }

    /**
     * The sections run in a fixed order: player shots against enemies, enemy shots, player shots
     * against the boss, boss shots, boss contact, then the three pickup lists. The early return
     * only covers the start of the call. After endGame or destroyMother, later sections in the
     * same tick still run, which is why endGame guards itself.
     */
    private fun checkCollisions() {
        if (victory || gameOver) return

        bullets.iterator().also { bIt ->
            while (bIt.hasNext()) {
                val b = bIt.next()
                enemies.iterator().also { eIt ->
                    while (eIt.hasNext()) {
                        val e = eIt.next()
                        if (RectF.intersects(
                                RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                                RectF(e.x, e.y, e.x + e.width, e.y + e.height)
                            )
                        ) {
                            // Once the bullet is removed its iterator must not be removed from
                            // again, so the break below is required. It also means one bullet hits
                            // at most one enemy.
                            bIt.remove()
                            // Damage follows the current missile state, not the hasImage of this
                            // particular bullet.
                            e.health -= if (isUsingMissile) 30 else 10
                            if (e.health <= 0) {
                                if (e.type == EnemyType.NEW_ENEMY) {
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
                                if (e.type == EnemyType.SPECIAL_ENEMY) {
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
                                eIt.remove()
                                createExplosion(e.x, e.y)
                                enemyDestroyedCount++

                                if (enemyDestroyedCount >= 50 && mother == null) {
                                    spawnMother()
                                    enemies.clear()
                                }
                            } else {
                                // A hit that does not kill shows a half-size explosion at the
                                // bullet instead of at the enemy.
                                createExplosion(b.x, b.y, 0.5f)
                            }
                            break
                        }
                    }
                }
            }
        }

        enemyBullets.iterator().also { ebIt ->
            while (ebIt.hasNext()) {
                val b = ebIt.next()
                if (RectF.intersects(
                        RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                        RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                    )
                ) {
                    ebIt.remove()
                    // Image shots, such as the special enemies' spreads, take 15 health and plain
                    // ones take 10.
                    player.health -= if (b.hasImage) 15 else 10
                    if (player.health <= 0) endGame()
                }
            }
        }

        // Runs even with no boss; the let simply skips every shot. After destroyMother clears
        // mother in the middle of this loop, the remaining shots are skipped the same way.
        bullets.iterator().also { pbIt ->
            while (pbIt.hasNext()) {
                val b = pbIt.next()
                mother?.let { m ->
                    if (RectF.intersects(
                            RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                            RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                        )
                    ) {
                        pbIt.remove()
                        m.health -= if (isUsingMissile) 30 else 10
                        if (m.health <= 0) destroyMother()
                    }
                }
            }
        }

        motherBullets.iterator().also { mbIt ->
            while (mbIt.hasNext()) {
                val b = mbIt.next()
                if (RectF.intersects(
                        RectF(b.x, b.y, b.x + b.width, b.y + b.height),
                        RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                    )
                ) {
                    mbIt.remove()
                    // Boss shots take 25 health, the most of any single hit.
                    player.health -= 25
                    if (player.health <= 0) endGame()
                }
            }
        }

        val currentTime = System.currentTimeMillis()
        mother?.let { m ->
            if (RectF.intersects(
                    RectF(m.x, m.y, m.x + m.width, m.y + m.height),
                    RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                ) &&
                currentTime - lastMotherCollisionTime >= collisionCooldown
            ) {
                player.health -= 20
                createExplosion(player.x, player.y)
                lastMotherCollisionTime = currentTime
                if (player.health <= 0) endGame()
            }
        }

        prizes.iterator().also { pIt ->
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
        }

        recoveries.iterator().also { rIt ->
            while (rIt.hasNext()) {
                val r = rIt.next()
                if (RectF.intersects(
                        RectF(r.x, r.y, r.x + r.width, r.y + r.height),
                        RectF(player.x, player.y, player.x + player.width, player.y + player.height)
                    )
                ) {
                    rIt.remove()
                    // Heals 10, capped at maxHealth: 95 of 100 becomes 100.
                    player.health = (player.health + 10).coerceAtMost(player.maxHealth)
                }
            }
        }

        balas.iterator().also { baIt ->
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
    }

    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        // The defeat sound follows one second after the final explosion. Detaching within that
        // second cancels it, through removeCallbacksAndMessages.
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000)
        invalidate()
    }

    /**
     * The double-size explosion is centred on the boss's top-left point. Clearing mother stops its
     * movement, bar and shots, and victory stops firing, collisions and play drawing.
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
     * Placed at the right edge with a 40·scaleFactor margin and centred vertically. The next
     * updateMotherShip tick moves it onto its path at once.
     */
    private fun spawnMother() {
        val bossSize = GameBalance.bossSize(width, height, scaleFactor)
        mother = Mother(
            (width - bossSize - 40f * scaleFactor),
            height / 2f - bossSize / 2,
            bossSize,
            bossSize,
            GameBalance.BOSS_SPEED * scaleFactor
        )
    }

    private var lastTouchX = 0f
    private var lastTouchY = 0f

    /**
     * Dragging is relative: the ship moves by the finger's change, not to the finger's position.
     * Returning true for ACTION_DOWN is what lets the view go on receiving the MOVE events.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (victory && showContinueButton && event.action == MotionEvent.ACTION_DOWN) {
            // Rebuilt with the same numbers as drawContinueButton, since that method keeps no
            // shared rect. Changes to one must be made in the other.
            val continueButtonRect = RectF(
                (width / 2 - 150).toFloat(),
                (height / 2 + 350).toFloat(),
                (width / 2 + 150).toFloat(),
                (height / 2 + 450).toFloat()
            )
            if (continueButtonRect.contains(event.x, event.y)) {
                (context as MainActivity).onContinueToNextLevel()
                return true
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The button rects are only valid once the game-over screen has been drawn. Before
                // that they are empty and no touch matches.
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
                // Recording the down point makes the first MOVE delta start from where the finger
                // landed, so the ship does not jump.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver && !isPaused) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    // The ship may go up to 85 px past each edge. With width 1080 and a 150 px
                    // ship, x ranges from −85 to 1015.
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
     * isPaused stops the loop updates, player firing and prize drops. autoPause pauses every
     * active SoundPool stream, and the victory song pauses only if it is playing.
     */
    override fun pauseGame() {
        isPaused = true
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    override fun resumeGame() {
        // After detach the audio objects are released, so resuming must do nothing.
        if (isDisposed) return
        isPaused = false
        soundPool?.autoResume()
        // The song restarts only after a victory, matching the isPaused check in
        // showVictoryMessage.
        if (victory) victoryMediaPlayer?.start()
    }

    override fun resetGame() {}

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The flag is set before callbacks are removed, so onDraw and any runnable that still runs
        // return at once.
        isDisposed = true
        // Passing null removes every pending callback, including the three loops and a delayed
        // defeat sound.
        handler.removeCallbacksAndMessages(null)
        victoryMediaPlayer?.stop()
        victoryMediaPlayer?.release()
        // Nulling the players after release turns every later ?. audio call in this class into a
        // no-op.
        victoryMediaPlayer = null
        soundPool?.release()
        soundPool = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Hides the system bars again each time the window regains focus, for example after a
        // dialog or app switch.
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }

    override fun dispose() {
        super.dispose()
    }
}
