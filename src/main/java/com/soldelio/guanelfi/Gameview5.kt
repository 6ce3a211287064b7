/*
 * Runs a side-scrolling shooter level as a custom View, driven by three runnables posted on one
 * main-thread Handler: a 23 ms game loop that moves every object, resolves collisions and requests
 * a redraw, an auto-fire timer and a prize timer. Regular enemies stream in from the right until
 * 50 have been shot, then a boss appears that weaves across the screen and fires; destroying it
 * sets victory, and losing all player health sets gameOver. onSizeChanged must run before anything
 * moves, since it loads the size-dependent bitmaps and builds the player, and both the loop and
 * the fire timer check that the player exists. Touches drag the ship and press the end-screen
 * buttons, which hand control to MainActivity, and dispose stops the handler and releases the
 * audio so the view does nothing more.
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
 * Because the handler runs on the main looper, the timers, touch events and drawing all run on one
 * thread, so the shared lists and flags below are changed without locking.
 */
class Gameview5(context: Context, attrs: AttributeSet? = null) : View(context, attrs), PauseableGameView {
    private lateinit var backgroundBitmap: Bitmap
    private lateinit var motherShip: Bitmap

    /**
     * Set when Continue is pressed so that resumeGame cannot unpause this level while MainActivity
     * moves on to the next one.
     */
    private var isAdvancingLevel = false

    /**
     * Counts enemies killed by player bullets; super-power clears do not add to it. While it is a
     * positive multiple of 3, each new spawn is the tougher kind. For example, after 3 kills every
     * spawn is tougher until the fourth kill.
     */
    private var newEnemyCount = 0
    private val minimumHorizontalSpacing = 200f

    /**
     * Starts at 0, so the first game-loop tick after layout spawns an enemy at once.
     */
    private var lastEnemySpawnTime = 0L

    // Posiciones de los botones
    private val retryButtonRect = RectF()
    private val exitButtonRect = RectF()

