/*
 * Runs one level of a side-scrolling shooter as a custom View. Three runnables on the main looper
 * drive it: a 23 ms tick that moves every object list, resolves collisions and invalidates, a
 * timer that fires the player's shots, and a prize-drop timer. onDraw renders whatever state the
 * last tick left. The player only exists after onSizeChanged, so each loop checks it is
 * initialized first, and touch drags move it. Kills unlock special enemies with orbiting missiles
 * and, at 120 kills, a mother ship whose destruction sets victory; zero player health sets
 * gameOver. Pausing only freezes the loops, and detaching cancels them and frees the audio.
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
import com.soldelio.guanelfi.models.Mother9
import com.soldelio.guanelfi.models.Player
import com.soldelio.guanelfi.models.Prize
import com.soldelio.guanelfi.models.Recuperacion
import kotlin.math.cos
import kotlin.math.sin

/**
 * The runnables, onTouchEvent and onDraw all run on the main thread, so the object lists below are
 * read and changed without locking.
 */
class Gameview9(context: Context, attrs: AttributeSet? = null) : View(context, attrs), PauseableGameView {

    /**
     * Assigned in onSizeChanged on every size change, so each new layout replaces the ship and its
     * health. Touching it before the first layout throws, which is why the runnables test
     * isInitialized.
     */
    private lateinit var player: Player
    private var backgroundBitmap: Bitmap? = null
    private val playerShip = BitmapFactory.decodeResource(resources, R.drawable.player9)
    private val enemyShip = BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_3)
    private val newEnemyShip = BitmapFactory.decodeResource(resources, R.drawable.madre6)

    // Bitmap del enemigo especial
    private val specialEnemyShipBitmap = BitmapFactory.decodeResource(resources, R.drawable.madre7)

    private val explosionImage = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    /**
     * Counts kills from bullets and from the super power, and is shown on screen. Only the
     * bullet-kill path compares it against 120 to spawn the mother.
     */
    private var enemyDestroyedCount = 0
    /**
     * Counts special enemies spawned so far. Reaching 2 sets specialEnemySpawned, which stops
     * further specials.
     */
    private var especial = 0
    // Variables para la madre
    private val motherShip = BitmapFactory.decodeResource(resources, R.drawable.madre9)
    private var mother: Mother9? = null
    /**
     * Counts player bullet hits on the mother. 90 hits destroy her even if health remains.
     */
    private var motherShotCount = 0
    private var victory = false
    private val prizeImage = BitmapFactory.decodeResource(resources, R.drawable.prize)
    private val recoveryImage = BitmapFactory.decodeResource(resources, R.drawable.vida)
    private val balaGrandeImage = BitmapFactory.decodeResource(resources, R.drawable.misil_9)
    private val bulletDiagonalImage = BitmapFactory.decodeResource(resources, R.drawable.mother_bullet)
    private val rotatingMissileImage = BitmapFactory.decodeResource(resources, R.drawable.mother_bullet)
    // Variable para la bala grande
    private var isUsingMissile = false

    // Música de victoria
    private var victoryMediaPlayer: MediaPlayer? = null

    // Listas y variables de juego
    private val bullets = mutableListOf<Bullet7>()
    private val enemyBullets = mutableListOf<Bullet7>()
    private val motherBullets = mutableListOf<BulletMother7>()
    private val enemies = mutableListOf<Enemy9>()
    private val explosions = mutableListOf<Explosion>()
    private val prizes = mutableListOf<Prize>()
    private val recoveries = mutableListOf<Recuperacion>()
    private val balas = mutableListOf<BalaGrande>()

    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var gameOver = false
    /**
     * Starting at 0 makes the first tick's elapsed time far exceed enemySpawnInterval, so the
     * first enemy appears at once.
     */
    private var lastEnemySpawnTime = 0L
    private var lastMotherCollisionTime = 0L
    /**
     * Minimum milliseconds between two body-contact hits from the mother. Without it, contact
     * would cost 20 health on every 23 ms tick.
     */
    private val collisionCooldown = 1000L

    /**
     * Becomes densityDpi / 270 in onSizeChanged. For example, 540 dpi gives 2 and 270 dpi gives 1.
     * Sizes, speeds and radii are multiplied by it.
     */
    private var scaleFactor = 1f // Esto permitirá ajustarse a diferentes resoluciones

    // Intervalos de juego en milisegundos
    private val enemySpawnInterval = 1650L
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS
    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    private val motherFireInterval = 1400L
    private val prizeDropInterval = 25000L
    private val bulletSpeed = 15f // Velocidad de las balas

    /**
     * Caps the whole enemies list, special enemies included.
     */
    private val maxEnemiesOnScreen = 10

    // Lista para los misiles orbitantes
    private val motherRotatingMissiles = mutableListOf<RotatingMissile>()
    private val enemyRotatingMissiles = mutableListOf<RotatingMissile>()

    // Variable para el tiempo global, necesaria para la animación
    private var globalTime = 0f

    // Variable para el spawn del enemigo especial
    private var specialEnemySpawned = false
    /**
     * Once this reaches 5, spawn slots become special enemies until especial reaches 2.
     */
    private var newEnemiesDestroyed = 0 // Contador de nuevos enemigos destruidos

    // Variables para el mensaje de victoria
    private var showContinueButton = false

    // Áreas de los botones de fin de partida
    private val retryButtonRect = RectF()
    private val exitButtonRect = RectF()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 23 ms, about 43 ticks a second, even while paused, so resuming needs no
     * restart. Movement runs before checkCollisions so that hits are tested on this tick's
     * positions. invalidate comes last so the frame shows the resolved state.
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
                updateRotatingMissiles()
                checkCollisions()
                invalidate()
            }
            // The delay is counted from the end of the work, so the real period is 23 ms plus the
            // time the updates take.
            handler.postDelayed(this, 23)
        }
    }

    /**
     * Auto-fire: the player never taps to shoot. One shot leaves every bulletFireInterval while
     * play is live.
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
     * Only isPaused is checked, so prizes keep dropping after gameOver or victory. The first run
     * is posted from init, before the view has necessarily been laid out.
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

    private var isPaused = false
    /**
     * Set only in onDetachedFromWindow. Each runnable checks it first, so a run that was already
     * queued exits without reposting.
     */
    private var isDisposed = false

    private var soundPool: SoundPool? = null
    private var playerShootSoundId = 0
    private var motherShootSoundId = 0
    private var explosionSoundId = 0
    private var explosionFinalSoundId = 0
    private var defeatSoundId = 0

    /**
     * SoundPool loads each sound asynchronously, so a play call with an id that is still loading
     * produces no sound. The ?: 0 fallback applies only if soundPool were null.
     */
    init {
        soundPool = SoundPool.Builder()
            .setMaxStreams(5)
            .build()

        // Cargar sonidos usando soundPool?.load()
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0

        // Cargar el MediaPlayer para la música de victoria, con reproducción en bucle
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(1f, 1f)
            // Looping keeps the victory music going until pauseGame, the exit button or detaching
            // stops it.
            isLooping = true
        }

        // Inicia los bucles del juego
        handler.post(gameLoopRunnable)
        // All three loops start from construction. Each one reposts itself until isDisposed is
        // set.
        handler.post(shootingRunnable)
        handler.post(prizeRunnable)
    }

    override fun dispose() {
        // super<PauseableGameView> picks the interface's own implementation, since View declares
        // no dispose.
        super<PauseableGameView>.dispose()
    }

    /**
     * Rebuilds the background and the player for the new size and clears the end-of-game flags.
     * The enemy, bullet and pickup lists, the kill counters and isUsingMissile keep their values.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        backgroundBitmap = BitmapFactory.decodeResource(resources, R.drawable.mundo9)
        // Scaling the bitmap to exactly w by h lets onDraw paint it over the full view without
        // resampling each frame.
        backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap!!, w, h, true)

        // Factor de escala según la densidad de pantalla
        scaleFactor = resources.displayMetrics.densityDpi / 270f // Esto ajusta a diferentes densidades

        // Dimensiones del jugador escaladas
        val scaledPlayerWidth = GameBalance.advancedPlayerWidth(scaleFactor)
        // Player sizes come from GameBalance using the scaleFactor just computed. For example, at
        // 540 dpi the 15-unit x offset and speed become 30.
        val scaledPlayerHeight = GameBalance.advancedPlayerHeight(scaleFactor)
        // The ship starts near the left edge, centred vertically. If h were 1080 and the scaled
        // height 200, y would be 540 - 100 = 440.
        player = Player(
            x = 15f * scaleFactor,
            y = (h / 2f) - (scaledPlayerHeight / 2f),
            width = scaledPlayerWidth,
            height = scaledPlayerHeight,
            speed = 15f * scaleFactor
        )

        // These resets let a new layout resume play after a game over or a victory.
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    // Crea los misiles que orbitan la madre
    private fun initializeMotherRotatingMissiles() {
        // Places 8 missiles 2π/8 (45°) apart on a circle of radius 170 * scaleFactor around the
        // mother's centre. Each one starts at the centre; the next updateRotatingMissiles tick
        // moves it onto the circle. clear() keeps a second spawn from stacking two rings.
        mother?.let {
            motherRotatingMissiles.clear()
            val numMissiles = 8
            val radius = 170f * scaleFactor

            val centerX = it.x + it.width / 2
            val centerY = it.y + it.height / 2

            for (i in 0 until numMissiles) {
                val angle = (i * 2 * Math.PI / numMissiles)
                val orbitMissileSize = GameBalance.orbitMissileSize(scaleFactor)
                motherRotatingMissiles.add(
                    RotatingMissile(
                        x = centerX,
                        y = centerY,
                        width = orbitMissileSize,
                        height = orbitMissileSize,
                        angle = angle.toFloat(),
                        radius = radius
                    )
                )
            }
        }
    }

    // Crea los misiles que orbitan un enemigo especial
    private fun initializeEnemyRotatingMissiles(enemy: Enemy9) {
        // Four missiles are placed 90° apart, at a radius equal to the ship's width. The list is
        // appended to, not cleared, because several special enemies can be circled at once;
        // parentEnemy lets each missile follow its own ship and be removed with it.
        val numMissiles = 4 // Cuatro misiles por nave
        val radius = enemy.width
        val centerX = enemy.x + enemy.width / 2
        val centerY = enemy.y + enemy.height / 2

        for (i in 0 until numMissiles) {
            val angle = (i * 2 * Math.PI / numMissiles)
            val scaledOrbitMissileSize = GameBalance.orbitMissileSize(scaleFactor)

            // Cada misil guarda la referencia a su enemigo padre
            enemyRotatingMissiles.add(RotatingMissile(
                x = centerX,
                y = centerY,
                width = scaledOrbitMissileSize,
                height = scaledOrbitMissileSize,
                angle = angle.toFloat(),
                radius = radius,
                parentEnemy = enemy // Asignamos la referencia
            ))
        }
    }

    /**
     * Draw order sets layering, so later calls paint on top: the counter and the orbiting missiles
     * end up above the ships. The player health bar is drawn before the player, so the ship can
     * cover it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDisposed) return
        backgroundBitmap?.let { canvas.drawBitmap(it, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null) }

        if (!gameOver && !victory) {
            drawPlayerHealthBar(canvas)
            drawMotherHealthBar(canvas) // Dibuja la barra de vida de la madre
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
            drawRotatingMissiles(canvas)
            drawEnemyDestroyedCounter(canvas)
        } else if (gameOver) {
            drawGameOverText(canvas)
        }

        // This check is separate from the branch above. showVictoryMessage sets showContinueButton
        // before the next line reads it, so the button appears in the same frame as the message.
        if (victory) {
            showVictoryMessage(canvas)
            if (showContinueButton) {
                drawContinueButton(canvas)
            }
        }
    }

    // Dibuja los misiles orbitantes
    private fun drawRotatingMissiles(canvas: Canvas) {
        // Dibuja los misiles de la madre
        for (missile in motherRotatingMissiles) {
            // A new RectF is built for each missile on every frame to give drawBitmap its
            // destination rectangle.
            canvas.drawBitmap(rotatingMissileImage, null, RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height), null)
        }
        // Dibuja los misiles de las naves especiales
        for (missile in enemyRotatingMissiles) {
            canvas.drawBitmap(rotatingMissileImage, null, RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height), null)
        }
    }

    // Mueve los misiles orbitantes alrededor de su dueño
    private fun updateRotatingMissiles() {
        // Mueve los misiles de la madre
        mother?.let {
            val centerX = it.x + it.width / 2
            val centerY = it.y + it.height / 2
            for (missile in motherRotatingMissiles) {
                missile.angle += 0.05f
                missile.x = centerX + missile.radius * cos(missile.angle) - missile.width / 2
                missile.y = centerY + missile.radius * sin(missile.angle) - missile.height / 2
            }
        }

        // Mueve los misiles de las naves especiales
        // Itera sobre la lista completa, ya que cada misil tiene su propio padre
        for (missile in enemyRotatingMissiles) {
            missile.angle += 0.05f
            // A missile with no parent still advances its angle but keeps its last position.
            missile.parentEnemy?.let { parentEnemy ->
                val centerX = parentEnemy.x + parentEnemy.width / 2
                val centerY = parentEnemy.y + parentEnemy.height / 2
                missile.x = centerX + missile.radius * cos(missile.angle) - missile.width / 2
                missile.y = centerY + missile.radius * sin(missile.angle) - missile.height / 2
            }
        }
    }

    /**
     * A tap on the continue button, during victory, is handled first. Otherwise DOWN handles the
     * game-over buttons or records a drag start, and MOVE moves the ship.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Manejar los clics en el botón "Continuar" en caso de victoria
        if (victory && showContinueButton && event.action == MotionEvent.ACTION_DOWN) {
            // This rect repeats drawContinueButton's geometry, including the Int division of width
            // / 2, so the tap area matches the drawn button exactly. Changing one without the
            // other moves the hit area away from the picture.
            val continueButton = RectF(width / 2 - 150f, height / 2 + 200f, width / 2 + 150f, height / 2 + 300f)
            if (continueButton.contains(event.x, event.y)) {
                (context as MainActivity).onContinueToNextLevel()
                return true
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // A game-over tap outside both buttons falls through and only records the touch
                // position.
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    } else if (exitButtonRect.contains(event.x, event.y)) {
                        victoryMediaPlayer?.stop()
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // Recording the touch on DOWN gives the first MOVE of a gesture its baseline.
                // Without it, the ship would jump by the distance from where the last gesture
                // ended.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Dragging is relative, so the finger need not be on the ship. victory is not
                // checked here.
                if (!gameOver && !isPaused) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    // The ship may hang up to 85 px past any edge. With width 1920 and ship width
                    // 200, x stays within -85..1805.
                    player.x = (player.x + dx).coerceIn(-85f, width - player.width + 85f)
                    player.y = (player.y + dy).coerceIn(-85f, height - player.height + 85f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        // Returning true for every event, DOWN included, keeps the MOVE events of the gesture
        // coming to this view.
        return true
    }

    // Dispara una bala del jugador, o un misil si se recogió la bala grande.
    private fun fireBullet() {
        // Se usan los valores escalados de GameBalance.
        val currentWidth = if (isUsingMissile) GameBalance.missileWidth(scaleFactor) else GameBalance.playerBulletWidth(scaleFactor)
        val currentHeight = if (isUsingMissile) GameBalance.missileHeight(scaleFactor) else GameBalance.playerBulletHeight(scaleFactor)
        val bulletX = player.x + player.width
        val bulletY = player.y + player.height / 2 - currentHeight / 2
        bullets.add(Bullet7(bulletX, bulletY, currentWidth, currentHeight, bulletSpeed, hasImage = isUsingMissile))
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * x is random in [0, width - prizeSize), so the prize starts fully on screen at the top. It
     * falls at 3 * scaleFactor per tick.
     */
    private fun dropPrize() {
        val prizeSize = GameBalance.pickupSize(scaleFactor)
        val prizeX = (Math.random() * (width - prizeSize)).toFloat()
        val prizeY = 0f
        val prizeSpeed = 3f * scaleFactor
        prizes.add(Prize(prizeX, prizeY, prizeSize, prizeSize, prizeSpeed))
    }

    /**
     * Each shot moves speed * 2 per tick, which is 30 px with the unscaled bulletSpeed of 15. It
     * is dropped once its left edge passes the right edge of the view.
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
     * Each bullet moves along its own dx and dy multiplied by its speed. It is removed once fully
     * past the left or top edge, or as soon as its corner passes the right or bottom edge.
     */
    private fun updateEnemyBullets() {
        val iterator = enemyBullets.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x += bullet.dx * bullet.speed
            bullet.y += bullet.dy * bullet.speed
            if (bullet.x < -bullet.width || bullet.y < -bullet.height || bullet.x > width || bullet.y > height) {
                iterator.remove()
            }
        }
    }

    /**
     * Unlike enemy bullets, these are removed as soon as their corner leaves 0..width or
     * 0..height, with no margin for the bullet's size.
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
     * Prizes fall straight down and are removed once their top edge passes the bottom of the view.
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
     * A dropped pickup drifts left at the speed of the enemy that died, and is removed once fully
     * off the left edge.
     */
    private fun updateRecoverImages() {
        val iterator = recoveries.iterator()
        while (iterator.hasNext()) {
            val recuperacion = iterator.next()
            recuperacion.x -= recuperacion.speed
            if (recuperacion.x + recuperacion.width < 0) iterator.remove()
        }
    }

    /**
     * Moves and removes BalaGrande pickups exactly as updateRecoverImages moves Recuperacion ones.
     */
    private fun updateBalasImages() {
        val iterator = balas.iterator()
        while (iterator.hasNext()) {
            val bala = iterator.next()
            bala.x -= bala.speed
            if (bala.x + bala.width < 0) iterator.remove()
        }
    }

    // Método para actualizar los enemigos y sus balas
    private fun updateEnemies() {
        val currentTime = System.currentTimeMillis()

        // Lógica de aparición de enemigos y del enemigo especial
        val shouldSpawnEnemy = enemies.size < maxEnemiesOnScreen && mother == null && currentTime - lastEnemySpawnTime > enemySpawnInterval
        if (shouldSpawnEnemy) {
            // While at least 5 NEW_ENEMY9 kills are counted and fewer than 2 specials have
            // spawned, every spawn slot yields a special. The next two slots after the fifth kill
            // are therefore both specials.
            if (!specialEnemySpawned && newEnemiesDestroyed >= 5) {
                val specialEnemySize = GameBalance.specialEnemySize(scaleFactor)
                val specialEnemy = Enemy9(
                    x = width.toFloat(),
                    y = (Math.random() * (height - specialEnemySize)).toFloat(),
                    width = specialEnemySize,
                    height = specialEnemySize,
                    speed = GameBalance.NORMAL_ENEMY_SPEED * scaleFactor,
                    lastFireTime = currentTime,
                    type = EnemyType9.SPECIAL_ENEMY9
                )
                enemies.add(specialEnemy)
                initializeEnemyRotatingMissiles(specialEnemy)
                especial++
                if (especial == 2) {
                    specialEnemySpawned = true
                }
            } else {
                // Otherwise an enemy is NEW_ENEMY9 with probability 0.3, and NORMAL9 otherwise.
                val enemyType =
                    if (Math.random() < 0.3) EnemyType9.NEW_ENEMY9 else EnemyType9.NORMAL9
                val enemySize = GameBalance.enemySize(scaleFactor)
                enemies.add(
                    Enemy9(
                        x = width.toFloat(),
                        y = (Math.random() * (height - enemySize)).toFloat(),
                        width = enemySize,
                        height = enemySize,
                        speed = GameBalance.FAST_ENEMY_SPEED * scaleFactor,
                        lastFireTime = currentTime,
                        type = enemyType
                    )
                )
            }
            // The timer resets only when something spawns, so slots skipped while the screen is
            // full or the mother lives do not pile up.
            lastEnemySpawnTime = currentTime
        }

        globalTime += 0.05f

        val iterator = enemies.iterator()
        while (iterator.hasNext()) {
            val enemy = iterator.next()

            // Lógica de movimiento según el tipo de enemigo
            when(enemy.type) {
                EnemyType9.NORMAL9 -> {
                    enemy.x -= enemy.speed
                    enemy.y = enemy.initialY + enemy.amplitude * kotlin.math.sin(enemy.x * enemy.frequency)
                }
                EnemyType9.NEW_ENEMY9 -> {
                    enemy.x -= enemy.speed
                    enemy.y = enemy.initialY + enemy.amplitude * kotlin.math.sin((enemy.x + globalTime) * enemy.frequency)
                }
                EnemyType9.SPECIAL_ENEMY9 -> {
                    enemy.angle += 0.05f
                    enemy.x -= enemy.speed * 0.65f  // Más lento que los demás enemigos
                    enemy.y = enemy.initialY + enemy.amplitude * sin(enemy.angle)
                }
                else -> {
                    enemy.x -= enemy.speed
                }
            }

            // Each interval raises fireCount. When the count is a multiple of 3, only a special
            // enemy fires, sending out three bullets; other types fire nothing that time. On the
            // other counts, every type fires one bullet. So counts 1 and 2 give single shots, and
            // count 3 gives the spread or silence.
            if (currentTime - enemy.lastFireTime > enemyFireInterval) {
                enemy.fireCount++
                if (enemy.fireCount % 3 == 0) {
                    if (enemy.type == EnemyType9.SPECIAL_ENEMY9) {
                        // Cada tercer disparo el enemigo especial lanza tres balas en abanico.
                        val specialBulletStartX = enemy.x
                        // The spread starts at half the ship's height, while single shots start at
                        // one third of it.
                        val specialBulletStartY = enemy.y + enemy.height / 2 - GameBalance.enemyBulletHeight(scaleFactor) / 2
                        val specialBulletSpeed = 18f * scaleFactor
                        listOf(-0.5f, 0.0f, 0.5f).forEach { dx ->
                            val bulletWidth = GameBalance.enemyBulletWidth(scaleFactor)
                            val bulletHeight = GameBalance.enemyBulletHeight(scaleFactor)
                            enemyBullets.add(Bullet7(specialBulletStartX, specialBulletStartY, bulletWidth, bulletHeight, specialBulletSpeed, dx, -1f))
                        }
                    }
                } else {
                    // Todos los enemigos disparan una bala simple.
                    val bulletStartX = enemy.x
                    val bulletStartY = enemy.y + enemy.height / 3 - GameBalance.enemyBulletHeight(scaleFactor) / 2
                    val bulletWidth = GameBalance.enemyBulletWidth(scaleFactor)
                    val bulletHeight = GameBalance.enemyBulletHeight(scaleFactor)
                    val bulletSpeed = 18f * scaleFactor
                    enemyBullets.add(Bullet7(bulletStartX, bulletStartY, bulletWidth, bulletHeight, bulletSpeed, 0f, -1f))
                }
                // Enemies are created with lastFireTime set to the spawn time, so each one's first
                // shot comes one interval after it appears.
                enemy.lastFireTime = currentTime
            }
            // Enemies are removed only once they are fully past the left edge, and their orbiting
            // missiles go with them.
            if (enemy.x + enemy.width < 0) {
                iterator.remove()
                enemyRotatingMissiles.removeAll { it.parentEnemy == enemy }
            }
        }
    }

    /**
     * The mother drifts left at BOSS_SPEED * scaleFactor. Her y follows height / 3 +
     * 0.22·height·sin(0.02·x); with height 1080 her top edge swings between about 122 and 598,
     * repeating every 2π / 0.02 ≈ 314 px of x. Once fully off the left edge, she wraps to x =
     * width.
     */
    private fun updateMotherShip() {
        mother?.let {
            val amplitude = height * 0.22f
            val frequency = 0.02f
            it.x -= GameBalance.BOSS_SPEED * scaleFactor
            it.y = (height / 3f) + amplitude * sin(it.x * frequency)
            if (it.x + it.width < 0) it.x = width.toFloat()
            // She fires every motherFireInterval, 1400 ms; the timestamp is taken after
            // fireMotherBullet returns.
            if (System.currentTimeMillis() - it.lastFireTime > motherFireInterval) {
                fireMotherBullet(it)
                it.lastFireTime = System.currentTimeMillis()
            }
        }
    }

    private fun fireMotherBullet(m: Mother9) {
        // Se usan los valores escalados de GameBalance.
        val currentWidth = GameBalance.missileWidth(scaleFactor)
        val currentHeight = GameBalance.missileHeight(scaleFactor)
        // The shot leaves her left edge, centred vertically, with missile size and the unscaled
        // bulletSpeed.
        motherBullets.add(BulletMother7(m.x, m.y + m.height / 2 - currentHeight / 2, currentWidth, currentHeight, bulletSpeed, -1f, 0f, true))
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * She appears 40 * scaleFactor from the right edge, centred vertically. The next
     * updateMotherShip tick replaces that y with the sine path. Her orbiting missiles are built
     * from this position.
     */
    private fun spawnMother() {
        val scaledMotherSize = GameBalance.bossSize(width, height, scaleFactor)
        val scaledMotherSpeed = GameBalance.BOSS_SPEED * scaleFactor
        mother = Mother9(
            x = width - scaledMotherSize - 40f * scaleFactor,
            y = height / 2f - scaledMotherSize / 2f,
            width = scaledMotherSize,
            height = scaledMotherSize,
            speed = scaledMotherSpeed
        )
        initializeMotherRotatingMissiles()
    }

    /**
     * Clears the screen. A copy of enemies is taken and the list cleared before the loop. Each
     * enemy explodes, counts as a kill and drops the same pickups as a bullet kill, but BalaGrande
     * drops have no cap here. The 120-kill check is not made here, so the mother waits for the
     * next bullet kill past it.
     */
    private fun activateSuperPower() {
        val enemiesToDestroy = enemies.toList()
        enemies.clear()

        // Limpiar y destruir balas de enemigos orbitantes
        for (missile in enemyRotatingMissiles) {
            createExplosion(missile.x, missile.y)
        }
        enemyRotatingMissiles.clear()

        // Limpiar y destruir balas de madre orbitantes
        for (missile in motherRotatingMissiles) {
            createExplosion(missile.x, missile.y)
        }
        motherRotatingMissiles.clear()

        // Destruir enemigos existentes
        for (enemy in enemiesToDestroy) {
            createExplosion(enemy.x, enemy.y)
            enemyDestroyedCount++
            if (enemy.type == EnemyType9.NEW_ENEMY9) {
                // Contar nuevos enemigos destruidos
                newEnemiesDestroyed++

                if (recoveries.size < 3) {
                    // El objeto aparece en la posición actual del enemigo y se mueve a su velocidad
                    recoveries.add(Recuperacion(
                        x = enemy.x,
                        y = enemy.y,
                        width = GameBalance.pickupSize(scaleFactor),
                        height = GameBalance.pickupSize(scaleFactor),
                        speed = enemy.speed
                    ))
                }
            } else if (enemy.type == EnemyType9.SPECIAL_ENEMY9) {
                // El objeto aparece en la posición actual del enemigo y se mueve a su velocidad
                balas.add(BalaGrande(
                    x = enemy.x,
                    y = enemy.y,
                    width = GameBalance.pickupSize(scaleFactor),
                    height = GameBalance.pickupSize(scaleFactor),
                    speed = enemy.speed // Ya scaleado
                ))
            }
        }

        // Limpiar y destruir todas las balas en pantalla
        for (bullet in enemyBullets) {
            createExplosion(bullet.x, bullet.y)
        }
        enemyBullets.clear()

        for (bullet in motherBullets) {
            createExplosion(bullet.x, bullet.y)
        }
        motherBullets.clear()

        // Reducir la vida de la madre si existe
        mother?.let { m ->
            m.health -= (m.maxHealth * 0.2f).toInt()
            if (m.health <= 0) {
                destroyMother()
            }
        }

        // Sonido de la ultimate
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Explosions are timed by wall clock, not by ticks. One older than 800 ms is removed on the
     * first tick after resuming, however long the pause lasted.
     */
    private fun updateExplosions() {
        val currentTime = System.currentTimeMillis()
        val iterator = explosions.iterator()
        while (iterator.hasNext()) {
            if (currentTime - iterator.next().startTime > 800L) iterator.remove()
        }
    }

    /**
     * Each player bullet is tested in turn against the mother's orbiting missiles, then enemies,
     * then the mother, and causes at most one hit. After that, hostile bullets, body contact with
     * the mother and pickups are tested against the player. Enemy orbiting missiles are not tested
     * here; they leave with their parent or through the super power.
     */
    private fun checkCollisions() {
        if (victory || gameOver) return

        val bulletIterator = bullets.iterator()
        while (bulletIterator.hasNext()) {
            val bullet = bulletIterator.next()
            var collisionHandled = false

            // Chequear colisión con misiles orbitantes primero
            val missileIterator = motherRotatingMissiles.iterator()
            while (missileIterator.hasNext()) {
                val missile = missileIterator.next()
                val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
                val missileRect = RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height)

                if (RectF.intersects(bulletRect, missileRect)) {
                    // The bullet is removed once, and collisionHandled with break keeps the enemy
                    // and mother checks from removing it again.
                    bulletIterator.remove() // Elimina la bala
                    missile.hitCount++ // Incrementa el contador de impactos
                    if (missile.hitCount >= 2) { // Si recibe 2 impactos, explota y se destruye
                        createExplosion(missile.x, missile.y)
                        missileIterator.remove()
                    }
                    collisionHandled = true
                    break // Sale del bucle de misiles
                }
            }

            // Si ya se manejó una colisión con un misil, pasa a la siguiente bala
            if (collisionHandled) {
                continue
            }

            // Chequear colisión con enemigos
            val enemyIterator = enemies.iterator()
            while (enemyIterator.hasNext()) {
                val enemy = enemyIterator.next()
                val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
                val enemyRect = RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height)

                if (RectF.intersects(bulletRect, enemyRect)) {
                    bulletIterator.remove()
                    // An enemy with 90 health, for example, needs three normal hits or two missile
                    // hits.
                    val damage = if (isUsingMissile) 60 else 30
                    enemy.health -= damage

                    if (enemy.health <= 0) {
                        if (enemy.type == EnemyType9.NEW_ENEMY9) {
                            // Contar nuevos enemigos destruidos
                            newEnemiesDestroyed++

                            if (recoveries.size < 3) {
                                // El objeto aparece en la posición actual del enemigo y se mueve a su velocidad
                                recoveries.add(Recuperacion(
                                    x = enemy.x,
                                    y = enemy.y,
                                    width = GameBalance.pickupSize(scaleFactor),
                                    height = GameBalance.pickupSize(scaleFactor),
                                    speed = enemy.speed
                                ))
                            }
                        }
                        if (enemy.type == EnemyType9.SPECIAL_ENEMY9) {
                            balas.add(BalaGrande(
                                x = enemy.x,
                                y = enemy.y,
                                width = GameBalance.pickupSize(scaleFactor),
                                height = GameBalance.pickupSize(scaleFactor),
                                speed = enemy.speed // Ya scaleado
                            ))
                        }
                        enemyIterator.remove()
                        // Eliminar misiles orbitantes del enemigo destruido
                        enemyRotatingMissiles.removeAll { it.parentEnemy == enemy }
                        createExplosion(enemy.x, enemy.y)

                        enemyDestroyedCount++

                        if (enemyDestroyedCount >= 120 && mother == null) {
                            spawnMother()
                        }
                    } else {
                        // A hit that does not kill makes a half-size explosion at the bullet,
                        // played at volume 0.75.
                        createExplosion(bullet.x, bullet.y, 0.5f)
                    }
                    collisionHandled = true
                    break
                }
            }

            // Chequear colisión con la madre
            mother?.let { m ->
                if (!collisionHandled) {
                    val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
                    val motherRect = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
                    if (RectF.intersects(bulletRect, motherRect)) {
                        bulletIterator.remove()
                        createExplosion(m.x, m.y)

                        motherShotCount++

                        val damage = if (isUsingMissile) 40 else 20
                        m.health -= damage

                        // She dies at 90 hits or at zero health, whichever comes first.
                        if (motherShotCount >= 90 || m.health <= 0) {
                            destroyMother()
                        }
                    }
                }
            }
        }

        val enemyBulletIterator = enemyBullets.iterator()
        while (enemyBulletIterator.hasNext()) {
            val bullet = enemyBulletIterator.next()
            val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bulletRect, playerRect)) {
                enemyBulletIterator.remove()
                // Enemy bullets do 15 damage with hasImage set and 10 without.
                val damage = if (bullet.hasImage) 15 else 10 // Las balas con imagen hacen más daño
                player.health -= damage
                // Several hits in one tick may each reach this point; endGame ignores every call
                // after the first.
                if (player.health <= 0) {
                    endGame()
                }
            }
        }

        val motherBulletIterator = motherBullets.iterator()
        while (motherBulletIterator.hasNext()) {
            val bullet = motherBulletIterator.next()
            val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(bulletRect, playerRect)) {
                motherBulletIterator.remove()
                player.health -= 25
                if (player.health <= 0) {
                    endGame()
                }
            }
        }

        val currentTime = System.currentTimeMillis()
        mother?.let { m ->
            val motherRect = RectF(m.x, m.y, m.x + m.width, m.y + m.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            // Contact costs 20 health at most once per second. lastMotherCollisionTime starts at
            // 0, so the first contact hits at once. About 2.5 s of steady contact costs 60.
            if (RectF.intersects(motherRect, playerRect) && currentTime - lastMotherCollisionTime >= collisionCooldown) {
                player.health -= 20
                createExplosion(player.x, player.y)
                lastMotherCollisionTime = currentTime
                if (player.health <= 0) {
                    endGame()
                }
            }
        }

        val prizeIterator = prizes.iterator()
        while (prizeIterator.hasNext()) {
            val prize = prizeIterator.next()
            val prizeRect = RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(prizeRect, playerRect)) {
                prizeIterator.remove()
                // activateSuperPower never touches prizes, so this iterator stays valid during the
                // call.
                activateSuperPower()
            }
        }

        val recuperacionIterator = recoveries.iterator()
        while (recuperacionIterator.hasNext()) {
            val recuperacion = recuperacionIterator.next()
            val recuperacionRect = RectF(recuperacion.x, recuperacion.y, recuperacion.x + recuperacion.width, recuperacion.y + recuperacion.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(recuperacionRect, playerRect)) {
                recuperacionIterator.remove()
                // Heals 10 up to maxHealth; for example, 95 of 100 becomes 100.
                player.health = (player.health + 10).coerceAtMost(player.maxHealth)
            }
        }

        val balaIterator = balas.iterator()
        while (balaIterator.hasNext()) {
            val bala = balaIterator.next()
            val balaRect = RectF(bala.x, bala.y, bala.x + bala.width, bala.y + bala.height)
            val playerRect = RectF(player.x, player.y, player.x + player.width, player.y + player.height)
            if (RectF.intersects(balaRect, playerRect)) {
                balaIterator.remove()
                // Only shots fired after this pickup carry hasImage and missile size; shots
                // already in flight keep their old look and size.
                isUsingMissile = true
            }
        }
    }

    /**
     * The final explosion plays at once and the defeat sound 1 s later. If the view is detached
     * within that second, removeCallbacksAndMessages drops the delayed sound.
     */
    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000L)
        invalidate()
    }

    /**
     * The size is 200 by 170 times sz, not times scaleFactor. Volume is 0.5 + sz/2: sz 0.5 gives
     * 0.75, 1 gives 1.0, and 2 gives 1.5. The 800 passed here matches the lifetime
     * updateExplosions applies on its own.
     */
    private fun createExplosion(x: Float, y: Float, sz: Float = 1f) {
        explosions.add(Explosion(x, y, 200f * sz, 170f * sz, System.currentTimeMillis(), 800))
        soundPool?.play(explosionSoundId, 0.5f + sz/2, 0.5f + sz/2, 1, 0, 1f)
    }

    /**
     * Does nothing once mother is null, so repeated calls are harmless. motherRotatingMissiles is
     * left as it is, and setting victory stops onDraw from drawing the play scene.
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
     * Uses fixed 300 px bars that do not scale with density. With 75 of 100 health, the green part
     * is 225 px wide over the red background.
     */
    private fun drawPlayerHealthBar(c: Canvas) {
        val paint = Paint().apply {
            style = Paint.Style.FILL
            color = Color.RED
        }
        c.drawRect(40f, 40f, 340f, 70f, paint)
        val healthWidth = (player.health.toFloat() / player.maxHealth) * 300f
        paint.color = Color.GREEN
        c.drawRect(40f, 40f, 40f + healthWidth, 70f, paint)
    }

    // Barra de vida de la madre
    private fun drawMotherHealthBar(c: Canvas) {
        // Drawn only while the mother exists, anchored 40 px from the right edge. Yellow over red
        // shows her remaining fraction of maxHealth.
        mother?.let { m ->
            val paint = Paint().apply {
                style = Paint.Style.FILL
            }
            val barWidth = 300f
            val barHeight = 30f
            val startX = width - barWidth - 40f
            val startY = 40f

            // Fondo de la barra (rojo)
            paint.color = Color.RED
            c.drawRect(startX, startY, startX + barWidth, startY + barHeight, paint)

            // Vida actual (amarillo)
            val healthPercentage = m.health.toFloat() / m.maxHealth.toFloat()
            val currentHealthWidth = barWidth * healthPercentage
            paint.color = Color.YELLOW
            c.drawRect(startX, startY, startX + currentHealthWidth, startY + barHeight, paint)
        }
    }

    private fun drawPlayer(c: Canvas) {
        c.drawBitmap(playerShip, null, RectF(player.x, player.y, player.x + player.width, player.y + player.height), null)
    }

    /**
     * The missile image is drawn only when missile mode is on and the bullet itself was fired as a
     * missile. Older shots stay white rectangles, and each one builds a new Paint on every frame.
     */
    private fun drawBullets(c: Canvas) {
        for (bullet in bullets) {
            if (isUsingMissile && bullet.hasImage) {
                c.drawBitmap(balaGrandeImage, null, RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height), null)
            } else {
                val bp = Paint().apply {
                    color = Color.WHITE
                }
                c.drawRect(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height, bp)
            }
        }
    }

    private fun drawEnemyBullets(c: Canvas) {
        for (bullet in enemyBullets) {
            if (bullet.hasImage) {
                c.drawBitmap(bulletDiagonalImage, null, RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height), null)
            } else {
                val ep = Paint().apply {
                    color = Color.RED
                }
                c.drawRect(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height, ep)
            }
        }
    }

    private fun drawMotherBullets(c: Canvas) {
        for (bullet in motherBullets) {
            if (bullet.hasImage) {
                c.drawBitmap(bulletDiagonalImage, null, RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height), null)
            } else {
                val mp = Paint().apply {
                    color = Color.YELLOW
                }
                c.drawRect(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height, mp)
            }
        }
    }

    private fun drawEnemies(c: Canvas) {
        for (enemy in enemies) {
            val bitmapToDraw = when (enemy.type) {
                EnemyType9.NEW_ENEMY9 -> newEnemyShip
                EnemyType9.SPECIAL_ENEMY9 -> specialEnemyShipBitmap // Usar la imagen del enemigo especial
                else -> enemyShip
            }
            c.drawBitmap(bitmapToDraw, null, RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height), null)

            // The bar is skipped for enemies whose maxHealth is 1 or less. It sits 5 to 10 px
            // above the ship, with green width equal to the ship's width times its health
            // fraction.
            if (enemy.maxHealth > 1) {
                // Dibuja una barra de vida minimalista
                val barPaint = Paint().apply { style = Paint.Style.FILL; }
                // Fondo de la barra de vida (rojo)
                barPaint.color = Color.RED
                c.drawRect(enemy.x, enemy.y - 10f, enemy.x + enemy.width, enemy.y - 5f, barPaint)
                // Vida actual (verde)
                val healthWidth = enemy.width * (enemy.health.toFloat() / enemy.maxHealth.toFloat())
                barPaint.color = Color.GREEN
                c.drawRect(enemy.x, enemy.y - 10f, enemy.x + healthWidth, enemy.y - 5f, barPaint)
            }
        }
    }

    private fun drawMotherShip(c: Canvas) {
        mother?.let { c.drawBitmap(motherShip, null, RectF(it.x, it.y, it.x + it.width, it.y + it.height), null) }
    }

    private fun drawPrizes(c: Canvas) {
        for (prize in prizes) {
            c.drawBitmap(prizeImage, null, RectF(prize.x, prize.y, prize.x + prize.width, prize.y + prize.height), null)
        }
    }

    private fun drawExplosions(c: Canvas) {
        for (explosion in explosions) {
            c.drawBitmap(explosionImage, null, RectF(explosion.x, explosion.y, explosion.x + explosion.width, explosion.y + explosion.height), null)
        }
    }

    private fun drawRecoverImages(c: Canvas) {
        for (recuperacion in recoveries) {
            c.drawBitmap(recoveryImage, null, RectF(recuperacion.x, recuperacion.y, recuperacion.x + recuperacion.width, recuperacion.y + recuperacion.height), null)
        }
    }

    private fun drawBalasImages(c: Canvas) {
        for (bala in balas) {
            c.drawBitmap(balaGrandeImage, null, RectF(bala.x, bala.y, bala.x + bala.width, bala.y + bala.height), null)
        }
    }

    // Contador de enemigos destruidos
    private fun drawEnemyDestroyedCounter(c: Canvas) {
        // Both lines of text are centred on the view; the label sits at y 100 and the count at y
        // 160.
        val labelPaint = Paint().apply {
            color = Color.BLUE
            textSize = 50f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        val numberPaint = Paint().apply {
            color = Color.MAGENTA
            textSize = 60f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }
        c.drawText("ENEMIGOS DESTRUIDOS:", width / 2f, 100f, labelPaint)
        c.drawText(enemyDestroyedCount.toString(), width / 2f, 160f, numberPaint)
    }

    // Texto de fin de partida y botones "Reintentar" y "Salir"
    private fun drawGameOverText(c: Canvas) {
        val p = Paint().apply {
            color = Color.RED
            textSize = 150f
            textAlign = Paint.Align.CENTER
        }
        c.drawText("PERDISTE", width / 2f, height / 2f, p)
        drawButtons(c)
    }

    /**
     * The button rects are set here, so the hit areas onTouchEvent uses always match the drawn
     * buttons. Both are 400 px wide and centred; Retry spans height/2 + 50..150 and Exit spans
     * height/2 + 200..300.
     */
    private fun drawButtons(c: Canvas) {
        val buttonPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }
        retryButtonRect.set(width / 2 - 200f, height / 2 + 50f, width / 2 + 200f, height / 2 + 150f)
        c.drawRect(retryButtonRect, buttonPaint)
        // Adding 15 to centerY moves the text baseline down so that the 50 px text looks roughly
        // centred.
        c.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15f, textPaint)
        exitButtonRect.set(width / 2 - 200f, height / 2 + 200f, width / 2 + 200f, height / 2 + 300f)
        c.drawRect(exitButtonRect, buttonPaint)
        c.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f, textPaint)
    }

    // showVictoryMessage y drawContinueButton
    private fun showVictoryMessage(c: Canvas) {
        // This draw method has side effects. It starts the victory music unless paused and sets
        // showContinueButton. Its invalidate asks for another frame, so the victory screen keeps
        // redrawing for as long as victory holds.
        val victoryPaint = Paint().apply {
            color = Color.BLUE
            textSize = 100f
            textAlign = Paint.Align.CENTER
        }
        c.drawText("\u00c2\u00a1HAS GANADO!", width / 2f, height / 2f, victoryPaint)
        victoryPaint.color = Color.GREEN
        victoryPaint.textSize = 50f
        c.drawText("PREP\u00c3\u0081RATE PARA EL SIGUIENTE NIVEL", width / 2f, height / 2f + 100f, victoryPaint)

        // Inicia el MediaPlayer para la música de victoria
        victoryMediaPlayer?.let {
            if (!isPaused && !it.isPlaying) {
                it.start()
            }
        }

        showContinueButton = true
        invalidate()
    }

    private fun drawContinueButton(c: Canvas) {
        val buttonPaint = Paint().apply {
            color = Color.GREEN
            style = Paint.Style.FILL
        }
        val textPaint = Paint().apply {
            color = Color.BLACK
            textSize = 50f
            textAlign = Paint.Align.CENTER
        }
        val button = RectF(width / 2 - 150f, height / 2 + 200f, width / 2 + 150f, height / 2 + 300f)
        c.drawRect(button, buttonPaint)
        c.drawText("Continuar", button.centerX(), button.centerY() + 15f, textPaint)
    }

    // Implementación de PauseableGameView
    override fun pauseGame() {
        isPaused = true
        // autoPause pauses every active SoundPool stream, and autoResume in resumeGame restarts
        // them.
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause() // Pausa el MediaPlayer de victoria
    }

    override fun resumeGame() {
        if (isDisposed) return

        isPaused = false
        soundPool?.autoResume()
        // Only the victory state restarts the music here. During normal play, showVictoryMessage
        // starts it again on the next frame if needed.
        if (victory) { // Reanuda la música de victoria si el juego está en estado de victoria
            victoryMediaPlayer?.start()
        }
    }

    override fun resetGame() {
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The flag is set before the callbacks are removed. A runnable that is already executing
        // sees it on its next run and does not repost.
        isDisposed = true

        // Passing null removes every pending runnable and message on this handler, including the
        // delayed defeat sound.
        handler.removeCallbacksAndMessages(null)

        // Libera el MediaPlayer de victoria.
        victoryMediaPlayer?.stop()
        victoryMediaPlayer?.release()
        victoryMediaPlayer = null

        // After release, soundPool is set to null, so later ?.play calls do nothing.
        soundPool?.release()
        soundPool = null

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) (context as MainActivity).hideSystemUI()
    }

    /**
     * x and y are the missile's top-left corner and are recomputed each tick from angle (in
     * radians), radius and the owner's centre. parentEnemy is null for the mother's missiles.
     * hitCount is only raised by player bullets hitting the mother's missiles.
     */
    data class RotatingMissile(
        var x: Float,
        var y: Float,
        var width: Float,
        var height: Float,
        var angle: Float,
        val radius: Float,
        // Referencia al enemigo padre para que los misiles de las naves especiales puedan seguir a su dueño.
        val parentEnemy: Enemy9? = null,
        var hitCount: Int = 0 // Contador de impactos para destruir los misiles de la madre
    )
}