    /**
     * These sprites are decoded once at construction; the background and the boss sprite are
     * decoded in onSizeChanged instead.
     */
    private val playerShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.player_ship)

    private val enemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.enemy_ship)

    private val explosionImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.explosion)

    private val prizeImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.prize)

    private val newEnemyShip: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.mothership)

    private val recoveryImage: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.vida)

    /**
     * Each list is appended to by the fire, spawn and drop helpers and pruned by the update
     * methods, checkCollisions and activateSuperPower.
     */
    private val bullets = ArrayList<Bullet>()
    private val enemyBullets = ArrayList<Bullet>()
    private val motherBullets = ArrayList<BulletMother>()
    private val enemies = ArrayList<Enemy>()
    private val explosions = ArrayList<Explosion>()
    private val prizes = ArrayList<Prize>()
    private val recoveries = ArrayList<Recuperacion>()

    private lateinit var player: Player
    /**
     * Non-null only from the 50th kill until the boss is destroyed; while it is set, updateEnemies
     * spawns no regular enemies.
     */
    private var mother: Mother? = null
    private var victory = false
    private var gameOver = false

    private var maxNewEnemies = 4
    private val enemySpawnInterval = 1650L // Intervalo para que salgan las naves

    /**
     * When this reaches 50 and no boss exists, checkCollisions spawns the boss.
     */
    private var enemyDestroyedCount = 0

    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS

    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    private val motherFireInterval = 1400L // Intervalo de disparo de la nave madre
    private val prizeDropInterval = 25000L // 25 segundos entre premios

    private val bulletSpeed = 15f

    /**
     * All three timers are posted here, so removeCallbacksAndMessages(null) stops them together
     * with any pending defeat sound.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            // A callback that is already running can outlive dispose clearing the queue; returning
            // here without reposting ends the loop for good.
            if (isDisposed) return

            // Nothing moves until layout has made the player.
            if (!isPaused && ::player.isInitialized) {
                // Everything moves before checkCollisions, so hits are tested at the same
                // positions that invalidate then draws.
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
            // The loop reposts even while paused, so resuming only needs the flag cleared.
            // Movement is counted in pixels per tick, so this delay sets the game speed at about
            // 43 ticks per second.
            handler.postDelayed(this, 23L) // Un fotograma cada 23 ms
        }
    }

    private val shootingRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return

            // The ship fires only during play, once layout has made it.
            if (!isPaused && !gameOver && !victory && ::player.isInitialized) {
                // Firing stops at game over or victory, but the timer keeps reposting itself.
                fireBullet() // Disparar automáticamente
            }
            handler.postDelayed(this, bulletFireInterval)
        }
    }

    private val prizeRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return

            // Prizes keep dropping after game over or victory as long as the game is not paused;
            // onDraw shows them only during play.
            if (!isPaused) {
                dropPrize() // Crear un premio cada ciertos segundos
            }
            handler.postDelayed(this, prizeDropInterval)
        }
    }

    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Boss contact damage is applied at most once per collisionCooldown, so staying in contact
     * costs 20 health per second rather than 20 per tick.
     */
    private var lastMotherCollisionTime = 0L
    private val collisionCooldown = 1000L // 1 second cooldown

    /**
     * Screen density divided by 270 dpi, set in onSizeChanged. Sprite sizes and most speeds are
     * multiplied by it.
     */
    private var scaleFactor = 1f

    // Variable para controlar el estado de juegopausable
    private var isPaused = false

    // Variable para controlar el estado de victoria y el botón "Continuar"
    private var showContinueButton = false

    private var isDisposed = false
    /**
     * True when the boss's y fell during the previous tick; updateMotherShip uses it to detect the
     * turn at the top of the vertical swing.
     */
    private var motherWasDescending = false
    /**
     * Phase of the boss's sine motion. It grows by 0.02 each tick and is never reset.
     */
    private var waveTime = 0f

    private var soundPool: SoundPool? = null
    private var victoryMediaPlayer: MediaPlayer? = null
    private var motherShootSoundId = 0
    private var playerShootSoundId = 0
    private var explosionSoundId = 0
    private var explosionFinalSoundId = 0
    private var defeatSoundId = 0

    init {
        // Configura el SoundPool y carga los sonidos
        soundPool = SoundPool.Builder().setMaxStreams(5).build()
        // The victory song loops until it is paused, stopped or released in dispose.
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(1.0f, 1.0f) // Max volume
            isLooping = true // Loop the song
        }
        // A null pool leaves the id at 0.
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0

        // The timers start at construction, before layout; until onSizeChanged creates the player,
        // the loop and the fire timer do nothing and only reschedule themselves.
        handler.post(gameLoopRunnable)
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The decoded bitmap is replaced by one scaled to exactly the view size, so onDraw can
        // draw it to the full view without further resizing.
        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.mundo5)
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, w, h, true)
        // This is assigned before the player is created, so the bitmap already exists by the time
        // the loop can spawn the boss.
        motherShip = BitmapFactory.decodeResource(resources, R.drawable.madre5)

        val densityDpi = resources.displayMetrics.densityDpi
        val refDpi = 270f // Base DPI for reference
        // The Int is divided by a Float, so the result is fractional. For example, a 420 dpi
        // screen gives 420 / 270 ≈ 1.56, and the ship then starts about 23 px from the left edge.
        scaleFactor = (densityDpi / refDpi) // Scaling factor based on density

        // Every size change builds a fresh player, vertically centred; the existing lists and boss
        // are kept.
        player = Player(
            15f * scaleFactor,
            (h / 2f - GameBalance.playerSize(scaleFactor) / 2),
            GameBalance.playerSize(scaleFactor),
            GameBalance.playerSize(scaleFactor),
            15f * scaleFactor
        )

        // Clears the end-of-level flags so that a resized view starts in play.
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Return early if disposed
        if (isDisposed) return

        // Draw background
        if (::backgroundBitmap.isInitialized) {
            canvas.drawBitmap(backgroundBitmap, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
        }

        // Play objects are drawn only while the level is running. Once it ends, only the end
        // screen shows, although the game loop keeps moving the lists.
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

        if (victory) {
            showVictoryMessage(canvas)
            if (showContinueButton) {
                drawContinueButton(canvas)
            }
        }
    }

    private fun showVictoryMessage(canvas: Canvas) {
        // Dibujar un mensaje de victoria en la pantalla
        val paint = Paint().apply {
            color = Color.BLUE
            textSize = 100f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("HAS GANADO", width / 2f, height / 2f, paint)

        // Texto de siguiente nivel
        paint.apply {
            color = Color.GREEN
            textSize = 50f
        }
        canvas.drawText("SIGUIENTE NIVEL", width / 2f, height / 2f + 100f, paint)

        // Reproducir la canción de victoria
        if (!isPaused && victoryMediaPlayer?.isPlaying == false) {
            victoryMediaPlayer?.start()
        }
        // Activar el botón "Continuar"
        showContinueButton = true
        // Aseguramos que se redibuje para mostrar el botón
        invalidate()
    }

    private fun drawContinueButton(canvas: Canvas) {
        // Dibujar un botón para continuar al siguiente nivel
        val paint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }

        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }

        // This rectangle must match the one tested in onTouchEvent. On a 1080 × 1920 view it spans
        // x 390 to 690 and y 1160 to 1260.
        val buttonRect = RectF(
            (width / 2 - 150).toFloat(),
            (height / 2 + 200).toFloat(),
            (width / 2 + 150).toFloat(),
            (height / 2 + 300).toFloat()
        )

        canvas.drawRect(buttonRect, paint)
        // The +15 lowers the baseline so the 50 px text sits roughly in the middle of the box.
        canvas.drawText("Continuar", buttonRect.centerX(), buttonRect.centerY() + 15, textPaint)
    }

    private fun drawGameOverText(canvas: Canvas) {
        // Dibujar texto de derrota
        val paint = Paint().apply {
            color = Color.RED
            textSize = 150f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("PERDISTE", width / 2f, height / 2f, paint)

        // Dibujar botones de "Reintentar" y "Salir"
        drawButtons(canvas)
    }

    /**
     * The rectangles are kept in fields because onTouchEvent hit-tests them. They stay empty until
     * the first game-over frame is drawn, and an empty RectF contains no point.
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
        retryButtonRect.set((width / 2 - 200).toFloat(), (height / 2 + 50).toFloat(), (width / 2 + 200).toFloat(), (height / 2 + 150).toFloat())
        canvas.drawRect(retryButtonRect, paint)
        canvas.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15, textPaint)

        // Botón "Salir"
        exitButtonRect.set((width / 2 - 200).toFloat(), (height / 2 + 200).toFloat(), (width / 2 + 200).toFloat(), (height / 2 + 300).toFloat())
        canvas.drawRect(exitButtonRect, paint)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15, textPaint)
    }

    private fun drawPlayerHealthBar(canvas: Canvas) {
        val barWidth = 300f
        val barHeight = 30f
        val x = 40f
        val y = 40f
        val maxHealth = player.maxHealth
        val playerHealth = player.health

        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.RED
        }
        canvas.drawRect(x, y, x + barWidth, y + barHeight, paint)

        // Green covers the share of health that is left. For example, 70 of 100 health fills 210
        // of the 300 px.
        val healthWidth = barWidth * (playerHealth.toFloat() / maxHealth)
        paint.color = Color.GREEN
        canvas.drawRect(x, y, x + healthWidth, y + barHeight, paint)
    }

    private fun drawMotherHealthBar(canvas: Canvas) {
        mother?.let {
            val barWidth = it.width
            val barHeight = 20f
            val x = it.x
            // The bar sits 10 px above the boss, clamped at y 0 so it stays visible when the boss
            // is near the top.
            val y = (it.y - barHeight - 10f).coerceAtLeast(0f)
            val maxHealth = it.maxHealth
            val motherHealth = it.health

            // Fondo rojo
            val paint = Paint().apply {
                style = Paint.Style.FILL
                color = Color.RED
            }
            canvas.drawRect(x, y, x + barWidth, y + barHeight, paint)

            // Vida restante amarilla
            val healthWidth = barWidth * (motherHealth.toFloat() / maxHealth)
            paint.color = Color.YELLOW
            canvas.drawRect(x, y, x + healthWidth, y + barHeight, paint)
        }
    }

    private fun drawPlayer(canvas: Canvas) {
        canvas.drawBitmap(playerShip, null, RectF(player.x, player.y, player.x + player.width, player.y + player.height), null)
    }

    private fun drawBullets(canvas: Canvas) {
        val paint = Paint().apply { color = Color.BLUE }
        for (bullet in bullets) {
            canvas.drawRect(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height, paint)
        }
    }

    private fun drawEnemyBullets(canvas: Canvas) {
        val paint = Paint().apply { color = Color.RED }
        for (bullet in enemyBullets) {
            canvas.drawRect(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height, paint)
        }
    }

    private fun drawMotherBullets(canvas: Canvas) {
        val paint = Paint().apply { color = Color.YELLOW }
        for (bullet in motherBullets) {
            canvas.drawRect(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height, paint)
        }
    }

    private fun drawEnemies(canvas: Canvas) {
        for (enemy in enemies) {
            // Tougher enemies get the mothership sprite; all others use the regular enemy sprite.
            canvas.drawBitmap(if (enemy.isNewEnemy) newEnemyShip else enemyShip, null, RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height), null)
        }
    }

    private fun drawMotherShip(canvas: Canvas) {
        mother?.let {
            canvas.drawBitmap(motherShip, null, RectF(it.x, it.y, it.x + it.width, it.y + it.height), null)
        }
    }

    private fun drawPrizes(canvas: Canvas) {
        for (prize in prizes) {
            canvas.drawBitmap(prizeImage, null, RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height), null)
        }
    }

    private fun drawExplosions(canvas: Canvas) {
        for (explosion in explosions) {
            canvas.drawBitmap(explosionImage, null, RectF(explosion.x, explosion.y, explosion.x + explosion.width, explosion.y + explosion.height), null)
        }
    }

    private fun drawRecoverImages(canvas: Canvas) {
        for (recoverImage in recoveries) {
            canvas.drawBitmap(recoveryImage, null, RectF(recoverImage.x, recoverImage.y, recoverImage.x + recoverImage.width, recoverImage.y + recoverImage.height), null)
        }
    }

    /**
     * Player bullets move right by twice their speed each tick and are removed once their left
     * edge passes the right side of the view.
     */
    private fun updateBullets() {
        val iterator = bullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x += bullet.speed * 2
            if (bullet.x > width) {
                iterator.remove()
            }
        }
    }

    /**
     * Enemy bullets are removed as soon as their left edge goes below 0, so part of the bullet can
     * still be on screen when it vanishes.
     */
    private fun updateEnemyBullets() {
        val iterator = enemyBullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x -= bullet.speed
            if (bullet.x < 0) iterator.remove()
        }
    }

    /**
     * Boss bullets step along their direction, dx and dy times speed, and are removed when their
     * top-left corner leaves the view on any side.
     */
    private fun updateMotherBullets() {
        val iterator = motherBullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x += bullet.dx * bullet.speed
            bullet.y += bullet.dy * bullet.speed
            if (bullet.x < 0 || bullet.x > width || bullet.y < 0 || bullet.y > height) {
                iterator.remove()
            }
        }
    }

    /**
     * Prizes fall straight down and are removed once their top edge passes the bottom.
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
     * Recovery pickups drift left and are removed only when they are fully past the left edge.
     */
    private fun updateRecoverImages() {
        val iterator = recoveries.iterator()
        while (iterator.hasNext()) {
            val recoverImage = iterator.next()
            recoverImage.x -= recoverImage.speed
            if (recoverImage.x + recoverImage.width < 0) {
                iterator.remove()
            }
        }
    }

    private fun updateEnemies() {
        val currentTime = System.currentTimeMillis()
        // No more than 10 regular enemies exist at a time, and none spawn while the boss is
        // present.
        if (enemies.size < 10 && mother == null) {
            if (currentTime - lastEnemySpawnTime > enemySpawnInterval) {
                // The kind depends on kills, not spawns: with newEnemyCount at 3 or 6, every spawn
                // is the two-hit kind.
                val isNewEnemy = newEnemyCount > 0 && newEnemyCount % 3 == 0
                // The enemy spawns at x = width, just past the right edge, with y random in [0,
                // height − size) so the whole sprite is inside the view vertically.
                val enemy = Enemy(
                    width.toFloat(),
                    (Math.random() * (height - GameBalance.enemySize(scaleFactor))).toFloat(),
                    GameBalance.enemySize(scaleFactor),
                    GameBalance.enemySize(scaleFactor),
                    GameBalance.NORMAL_ENEMY_SPEED * scaleFactor,
                    currentTime,
                    isNewEnemy = isNewEnemy,
                    health = if (isNewEnemy) 2 else 1
                )
                enemies.add(enemy)
                lastEnemySpawnTime = currentTime
            }
        }
        val iterator = enemies.iterator()
        while (iterator.hasNext()) {
            val enemy = iterator.next()
            enemy.x -= enemy.speed
            // Enemies that are fully past the left edge are removed and never fire.
            if (enemy.x + enemy.width < 0) {
                iterator.remove()
            } else {
                if (currentTime - enemy.lastFireTime > enemyFireInterval) {
                    // fireCount follows a fire, fire, skip cycle: counts 1 and 2 shoot, 3 is
                    // silent, 4 and 5 shoot, and so on. lastFireTime is updated on the silent turn
                    // too, so each skip costs a full interval.
                    enemy.fireCount++
                    // Solo disparar si no toca cada 3 bloques de 2 disparos
                    if (enemy.fireCount % 3 != 0) {
                        // The bullet starts at the enemy's left edge, centred on a line one third
                        // of the way down the sprite.
                        enemyBullets.add(
                            Bullet(
                                enemy.x,
                                enemy.y + (enemy.height / 3f) - (GameBalance.enemyBulletHeight(scaleFactor) / 2),
                                GameBalance.enemyBulletWidth(scaleFactor),
                                GameBalance.enemyBulletHeight(scaleFactor),
                                18f * scaleFactor
                            )
                        )
                    }
                    enemy.lastFireTime = currentTime
                }
            }
        }
    }

    private fun updateMotherShip() {
        mother?.let {
            // Kept so the new y can be compared with it to tell which way the boss is moving.
            val previousY = it.y

            // Movimiento con sin
            waveTime += 0.02f  // Aumenta esta cifra si quieres que se mueva más rápido.

            // The position is recomputed from waveTime every tick rather than stepped from the old
            // one. x swings by width/2.5 around the centre and y by height/2.5 at twice the rate.
            // At 0.02 per 23 ms tick, a horizontal cycle takes about 314 ticks (about 7.2 s) and a
            // vertical one about 3.6 s. The first tick replaces the spawn position set by
            // spawnMother.
            it.x = (width / 2 - it.width / 2f) + ((width / 2.5) * sin(waveTime.toDouble())).toFloat()
            it.y = (height / 2 - it.height / 2f) + ((height / 2.5) * sin(2.0 * waveTime)).toFloat()

            // Detección de cambio de dirección (cuando se estaba moviendo hacia abajo y cambia)
            if (it.y > previousY && motherWasDescending) {
                fireMotherBulletsInAllDirections(it)
                motherWasDescending = false
            }

            motherWasDescending = it.y < previousY

            // Disparo automático periódico
            val currentTime = System.currentTimeMillis()
            // Separately from the burst, the boss fires a single leftward shot every 1400 ms.
            if (currentTime - it.lastFireTime > motherFireInterval) {
                fireMotherBullet(it)
                it.lastFireTime = currentTime
            }
        }
    }

    private fun fireMotherBulletsInAllDirections(mother: Mother) {
        // Bullets start at the boss's centre; each travels along one axis at 10 × scaleFactor px
        // per tick.
        val x = mother.x + mother.width / 2f
        val y = mother.y + mother.height / 2f
        val directions = listOf(
            Pair(1f, 0f),   // Derecha
            Pair(-1f, 0f),  // Izquierda
            Pair(0f, 1f),   // Abajo
            Pair(0f, -1f)   // Arriba
        )
        for ((dx, dy) in directions) {
            motherBullets.add(
                BulletMother(
                    x = x,
                    y = y,
                    width = GameBalance.bossBulletWidth(scaleFactor),
                    height = GameBalance.bossBulletHeight(scaleFactor),
                    speed = 10f * scaleFactor,
                    dx = dx,
                    dy = dy
                )
            )
        }
        // Reproducir el sonido de disparo de la nave madre
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun fireBullet() {
        // The bullet leaves the ship's right edge, vertically centred on it, and uses the unscaled
        // bulletSpeed.
        val bulletX = player.x + player.width
        val bulletY = player.y + (player.height / 2f) - (GameBalance.playerBulletHeight(scaleFactor) / 2)
        val bulletWidth = GameBalance.playerBulletWidth(scaleFactor)
        val bulletHeight = GameBalance.playerBulletHeight(scaleFactor)

        val bullet = Bullet(
            bulletX,
            bulletY,
            bulletWidth,
            bulletHeight,
            bulletSpeed
        )
        bullets.add(bullet)

        // Reproducir el sonido de disparo del jugador
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun fireMotherBullet(mother: Mother) {
        // The shot leaves the boss's left edge at mid-height and travels left only, at the
        // unscaled bulletSpeed.
        val bullet = BulletMother(
            x = mother.x,
            y = mother.y + mother.height / 2f - (GameBalance.bossBulletHeight(scaleFactor) / 2),
            width = GameBalance.bossBulletWidth(scaleFactor),
            height = GameBalance.bossBulletHeight(scaleFactor),
            speed = bulletSpeed,
            dx = -1f,
            dy = 0f  // Disparo solo hacia la izquierda
        )
        motherBullets.add(bullet)
        // Reproducir el sonido de disparo de la nave madre
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun dropPrize() {
        // x is random in [0, width − size) so the pickup is fully on screen; it starts at the top
        // edge.
        val prize = Prize(
            x = (Math.random() * (width - GameBalance.pickupSize(scaleFactor))).toFloat(),
            y = 0f,
            width = GameBalance.pickupSize(scaleFactor),
            height = GameBalance.pickupSize(scaleFactor),
            speed = 3f * scaleFactor
        )
        prizes.add(prize)
    }

    private fun activateSuperPower() {
        // Destruir todas las naves enemigas
        for (enemy in enemies) {
            createExplosion(enemy.x, enemy.y)
        }
        enemies.clear() // Eliminar todas las naves enemigas

        // Destruir todas las balas enemigas
        for (bullet in enemyBullets) {
            createExplosion(bullet.x, bullet.y)
        }
        enemyBullets.clear() // Eliminar todas las balas enemigas

        // Eliminar todas las balas de la nave madre
        for (bullet in motherBullets) {
            createExplosion(bullet.x, bullet.y)
        }
        motherBullets.clear() // Eliminar todas las balas de la nave madre

        // Descontar 1/5 de vida a la nave madre si está en el escenario
        mother?.let {
            // Takes 20 % of max health, truncated: a boss with maxHealth 1000 loses 200, and one
            // with maxHealth 37 loses 7.
            it.health -= (it.maxHealth * 0.2f).toInt()
            if (it.health <= 0) {
                destroyMother()
            }
        }
    }

    private fun updateExplosions() {
        val currentTime = System.currentTimeMillis()
        val iterator = explosions.iterator()
        while (iterator.hasNext()) {
            val explosion = iterator.next()
            // Each explosion is removed 800 ms after its start time, measured on the wall clock.
            if (currentTime - explosion.startTime > 800L) {
                iterator.remove()
            }
        }
    }

    private fun checkCollisions() {
        // Once the level has ended, no further damage or pickups apply, although objects keep
        // moving.
        if (victory || gameOver || isDisposed) return

        val currentTime = System.currentTimeMillis()

        // Colisiones balas del jugador con enemigos
        val bulletIterator = bullets.iterator()
        while (bulletIterator.hasNext()) {
            val bullet = bulletIterator.next()
            val enemyIterator = enemies.iterator()
            while (enemyIterator.hasNext()) {
                val enemy = enemyIterator.next()
                val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
                val enemyRect = RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height)
                if (RectF.intersects(bulletRect, enemyRect)) {
                    // The bullet has been removed, so it must be neither tested nor removed again
                    // for another enemy; the break below ends its inner loop.
                    bulletIterator.remove()
                    enemy.health -= 1
                    if (enemy.health <= 0) {
                        // Only the tougher kind drops a recovery, and only while fewer than 3 are
                        // on screen. The recovery drifts left at the dead enemy's speed.
                        if (enemy.isNewEnemy && recoveries.size < 3) {
                            val recoveryImage = Recuperacion(
                                enemy.x,
                                enemy.y,
                                GameBalance.pickupSize(scaleFactor),
                                GameBalance.pickupSize(scaleFactor),
                                enemy.speed
                            )
                            recoveries.add(recoveryImage)
                        }
                        enemyIterator.remove()
                        createExplosion(enemy.x, enemy.y)
                        enemyDestroyedCount++
                        newEnemyCount++

                        if (enemyDestroyedCount >= 50 && mother == null) {
                            spawnMother()
                            enemies.clear()
                        }
                    } else {
                        // A hit that does not kill shows a half-size explosion at the bullet's
                        // position.
                        createExplosion(bullet.x, bullet.y, 0.5f)
                    }
                    break
                }
            }
        }

        // Colisiones balas enemigas con el jugador
        val enemyBulletIterator = enemyBullets.iterator()
        // Several enemy bullets can hit in one tick; endGame ignores every call after the first.
        while (enemyBulletIterator.hasNext()) {
            val bullet = enemyBulletIterator.next()
            val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bulletRect, playerRect)) {
                enemyBulletIterator.remove()
                // An enemy bullet costs 10 health and a boss bullet costs 20.
                player.health -= 10
                if (player.health <= 0) {
                    endGame()
                }
            }
        }

        // Colisiones balas del jugador con la nave madre
        val playerBulletIterator = bullets.iterator()
        // This second pass only sees bullets that survived the enemy pass, so one bullet never
        // damages both an enemy and the boss.
        while (playerBulletIterator.hasNext()) {
            val bullet = playerBulletIterator.next()
            mother?.let { mother ->
                val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
                val motherRect = RectF(mother.x, mother.y, mother.x + mother.width, mother.y + mother.height)
                if (RectF.intersects(bulletRect, motherRect)) {
                    playerBulletIterator.remove()
                    mother.health -= 10
                    // destroyMother sets mother to null, so the remaining bullets in this loop
                    // skip the let block.
                    if (mother.health <= 0) {
                        destroyMother()
                    }
                }
            }
        }

        // Colisiones balas de la nave madre con el jugador
        val motherBulletIterator = motherBullets.iterator()
        while (motherBulletIterator.hasNext()) {
            val bullet = motherBulletIterator.next()
            val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bulletRect, playerRect)) {
                motherBulletIterator.remove()
                player.health -= 20
                if (player.health <= 0) {
                    endGame()
                }
            }
        }

        // Colisión nave madre con el jugador
        mother?.let {
            val motherRect = RectF(it.x, it.y, it.x + it.width, it.y + it.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(motherRect, playerRect)) {
                // The cooldown limits contact damage: staying in contact for 3 s costs 60 health,
                // not 20 per 23 ms tick.
                if (currentTime - lastMotherCollisionTime >= collisionCooldown) {
                    player.health -= 20
                    createExplosion(player.x, player.y)
                    lastMotherCollisionTime = currentTime
                    if (player.health <= 0) {
                        endGame()
                    }
                }
            }
        }

        // Colisiones premios con el jugador
        val prizeIterator = prizes.iterator()
        while (prizeIterator.hasNext()) {
            val prize = prizeIterator.next()
            val prizeRect = RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            // Each prize touched triggers the super power, so two touched in the same tick trigger
            // it twice.
            if (RectF.intersects(prizeRect, playerRect)) {
                prizeIterator.remove()
                activateSuperPower()
            }
        }

        // Colisiones recuperación con el jugador
        val recoveryIterator = recoveries.iterator()
        while (recoveryIterator.hasNext()) {
            val recoveryImage = recoveryIterator.next()
            val recoveryRect = RectF(recoveryImage.x, recoveryImage.y, recoveryImage.x + recoveryImage.width, recoveryImage.y + recoveryImage.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(recoveryRect, playerRect)) {
                recoveryIterator.remove()
                // Heals 10, capped at maxHealth: at 95 of 100 health, the result is 100.
                player.health += 10
                player.health = player.health.coerceAtMost(player.maxHealth)
            }
        }
    }

    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        // Reproduce sonido de explosión final
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)

        // Use handler to play defeat sound
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000)

        invalidate()
    }

    private fun createExplosion(x: Float, y: Float, scale: Float = 1f) {
        // Adjust explosion size based on destroyed ship
        val explosionWidth = 200f * scaleFactor * scale
        val explosionHeight = 170f * scaleFactor * scale

        val explosion = Explosion(
            x,
            y,
            explosionWidth,
            explosionHeight,
            System.currentTimeMillis(),
            800L
        )
        explosions.add(explosion)
        // Reproducir sonido de explosión
        soundPool?.play(explosionSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun destroyMother() {
        mother?.let {
            // Create a bigger explosion for the boss
            createExplosion(it.x, it.y, 2f)
            // With mother null, updateMotherShip, the boss bars and the boss collision checks all
            // skip, and regular enemies may spawn again in the loop.
            mother = null
            victory = true
            // Redibujar para mostrar la pantalla de victoria
            invalidate()
        }
    }

    private fun spawnMother() {
        // The boss starts vertically centred, 40 × scaleFactor px from the right edge.
        val motherSize = GameBalance.bossSize(width, height, scaleFactor)
        mother = Mother(
            x = width - motherSize - (40f * scaleFactor),
            y = (height / 2f) - (motherSize / 2f),
            width = motherSize,
            height = motherSize,
            speed = GameBalance.BOSS_SPEED * scaleFactor
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A Continue press is checked only after the victory frame has enabled the button.
        if (victory && showContinueButton) {
            // Handle clicks on the victory screen
            if (event.action == MotionEvent.ACTION_DOWN) {
                // This rectangle must stay equal to the one drawn by drawContinueButton.
                val buttonRect = RectF(
                    (width / 2 - 150).toFloat(),
                    (height / 2 + 200).toFloat(),
                    (width / 2 + 150).toFloat(),
                    (height / 2 + 300).toFloat()
                )

                if (buttonRect.contains(event.x, event.y)) {
                    // Evita que resumeGame() reanude el juego durante la transición
                    isAdvancingLevel = true

                    // Detener todos los sonidos
                    handler.removeCallbacksAndMessages(null)
                    soundPool?.autoPause()
                    victoryMediaPlayer?.pause()

                    // Forzar la actualización de la UI antes de la transición
                    invalidate()

                    (context as MainActivity).onContinueToNextLevel()
                    return true
                }
            }
        }

        // Handle touch events for game control
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // On the game-over screen, only the two buttons act; a press anywhere else just
                // records the touch point.
                if (gameOver) {
                    // Handle retry button click
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    }

                    // Handle exit button click
                    if (exitButtonRect.contains(event.x, event.y)) {
                        victoryMediaPlayer?.stop()
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // Dragging is relative: each MOVE shifts the ship by the finger's movement since
                // the last event, not to the finger's position.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                if (!gameOver && !isPaused) {
                    val deltaX = event.x - lastTouchX
                    val deltaY = event.y - lastTouchY
                    // The clamp lets the ship hang up to 85 px past any edge. With width 1080 and
                    // a 150 px ship, x stays within [−85, 1015].
                    player.x = (player.x + deltaX).coerceIn(-85f, width - player.width + 85f)
                    player.y = (player.y + deltaY).coerceIn(-85f, height - player.height + 85f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        // Claiming every event, ACTION_DOWN included, keeps the view receiving the MOVE events of
        // the same gesture.
        return true
    }

    override fun pauseGame() {
        if (isDisposed) return

        // The timers keep running; this flag makes the loop, the auto-fire and the prize drop skip
        // their work.
        isPaused = true

        // Pause all sound effects
        soundPool?.autoPause()

        // Pause background music
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    // No se reanuda si ya se liberó o si estamos en transición a otro nivel
    override fun resumeGame() {
        // Only the flag is cleared here; the timers are not reposted, so this works only while
        // they are still queued.
        if (isDisposed || isAdvancingLevel) return

        isPaused = false

        // Reanudar efectos de sonido
        soundPool?.autoResume()

        // The song resumes only on the victory screen.
        if (victory) {
            victoryMediaPlayer?.start()
        }
    }

    override fun resetGame() {
        // Intentionally left empty for level 5
    }

    override fun dispose() {
        // Return if already disposed
        if (isDisposed) return
        // Set first so that any runnable still executing returns without reposting.
        isDisposed = true
        isPaused = true

        // Remove all callbacks from handler
        handler.removeCallbacksAndMessages(null)

        // Release resources individually with try-catch
        try {
            // The player and the pool are released in separate try blocks so that a failure in one
            // does not skip the other. The fields are nulled in finally, so later calls through ?.
            // do nothing.
            victoryMediaPlayer?.stop()
            victoryMediaPlayer?.release()
        } catch (e: Exception) {
        } finally {
            victoryMediaPlayer = null
        }

        try {
            soundPool?.release()
        } catch (e: Exception) {
        } finally {
            soundPool = null
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Leaving the window disposes the view, so a detached view neither ticks nor holds audio.
        dispose()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // System UI is hidden again whenever the window regains focus.
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }
}
