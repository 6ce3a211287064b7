package com.soldelio.guanelfi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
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
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class Gameview8(context: Context, attrs: AttributeSet? = null) : View(context, attrs), PauseableGameView {

    //SONIDOS
    private val imagenJugador: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.player7)
    private var soundPool: SoundPool? = null
    private var playerShootSoundId: Int = 0
    private var motherShootSoundId: Int = 0
    private var explosionSoundId: Int = 0
    private var explosionFinalSoundId: Int = 0
    private var defeatSoundId: Int = 0
    private var victoryMediaPlayer: MediaPlayer? = null

    private var enemyShootSoundId: Int = 0

    //CONTADOR PARA INCREMENTAR LA DIFICULTAD
    private var enemyDestroyedCount = 0

    //IMAGENES DE LA NAVE ENEMIGA
    private val imagenEnemigo: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.mothership)
    private val imagenNuevoEnemigo: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_3)
    private val imagenExplosion: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.explosion)
    private val imagenMadre: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.madre8)
    private val imagenPremio: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.prize)
    private val imagenRecuperacion: Bitmap = BitmapFactory.decodeResource(resources,R.drawable.vida)
    private val imagenBalaGrande: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.misil_6)
    private val imagenBalasEnemy: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.mother_bullet)
    private val imagenBalaEnemigoEspecial: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.flipped_futuristic_spaceship_8)
    private val imagenMisilGiratorio: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.misil_6_madre)

    // Imagen para la recompensa de subir de nivel
    private val imagenNavePremio: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.player9)

    //ESCALA TELEFONO
    private var baseDpi = 270f
    private var scaleFactor = 1.0f

    private lateinit var jugador: Player
    private lateinit var fondo: Bitmap

    // Listas de objetos del juego
    private val balas = mutableListOf<Bullet7>()
    private val balasEnemigas = mutableListOf<Bullet7>()
    private val balasMadre = mutableListOf<BulletMother7>()
    private val enemigos = mutableListOf<Enemy7>()
    private val explosiones = mutableListOf<Explosion>()
    private val premios = mutableListOf<Prize>()
    private val recoveryImages = mutableListOf<Recuperacion>()
    private val balaGrandeImages = mutableListOf<BalaGrande>()
    private val motherRotatingMissiles = mutableListOf<RotatingMissile>()
    private val enemyRotatingMissiles = mutableListOf<RotatingMissile>()

    private var mother: Mother7? = null
    private var gameOver = false
    private var victory = false
    private var isPaused = false
    private var showContinueButton = false

    private var waveTime = 0f
    private var waveTimeNewEnemy = 0f
    private var newEnemiesDestroyed = 0 // Cuantos NEW_ENEMY7 se han destruido

    // Posiciones del movimiento de la madre
    private var motherPathPoints: List<PointF> = emptyList()
    private var motherCurrentTargetIndex = 0
    private var motherSpeed = 5f
    private var motherShotCount = 0

    private val minimumHorizontalSpacing = 200f

    // Control de disparos y colisiones
    private var lastEnemySpawnTime = 0L
    private val collisionCooldown = 1000L
    private var lastMotherCollisionTime = 0L

    // Posición del último toque
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    // Control de disparos y apariciones
    private val enemySpawnInterval = 1650L // 1.65 segundos
    private val bulletFireInterval = GameBalance.PLAYER_FIRE_INTERVAL_MS

    private val enemyFireInterval = GameBalance.ENEMY_FIRE_INTERVAL_MS
    private val motherFireInterval = 1400L
    private val prizeDropInterval = 25000L
    private val bulletSpeed = 15.0f

    // Definir la clase RotatingMissile
    data class RotatingMissile(
        var x: Float,
        var y: Float,
        var width: Float,
        var height: Float,
        var angle: Float,
        val radius: Float,
        val parentEnemy: Enemy7? = null,
        var hitCount: Int = 0 // Contador de impactos
    )

    // Control de enemigos especiales
    private var specialEnemySpawned = false
    private var especial = 0 // Contador de enemigos especiales spawneados

    // Animaciones suaves (caché de seno/coseno)
    private var cachedSineValue = 0f
    private var sineCounter = 0
    private val sineUpdateInterval = 5 // Actualizar seno cada N frames

    // Configuración de juego
    private val maxEnemiesOnScreen = 10
    private var isUsingMissile = false // Controla si el jugador usa misil o bala

    // Botones
    private val retryButtonRect = RectF()
    private val exitButtonRect = RectF()

    // Handler para el bucle del juego
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One game tick every 23 ms, about 43 per second. Positions update before collisions, so hits
     * are tested on this tick's positions. The loop keeps posting while paused and only skips the
     * work.
     */
    private val gameLoopRunnable = object : Runnable {
        override fun run() {
            // After the view is detached, the runnable stops rescheduling itself, ending the loop
            // even if a post was already queued.
            if (isDisposed) return
            // Nothing moves until layout has made jugador.
            if (!isPaused && ::jugador.isInitialized) {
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
            // Speeds are in pixels per tick, not per second, so the game runs slower if ticks are
            // delayed.
            handler.postDelayed(this, 23)
        }
    }

    private var isDisposed = false

    // Runnables para tareas periódicas
    private val shootingRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            // The ship fires only during play, once layout has made it.
            if (!isPaused && !gameOver && !victory && ::jugador.isInitialized) {
                fireBullet()
            }
            // The player fires every 500 ms with no input; pausing only skips the shot and keeps
            // the timer going.
            handler.postDelayed(this, bulletFireInterval)
        }
    }

    private val prizeRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            if (!isPaused) {
                dropPrize()
            }
            // A prize appears every 25 s. The first one comes after a full interval, because init
            // posts it with a delay.
            handler.postDelayed(this, prizeDropInterval)
        }
    }

    init {
        // Inicializar SoundPool y sonidos
        soundPool = SoundPool.Builder().setMaxStreams(5).build()
        playerShootSoundId = soundPool?.load(context, R.raw.player_shot, 1) ?: 0
        motherShootSoundId = soundPool?.load(context, R.raw.mother_shot, 1) ?: 0
        explosionSoundId = soundPool?.load(context, R.raw.explosion_sound, 1) ?: 0
        explosionFinalSoundId = soundPool?.load(context, R.raw.explosion_final_sound, 1) ?: 0
        defeatSoundId = soundPool?.load(context, R.raw.defeat_sound, 1) ?: 0

        // The victory song loops until it is paused, stopped or released.
        victoryMediaPlayer = MediaPlayer.create(context, R.raw.victory_song).apply {
            setVolume(1.0f, 1.0f)
            isLooping = true
        }

        // All loops are started from init, before layout. Their ticks wait until onSizeChanged
        // has created jugador.
        handler.post(gameLoopRunnable)
        handler.postDelayed(shootingRunnable, bulletFireInterval)
        handler.postDelayed(prizeRunnable, prizeDropInterval)
    }

    override fun dispose() {
        super.dispose()
    }

    /**
     * Player, background and scale are created here, not in init, because width and height are
     * only known after layout. Code that uses jugador or fondo before the first layout would fail.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Cargar la imagen de fondo con tamaño específico
        fondo = BitmapFactory.decodeResource(resources, R.drawable.mundo8)
        // The decoded bitmap is scaled to fill the view exactly, so the aspect ratio can change.
        fondo = Bitmap.createScaledBitmap(fondo, w, h, true) // Ajustar imagen al tamaño de la vista

        // The scale is relative to 270 dpi; a 540 dpi screen gives scaleFactor 2.0. Sizes and
        // speeds of later game objects depend on it, so it must be set before any spawn.
        scaleFactor = resources.displayMetrics.densityDpi / baseDpi

        // Usar valores configurados para el jugador
        val playerWidth = GameBalance.advancedPlayerWidth(scaleFactor)
        val playerHeight = GameBalance.advancedPlayerHeight(scaleFactor)

        jugador = Player(
            15f * scaleFactor,
            h / 2f - playerHeight / 2,
            playerWidth,
            playerHeight,
            15f * scaleFactor
        )

        motherSpeed = GameBalance.BOSS_SPEED * scaleFactor
        gameOver = false
        victory = false
        isPaused = false
        showContinueButton = false
    }

    // Inicializar el camino de la madre nave
    private fun initializeMotherPath() {
        // The corners are top-left coordinates inset by the mother's size, so the whole ship stays
        // inside the view along the path. This needs mother to be set and the view to be laid out.
        mother?.let { mother ->
            motherPathPoints = listOf(
                PointF(0f, 0f),                          // Superior izquierda
                PointF(width - mother.width, 0f),          // Superior derecha
                PointF(width - mother.width, height - mother.height), // Inferior derecha
                PointF(0f, height - mother.height)         // Inferior izquierda
            )
            motherCurrentTargetIndex = 0
        }
    }

    // Inicializar los misiles giratorios de la madre nave
    private fun initializeMotherRotatingMissiles() {
        mother?.let { mother ->
            motherRotatingMissiles.clear()

            val numMissiles = 8 // 8 misiles
            // The orbit radius scales with screen density, while the 8 missiles start evenly
            // spaced 45° apart.
            val orbitRadius = 170f * scaleFactor
            val centerX = mother.x + mother.width / 2
            val centerY = mother.y + mother.height / 2

            for (i in 0 until numMissiles) {
                val angle = 2 * Math.PI * i / numMissiles
                val missileSize = GameBalance.orbitMissileSize(scaleFactor)
                motherRotatingMissiles.add(
                    RotatingMissile(
                        x = centerX,
                        y = centerY,
                        width = missileSize,
                        height = missileSize,
                        angle = angle.toFloat(),
                        radius = orbitRadius
                    )
                )
            }
        }
    }

    // Inicializar los misiles giratorios de los enemigos especiales
    private fun initializeEnemyRotatingMissiles(enemy: Enemy7) {
        val numMissiles = 4 // 4 misiles para enemigos especiales
        // For special enemies the orbit radius equals the enemy width in pixels; the 4 missiles
        // start 90° apart.
        val orbitRadius = enemy.width // Radio exactamente igual al ancho del enemigo
        val centerX = enemy.x + enemy.width / 2
        val centerY = enemy.y + enemy.height / 2

        for (i in 0 until numMissiles) {
            val angle = 2 * Math.PI * i / numMissiles
            val missileSize = GameBalance.orbitMissileSize(scaleFactor)
            enemyRotatingMissiles.add(
                RotatingMissile(
                    x = centerX,
                    y = centerY,
                    width = missileSize,
                    height = missileSize,
                    angle = angle.toFloat(),
                    radius = orbitRadius,
                    parentEnemy = enemy,
                    hitCount = 0
                )
            )
        }
    }

    //DIBUJO DEL JUEGO
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDisposed) return
        // Dibujar fondo
        if (::fondo.isInitialized) {
            canvas.drawBitmap(fondo, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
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
            drawRotatingMissiles(canvas)
            drawEnemyDestroyedCounter(canvas)
        } else if (gameOver) {
            drawGameOverText(canvas)
        }
        if (victory) {
            showVictoryMessage(canvas)
            drawContinueButton(canvas)
        }
    }

    // Dibujar los misiles giratorios
    private fun drawRotatingMissiles(canvas: Canvas) {
        // Dibujar misiles de la madre
        motherRotatingMissiles.forEach { missile ->
            canvas.drawBitmap(
                imagenMisilGiratorio,
                null,
                RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height),
                null
            )
        }

        // Dibujar misiles de enemigos especiales
        enemyRotatingMissiles.forEach { missile ->
            canvas.drawBitmap(
                imagenMisilGiratorio,
                null,
                RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height),
                null
            )
        }
    }

    // Actualizar posición de los misiles giratorios
    private fun updateRotatingMissiles() {
        // Actualizar misiles de la madre
        mother?.let { mother ->
            val centerX = mother.x + mother.width / 2
            val centerY = mother.y + mother.height / 2

            motherRotatingMissiles.forEach { missile ->
                missile.angle += 0.05f // Velocidad de rotación
                // Positions are recomputed from the centre each tick instead of being moved, so
                // the orbit follows its parent exactly. Subtracting half the size centres the
                // missile on the circle.
                missile.x =
                    centerX + missile.radius * cos(missile.angle) - missile.width / 2
                missile.y =
                    centerY + missile.radius * sin(missile.angle) - missile.height / 2
            }
        }

        // Actualizar misiles de enemigos especiales
        enemyRotatingMissiles.forEach { missile ->
            missile.angle += 0.05f // Velocidad de rotación
            missile.parentEnemy?.let { parent ->
                val centerX = parent.x + parent.width / 2
                val centerY = parent.y + parent.height / 2
                missile.x = centerX + missile.radius * cos(missile.angle) - missile.width / 2
                missile.y = centerY + missile.radius * sin(missile.angle) - missile.height / 2
            }
        }
    }

    //MANEJO DE TOQUES EN LA PANTALLA
    override fun onTouchEvent(event: MotionEvent): Boolean {

        // This rectangle must match drawContinueButton. It is only tested after showVictoryMessage
        // has set showContinueButton on a drawn frame.
        if (victory && showContinueButton && event.action == MotionEvent.ACTION_DOWN) {
            val continueButtonRect = RectF(
                width / 2 - 150f,
                height / 2 + 350f,
                width / 2 + 150f,
                height / 2 + 450f
            )

            if (continueButtonRect.contains(event.x, event.y)) {
                // Llamar directamente a la funcion del MainActivity
                (context as MainActivity).onContinueToNextLevel()
                return true
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The retry and exit rectangles are set in drawButtons. Before the first game-over
                // frame is drawn they are empty and match no touch.
                if (gameOver) {
                    if (retryButtonRect.contains(event.x, event.y)) {
                        (context as MainActivity).onContinueToSameLevel()
                        return true
                    } else if (exitButtonRect.contains(event.x, event.y)) {
                        victoryMediaPlayer?.stop() // Detener música si existe
                        (context as? MainActivity)?.showMenuView()
                        return true
                    }
                }
                // Every ACTION_DOWN resets the anchor, so dragging is relative and the ship never
                // jumps to the finger.
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                // While paused or after game over, moves are ignored and the anchor is not
                // updated, so the first drag after resuming uses the last touch-down point.
                if (!gameOver && !isPaused) {
                    val dx = event.x - lastTouchX
                    val dy = event.y - lastTouchY
                    // The player may slide up to 85 px past each edge, so part of the ship can
                    // leave the screen; the clamp range runs from -85 to (view size - ship size +
                    // 85).
                    jugador.x = (jugador.x + dx).coerceIn(-85f, width.toFloat() - jugador.width + 85f)
                    jugador.y = (jugador.y + dy).coerceIn(-85f, height.toFloat() - jugador.height + 85f)
                    lastTouchX = event.x
                    lastTouchY = event.y
                }
            }
        }
        return true
    }

    //ACTUALIZACION DE OBJETOS
    // Función para disparar balas
    private fun fireBullet() {
        val bulletWidth = if (isUsingMissile) GameBalance.missileWidth(scaleFactor)
        else GameBalance.playerBulletWidth(scaleFactor)
        val bulletHeight = if (isUsingMissile) GameBalance.missileHeight(scaleFactor)
        else GameBalance.playerBulletHeight(scaleFactor)

        balas.add(
            Bullet7(
                jugador.x + jugador.width,
                jugador.y + jugador.height / 2 - bulletHeight / 2,
                bulletWidth,
                bulletHeight,
                bulletSpeed,
                hasImage = isUsingMissile // Solo tiene imagen si es misil
            )
        )
        soundPool?.play(playerShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun dropPrize() {
        val size = GameBalance.pickupSize(scaleFactor)
        val premio = Prize(
            (Math.random() * (width - size)).toFloat(), // Posición X aleatoria
            0f,                                        // Inicia en la parte superior
            size,
            size,
            3f * scaleFactor                        // Velocidad escalada
        )
        premios.add(premio)
    }

    // Función para actualizar la posición de las balas del jugador
    private fun updateBullets() {
        val iterator = balas.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            // Player bullets move at twice their speed to the right; they are removed once their
            // left edge passes the right side.
            bullet.x += bullet.speed * 2
            if (bullet.x > width) {
                iterator.remove()
            }
        }
    }

    // Función para actualizar la posición de las balas enemigas
    private fun updateEnemyBullets() {
        val iterator = balasEnemigas.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x += bullet.dx * bullet.speed
            bullet.y += bullet.dy * bullet.speed

            // Eliminar bala si sale de la pantalla
            if (bullet.x < -bullet.width || bullet.y < -bullet.height ||
                bullet.x > width || bullet.y > height) {
                iterator.remove()
            }
        }
    }

    // Función para actualizar la posición de las balas de la madre nave
    private fun updateMotherBullets() {
        val iterator = balasMadre.iterator()
        while (iterator.hasNext()) {
            val bullet = iterator.next()
            bullet.x += bullet.dx * bullet.speed
            bullet.y += bullet.dy * bullet.speed
            // Mother bullets are removed once their top-left corner leaves the view on any side.
            if (bullet.x < 0 || bullet.x > width || bullet.y < 0 || bullet.y > height) {
                iterator.remove()
            }
        }
    }

    // Función para actualizar la posición de los premios
    private fun updatePrizes() {
        val iterator = premios.iterator()
        while (iterator.hasNext()) {
            val premio = iterator.next()
            premio.y += premio.speed
            if (premio.y > height) {
                iterator.remove()
            }
        }
    }

    // Función para actualizar la posición de las imágenes de recuperación
    private fun updateRecoverImages() {
        val iterator = recoveryImages.iterator()
        while (iterator.hasNext()) {
            val recoveryImage = iterator.next()
            recoveryImage.x -= recoveryImage.speed
            // Pickups drift left at the speed of the enemy that dropped them and are dropped once
            // fully off the left edge.
            if (recoveryImage.x + recoveryImage.width < 0) {
                iterator.remove()
            }
        }
    }

    // Función para actualizar la posición de las imágenes de balas grandes
    private fun updateBalasImages() {
        val iterator = balaGrandeImages.iterator()
        while (iterator.hasNext()) {
            val balaImage = iterator.next()
            balaImage.x -= balaImage.speed
            if (balaImage.x + balaImage.width < 0) {
                iterator.remove()
            }
        }
    }

    private fun updateEnemies() {
        val currentTime = System.currentTimeMillis()

        // Generación de enemigos normales y nuevos enemigos
        if (enemigos.size < maxEnemiesOnScreen && mother == null &&
            currentTime - lastEnemySpawnTime > enemySpawnInterval) {

            // A special enemy replaces a normal spawn once at least 5 NEW_ENEMY7 have been
            // destroyed. After two specials, specialEnemySpawned blocks any more for the rest of
            // the level.
            if (!specialEnemySpawned && newEnemiesDestroyed >= 5) {
                // Generar enemigo especial si han destruido 5 o más NEW_ENEMY7
                val specialSize = GameBalance.specialEnemySize(scaleFactor)
                val specialEnemy = Enemy7(
                    width.toFloat(),
                    (Math.random() * (height - specialSize)).toFloat(),
                    specialSize,
                    specialSize,
                    GameBalance.NORMAL_ENEMY_SPEED * scaleFactor,
                    currentTime,
                    type = EnemyType7.SPECIAL_ENEMY7
                )
                enemigos.add(specialEnemy)
                initializeEnemyRotatingMissiles(specialEnemy)

                // Aumentamos el contador de especiales generados
                especial++

                // Solo desactivamos la generación de más especiales si ya hay 2
                if (especial == 2) {
                    specialEnemySpawned = true
                }
            } else {
                // Generar enemigo normal o nuevo enemigo
                val enemyType = if (Math.random() < 0.3) EnemyType7.NEW_ENEMY7 else EnemyType7.NORMAL7
                val enemySize = GameBalance.enemySize(scaleFactor)
                val enemy = Enemy7(
                    width.toFloat(),
                    (Math.random() * (height - enemySize)).toFloat(),
                    enemySize,
                    enemySize,
                    GameBalance.FAST_ENEMY_SPEED * scaleFactor,
                    currentTime,
                    type = enemyType
                )
                enemigos.add(enemy)
            }
            lastEnemySpawnTime = currentTime
        }

        // Movimiento ondulatorio para nuevos enemigos y especiales (caché de seno)
        sineCounter++
        if (sineCounter >= sineUpdateInterval) {
            waveTimeNewEnemy += 0.05f
            cachedSineValue = sin(waveTimeNewEnemy)
            sineCounter = 0
        }

        val iterator = enemigos.iterator()
        while (iterator.hasNext()) {
            val enemy = iterator.next()

            // Movimiento ondulatorio para nuevos enemigos y especiales
            if (enemy.type != EnemyType7.NORMAL7) {
                // Every non-normal enemy uses the same shared sine value, so all of them move up
                // and down together around mid-screen. The amplitude is a quarter of the view
                // height, and any spawn y is overwritten.
                enemy.y = (height / 2 - enemy.height / 2) + (height / 4 * cachedSineValue)
            }

            if (enemy.type == EnemyType7.SPECIAL_ENEMY7) {
                // Movimiento horizontal hacia la izquierda
                enemy.x -= enemy.speed

                // Disparar balas con dx = 0, dy = -1
                if (currentTime - enemy.lastFireTime > enemyFireInterval) {
                    balasEnemigas.add(
                        Bullet7(
                            enemy.x,
                            enemy.y + enemy.height / 2 - GameBalance.enemyBulletHeight(scaleFactor) / 2,
                            GameBalance.enemyBulletWidth(scaleFactor),
                            GameBalance.enemyBulletHeight(scaleFactor),
                            18f * scaleFactor,
                            dx = 0f,
                            dy = -1f
                        )
                    )
                    enemy.lastFireTime = currentTime
                }

                // Eliminar enemigo si sale de la pantalla
                if (enemy.x + enemy.width < 0) {
                    iterator.remove()
                    // Removing an enemy that flies off the left edge also drops its orbiting
                    // missiles, matched by parent reference.
                    enemyRotatingMissiles.removeAll { it.parentEnemy == enemy }
                }
            } else {
                // Disparos en su movimiento normal (se salta uno de cada tres)
                if (currentTime - enemy.lastFireTime > enemyFireInterval) {
                    enemy.fireCount++
                    if (enemy.fireCount % 3 != 0) {
                        balasEnemigas.add(
                            Bullet7(
                                enemy.x,
                                enemy.y + enemy.height / 3 - GameBalance.enemyBulletHeight(scaleFactor) / 2,
                                GameBalance.enemyBulletWidth(scaleFactor),
                                GameBalance.enemyBulletHeight(scaleFactor),
                                18f * scaleFactor
                            )
                        )
                    }
                    // lastFireTime is reset even on a skipped attempt, so the skip creates a real
                    // gap instead of firing on the next frame.
                    enemy.lastFireTime = currentTime
                }

                // Movimiento horizontal hacia la izquierda para el resto
                enemy.x -= enemy.speed

                // Eliminar enemigo si sale de la pantalla
                if (enemy.x + enemy.width < 0) {
                    iterator.remove()
                }
            }
        }
    }

    // Función para actualizar la posición y disparos de la madre nave
    private fun updateMotherShip() {
        mother?.let { mother ->
            // Moverse hacia el próximo punto en el camino
            val targetPoint = motherPathPoints[motherCurrentTargetIndex]
            val dx = targetPoint.x - mother.x
            val dy = targetPoint.y - mother.y
            val distance = sqrt(dx * dx + dy * dy)

            // Snapping to the corner when closer than one step avoids overshooting back and forth.
            // The index wraps modulo 4, so the mother loops the rectangle clockwise: top-left,
            // top-right, bottom-right, bottom-left.
            if (distance < motherSpeed) {
                // Llegó al punto, pasar al siguiente
                mother.x = targetPoint.x
                mother.y = targetPoint.y
                motherCurrentTargetIndex = (motherCurrentTargetIndex + 1) % motherPathPoints.size

                // Disparar en todas las direcciones al llegar a un corner
                fireMotherBulletsAtCorner(mother)
            } else {
                // Moverse hacia el punto objetivo
                mother.x += motherSpeed * dx / distance
                mother.y += motherSpeed * dy / distance
            }

            // Disparo normal (cada X tiempo)
            val currentTime = System.currentTimeMillis()
            // The straight shot runs on its own 1400 ms timer, separate from the corner bursts, so
            // both can fire on the same frame.
            if (currentTime - mother.lastFireTime > motherFireInterval) {
                fireMotherBullet(mother)
                mother.lastFireTime = currentTime
            }
        }
    }

    // Disparar balas en 8 direcciones al llegar a un corner
    private fun fireMotherBulletsAtCorner(mother: Mother7) {
        val centerX = mother.x + mother.width / 2
        val centerY = mother.y + mother.height / 2
        val bulletWidth = GameBalance.missileWidth(scaleFactor)
        val bulletHeight = GameBalance.missileHeight(scaleFactor)

        // Disparos Horizontales
        balasMadre.add(BulletMother7(centerX, centerY, bulletWidth, bulletHeight, 10f * scaleFactor, dx = 1f, dy = 0f, hasImage = true)) // Derecha
        balasMadre.add(BulletMother7(centerX, centerY, bulletWidth, bulletHeight, 10f * scaleFactor, dx = -1f, dy = 0f, hasImage = true)) // Izquierda

        // Disparos Verticales
        balasMadre.add(BulletMother7(centerX, centerY, bulletWidth, bulletHeight, 10f * scaleFactor, dx = 0f, dy = 1f, hasImage = true)) // Abajo
        balasMadre.add(BulletMother7(centerX, centerY, bulletWidth, bulletHeight, 10f * scaleFactor, dx = 0f, dy = -1f, hasImage = true)) // Arriba

        // Disparos Diagonales
        balasMadre.add(BulletMother7(centerX, centerY, bulletWidth, bulletHeight, 10f * scaleFactor, dx = 1f, dy = 1f, hasImage = true)) // Derecha abajo
        balasMadre.add(BulletMother7(centerX, centerY, bulletWidth, bulletHeight, 10f * scaleFactor, dx = -1f, dy = 1f, hasImage = true)) // Izquierda abajo
        balasMadre.add(BulletMother7(centerX, centerY, bulletWidth, bulletHeight, 10f * scaleFactor, dx = 1f, dy = -1f, hasImage = true)) // Derecha arriba
        balasMadre.add(BulletMother7(centerX, centerY, bulletWidth, bulletHeight, 10f * scaleFactor, dx = -1f, dy = -1f, hasImage = true)) // Izquierda arriba

        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    // Disparar balas rectas hacia la izquierda (comportamiento normal)
    private fun fireMotherBullet(mother: Mother7) {
        val bulletWidth = GameBalance.missileWidth(scaleFactor)
        val bulletHeight = GameBalance.missileHeight(scaleFactor)
        balasMadre.add(
            BulletMother7(
                mother.x,
                mother.y + mother.height / 2 - bulletHeight / 2,
                bulletWidth,
                bulletHeight,
                bulletSpeed,
                dx = -1f,
                dy = 0f,
                hasImage = true
            )
        )
        soundPool?.play(motherShootSoundId, 1f, 1f, 1, 0, 1f)
    }

    private fun spawnMother() {
        val bossSize = GameBalance.bossSize(width, height, scaleFactor)
        mother = Mother7(
            width - bossSize - (40f * scaleFactor),
            height / 2f - bossSize / 2,
            bossSize,
            bossSize,
            GameBalance.BOSS_SPEED * scaleFactor
        )
        initializeMotherPath()
        initializeMotherRotatingMissiles()
    }

    private fun activateSuperPower() {
        // 1. Destruir todos los enemigos
        val destroyedEnemies = enemigos.toList()
        enemigos.clear()
        enemyRotatingMissiles.forEach { missile ->
            // Añadir efecto de explosión
            createExplosion(missile.x, missile.y)
        }
        enemyRotatingMissiles.clear()


        // 2. Destruir todos los misiles giratorios de la madre
        for (missile in motherRotatingMissiles) {
            // Añadir efecto de explosión
            createExplosion(missile.x, missile.y)
        }
        motherRotatingMissiles.clear()

        // 3. Spawnear recompensas según el tipo de enemigo
        for (enemy in destroyedEnemies) {
            createExplosion(enemy.x, enemy.y)
            // Enemies cleared by the super power count toward the 100 needed for the mother. They
            // do not trigger her spawn here, which only happens on a bullet kill.
            enemyDestroyedCount++
            if (enemy.type == EnemyType7.NEW_ENEMY7) {
                newEnemiesDestroyed++
                if (recoveryImages.size < 3) {
                    recoveryImages.add(
                        Recuperacion(
                            enemy.x,
                            enemy.y,
                            GameBalance.pickupSize(scaleFactor),
                            GameBalance.pickupSize(scaleFactor),
                            enemy.speed
                        )
                    )
                }
            } else if (enemy.type == EnemyType7.SPECIAL_ENEMY7) {
                balaGrandeImages.add(
                    BalaGrande(
                        enemy.x,
                        enemy.y,
                        GameBalance.pickupSize(scaleFactor),
                        GameBalance.pickupSize(scaleFactor),
                        enemy.speed
                    )
                )
            }
        }

        // 4. Destruir las balas enemigas y de la madre, y dañar a la madre
        for (bullet in balasEnemigas) {
            createExplosion(bullet.x, bullet.y)
        }
        balasEnemigas.clear()

        for (bullet in balasMadre) {
            // Añadir efecto de explosión
            createExplosion(bullet.x, bullet.y)
        }
        balasMadre.clear()

        mother?.let {
            // The super power takes 20% of the mother's maxHealth, truncated to Int. For example,
            // maxHealth 1000 loses 200, so five prizes are enough to win.
            it.health -= (it.maxHealth * 0.2f).toInt()
            if (it.health <= 0) {
                destroyMother()
            }
        }

        // 5. Sonido de activación
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)
    }

    // Actualiza la animación de las explosiones, eliminando aquellas que han finalizado
    private fun updateExplosions() {
        val currentTime = System.currentTimeMillis()
        val iterator = explosiones.iterator()
        while (iterator.hasNext()) {
            val explosion = iterator.next()
            // Elimina la explosión si ha pasado el tiempo de duración (en ms)
            if (currentTime - explosion.startTime > 800L) {
                iterator.remove()
            }
        }
    }

    // Función para manejar colisiones y mecánicas de impactos entre objetos
    // Incluyendo colisiones de balas, misiles, premios y la madre nave
    private fun checkCollisions() {
        // Once victory is set, nothing can hurt the player or be destroyed, so later hits cannot
        // turn a win into a loss.
        if (victory || gameOver) return // Si ya se alcanzó la victoria o la derrota, detiene la verificación de colisiones

        // Colisiones entre balas del jugador y enemigos o misiles giratorios
        var balasIterator = balas.iterator()
        while (balasIterator.hasNext()) {
            val bullet = balasIterator.next()
            var collision = false

            // Colisión con misiles giratorios (limitado a 2 impactos, toca la imagen)
            val missileIterator = motherRotatingMissiles.iterator()
            while (missileIterator.hasNext()) {
                val missile = missileIterator.next()
                val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
                val missileRect = RectF(missile.x, missile.y, missile.x + missile.width, missile.y + missile.height)

                if (RectF.intersects(bulletRect, missileRect)) {
                    // The bullet is removed on the first missile it touches and the loop breaks,
                    // so one bullet never damages two missiles or goes on to hit an enemy behind
                    // the missile.
                    balasIterator.remove()
                    missile.hitCount++ // Aumentamos el contador de impactos

                    // Si alcanzó 2 impactos, destruir
                    if (missile.hitCount >= 2) {
                        createExplosion(missile.x, missile.y)
                        missileIterator.remove()
                    }
                    collision = true
                    break
                }
            }

            // Order of targets for one bullet: mother missiles first, then enemies, then the
            // mother. The collision flag keeps a removed bullet from being tested again.
            if (!collision) {
                // Colisión con enemigos
                val enemyIterator = enemigos.iterator()
                while (enemyIterator.hasNext()) {
                    val enemy = enemyIterator.next()
                    val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
                    val enemyRect = RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height)

                    if (RectF.intersects(bulletRect, enemyRect)) {
                        balasIterator.remove()

                        // Reducir vida del enemigo según el tipo de bala
                        enemy.health -= if (isUsingMissile) 45 else 20

                        if (enemy.health <= 0) {
                            // Contar NEW_ENEMY7 destruidos
                            if (enemy.type == EnemyType7.NEW_ENEMY7) {
                                newEnemiesDestroyed++
                                // Spawnear recuperación si hay menos de 3 en pantalla
                                if (recoveryImages.size < 3) {
                                    recoveryImages.add(
                                        Recuperacion(
                                            enemy.x,
                                            enemy.y,
                                            GameBalance.pickupSize(scaleFactor), GameBalance.pickupSize(scaleFactor),
                                            enemy.speed
                                        )
                                    )
                                }
                            }
                            // Spawnear balaGrande si el enemigo destruido es SPECIAL_ENEMY7
                            if (enemy.type == EnemyType7.SPECIAL_ENEMY7) {
                                balaGrandeImages.add(
                                    BalaGrande(
                                        enemy.x,
                                        enemy.y,
                                        GameBalance.pickupSize(scaleFactor), GameBalance.pickupSize(scaleFactor),
                                        enemy.speed
                                    )
                                )
                            }

                            enemyIterator.remove()
                            // Eliminar misiles giratorios asociados a este enemigo
                            enemyRotatingMissiles.removeAll { it.parentEnemy == enemy }
                            createExplosion(enemy.x, enemy.y)

                            // Incrementar contador de enemigos destruidos
                            enemyDestroyedCount++

                            // Spawnear madre nave cuando se destruyan 100 enemigos
                            if (enemyDestroyedCount >= 100 && mother == null) {
                                spawnMother()
                            }

                        } else {
                            createExplosion(bullet.x, bullet.y, 0.5f)
                        }
                        collision = true
                        break
                    }
                }
            }

            // Colisión con la madre nave
            if (!collision && mother != null) {
                val bulletRect = RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height)
                val motherRect = RectF(mother!!.x, mother!!.y, mother!!.x + mother!!.width, mother!!.y + mother!!.height)

                if (RectF.intersects(bulletRect, motherRect)) {
                    balasIterator.remove()
                    // mother is a mutable property, so the compiler cannot smart-cast it. Each
                    // access uses !!, which relies on the null check above still holding within
                    // this block.
                    createExplosion(mother!!.x, mother!!.y)
                    motherShotCount++

                    // Reducir vida de la madre nave según el tipo de bala
                    mother!!.health -= if (isUsingMissile) 30 else 10

                    // Destruir madre nave si se alcanza el número de impactos configurado
                    if (motherShotCount >= 120 || mother!!.health <= 0) {
                        destroyMother()
                    }
                }
            }
        }

        // Colisiones entre balas enemigas y jugador
        val enemyBulletsIterator = balasEnemigas.iterator()
        while (enemyBulletsIterator.hasNext()) {
            val bullet = enemyBulletsIterator.next()
            if (RectF.intersects(
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    RectF(jugador.x, jugador.y, jugador.x + jugador.width, jugador.y + jugador.height)
                )
            ) {
                enemyBulletsIterator.remove()
                // Reduce la vida del jugador (más si la bala tiene imagen)
                jugador.health -= if (bullet.hasImage) 15 else 10

                // Verifica si el jugador ha muerto
                if (jugador.health <= 0) {
                    endGame()
                }
            }
        }

        // Colisiones entre balas de la madre nave y jugador
        val balasMadreIterator = balasMadre.iterator()
        while (balasMadreIterator.hasNext()) {
            val bullet = balasMadreIterator.next()
            if (RectF.intersects(
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    RectF(jugador.x, jugador.y, jugador.x + jugador.width, jugador.y + jugador.height)
                )
            ) {
                balasMadreIterator.remove()
                jugador.health -= 25 // Reducir vida del jugador en 25 puntos
                if (jugador.health <= 0) {
                    endGame()
                }
            }
        }

        // Colisiones entre madre nave y jugador (con control de frecuencia)
        val currentTime = System.currentTimeMillis()
        if (mother != null) {
            val motherRect = RectF(mother!!.x, mother!!.y, mother!!.x + mother!!.width, mother!!.y + mother!!.height)
            val playerRect = RectF(jugador.x, jugador.y, jugador.x + jugador.width, jugador.y + jugador.height)

            // Solo aplicar daño si la madre colisiona con el jugador y ha pasado suficiente tiempo desde la última colisión
            if (RectF.intersects(motherRect, playerRect) && currentTime - lastMotherCollisionTime >= collisionCooldown) {
                jugador.health -= 20 // Reducir vida del jugador en 20 puntos
                createExplosion(jugador.x, jugador.y) // Crear explosión en la posición del jugador
                lastMotherCollisionTime = currentTime // Actualizar el tiempo de la última colisión

                if (jugador.health <= 0) {
                    endGame() // Terminar juego si la vida del jugador es 0 o menor
                }
            }
        }

        // Colisiones entre premios y jugador (activar super poder)
        val prizesIterator = premios.iterator()
        while (prizesIterator.hasNext()) {
            val premio = prizesIterator.next()
            if (RectF.intersects(
                    RectF(premio.x, premio.y, premio.x + premio.width, premio.y + premio.height),
                    RectF(jugador.x, jugador.y, jugador.x + jugador.width, jugador.y + jugador.height)
                )
            ) {
                prizesIterator.remove()
                activateSuperPower() // Activa el power-up
            }
        }

        // Colisiones entre recuperacion y el jugador (restaurar vida)
        val recoveryIterator = recoveryImages.iterator()
        while (recoveryIterator.hasNext()) {
            val recuperacion = recoveryIterator.next()
            if (RectF.intersects(
                    RectF(recuperacion.x, recuperacion.y, recuperacion.x + recuperacion.width, recuperacion.y + recuperacion.height),
                    RectF(jugador.x, jugador.y, jugador.x + jugador.width, jugador.y + jugador.height)
                )
            ) {
                recoveryIterator.remove()
                // Health from a pickup is capped at maxHealth, so a full-health player gains
                // nothing but still consumes the pickup.
                jugador.health = (jugador.health + 10).coerceAtMost(jugador.maxHealth) // Aumenta la vida del jugador con limite maximo
            }
        }

        // Colisiones entre balaGrande y el jugador (activa misil especial)
        val balaGrandeIterator = balaGrandeImages.iterator()
        while (balaGrandeIterator.hasNext()) {
            val balaGrande = balaGrandeIterator.next()
            if (RectF.intersects(
                    RectF(balaGrande.x, balaGrande.y, balaGrande.x + balaGrande.width, balaGrande.y + balaGrande.height),
                    RectF(jugador.x, jugador.y, jugador.x + jugador.width, jugador.y + jugador.height)
                )
            ) {
                balaGrandeIterator.remove()
                // Missile mode stays on for the rest of this view; no shown code turns it back
                // off.
                isUsingMissile = true // Activa el uso de misiles especiales
            }
        }
    }
    //FINALIZAR JUEGO
    private fun endGame() {
        // Later hits in the same tick find the game already over and replay no end sounds.
        if (gameOver) return
        gameOver = true

        // Primero sonido de explosión final (por impacto)
        soundPool?.play(explosionFinalSoundId, 1f, 1f, 1, 0, 1f)

        // Luego de 1 segundo, sonido de derrota
        handler.postDelayed({
            soundPool?.play(defeatSoundId, 1f, 1f, 1, 0, 1f)
        }, 1000) // Retraso de 1000 ms = 1 segundo

        invalidate() // Esto redibuja el Canvas para mostrar la derrota
    }

    //REINICIAR JUEGO
    private fun restartGame() {
        // Llama a la funcion de MainActivity para continuar en el mismo nivel
        (context as MainActivity).onContinueToSameLevel()
    }

    //EXPLOSION (PARAMETROS)
    private fun createExplosion(x: Float, y: Float, sizeMultiplier: Float = 1.0f) {
        explosiones.add(
            Explosion(
                x,
                y,
                200f * sizeMultiplier,  // Se agranda segun el parametro
                170f * sizeMultiplier,  // Se agranda segun el parametro
                System.currentTimeMillis(),
                800L
            )
        )

        // El sonido tambien se ajusta un poco segun el tamaño
        val volumen = 0.5f + (sizeMultiplier / 2f)
        soundPool?.play(explosionSoundId, volumen, volumen, 1, 0, 1f)
    }

    private fun destroyMother() {
        mother?.let {
            // Crea explosión grande al destruir la madre nave
            createExplosion(it.x, it.y, 2.0f)
            // Setting mother to null stops her movement, shots and bars. Victory then switches
            // onDraw to the win screen.
            mother = null
            victory = true
            invalidate()
        }
    }

//DIBUJOS EN EL CANVAS
    private fun drawPlayerHealthBar(canvas: Canvas) {
        val paint = Paint().apply {
            style = Paint.Style.FILL
        }
        val barWidth = 300f
        val barHeight = 30f
        val barX = 40f
        val barY = 40f

        // Dibuja el fondo rojo de la barra de vida
        paint.color = Color.RED
        canvas.drawRect(barX, barY, barX + barWidth, barY + barHeight, paint)

        // Dibuja la barra verde segun la vida actual
        val healthWidth = (jugador.health.toFloat() / jugador.maxHealth) * barWidth
        paint.color = Color.GREEN
        canvas.drawRect(barX, barY, barX + healthWidth, barY + barHeight, paint)

    }

    private fun drawMotherHealthBar(canvas: Canvas) {
        mother?.let { mother ->
            val paint = Paint().apply {
                style = Paint.Style.FILL
            }
            val barWidth = 300f
            val barHeight = 30f
            val barX = width - barWidth - 40f
            val barY = 40f

            // Dibuja el fondo rojo de la barra de vida de la madre nave
            paint.color = Color.RED
            canvas.drawRect(barX, barY, barX + barWidth, barY + barHeight, paint)

            // Dibuja la barra amarilla segun la vida actual de la madre nave
            val healthWidth = (mother.health.toFloat() / mother.maxHealth) * barWidth
            paint.color = Color.YELLOW
            canvas.drawRect(barX, barY, barX + healthWidth, barY + barHeight, paint)
        }
    }

    private fun drawPlayer(canvas: Canvas) {
        canvas.drawBitmap(
            imagenJugador,
            null,
            RectF(
                jugador.x,
                jugador.y,
                jugador.x + jugador.width,
                jugador.y + jugador.height
            ),
            null
        )
    }
    private fun drawBullets(canvas: Canvas) {
        for (bullet in balas) {
            // Bullets fired before missile mode have no image and keep drawing as cyan rectangles.
            if (isUsingMissile && bullet.hasImage) {
                // Dibujar misil
                canvas.drawBitmap(
                    imagenBalaGrande,
                    null,
                    RectF(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height),
                    null
                )
            } else {
                // Dibujar bala normal
                val paint = Paint().apply {
                    color = Color.CYAN
                }
                canvas.drawRect(bullet.x, bullet.y, bullet.x + bullet.width, bullet.y + bullet.height, paint)
            }
        }
    }

    private fun drawEnemyBullets(canvas: Canvas) {
        for (bullet in balasEnemigas) {
            if (bullet.hasImage) {
                // Balas enemigas con imagen
                canvas.drawBitmap(
                    imagenBalasEnemy,
                    null,
                    RectF(
                        bullet.x,
                        bullet.y,
                        bullet.x + bullet.width,
                        bullet.y + bullet.height
                    ),
                    null
                )
            } else {
                // Balas enemigas sin imagen
                val paint = Paint().apply {
                    color = Color.RED
                }
                canvas.drawRect(
                    bullet.x,
                    bullet.y,
                    bullet.x + bullet.width,
                    bullet.y + bullet.height,
                    paint
                )
            }
        }
    }

    private fun drawMotherBullets(canvas: Canvas) {
        for (bullet in balasMadre) {
            if (bullet.hasImage) {
                // Misiles de la madre (con imagen)
                canvas.drawBitmap(
                    imagenBalasEnemy,
                    null,
                    RectF(
                        bullet.x,
                        bullet.y,
                        bullet.x + bullet.width,
                        bullet.y + bullet.height
                    ),
                    null
                )
            } else {
                // Misiles de la madre (sin imagen)
                val paint = Paint().apply {
                    color = Color.YELLOW
                }
                canvas.drawRect(
                    bullet.x,
                    bullet.y,
                    bullet.x + bullet.width,
                    bullet.y + bullet.height,
                    paint
                )
            }
        }
    }

    private fun drawEnemies(canvas: Canvas) {
        for (enemy in enemigos) {
            val imagenToDraw = when (enemy.type) {
                EnemyType7.NORMAL7 -> imagenEnemigo
                EnemyType7.NEW_ENEMY7 -> imagenNuevoEnemigo
                EnemyType7.SPECIAL_ENEMY7 -> imagenBalaEnemigoEspecial
            }
            canvas.drawBitmap(
                imagenToDraw,
                null,
                RectF(enemy.x, enemy.y, enemy.x + enemy.width, enemy.y + enemy.height),
                null
            )

            // Barra de vida para enemigos con vida máxima mayor que 1
            if (enemy.maxHealth > 1) {
                val barWidth = enemy.width
                val barHeight = 5f
                val barX = enemy.x
                val barY = enemy.y - 10f

                val paint = Paint().apply {
                    style = Paint.Style.FILL
                    color = Color.RED
                }
                canvas.drawRect(barX, barY, barX + barWidth, barY + barHeight, paint)

                val healthWidth = barWidth * (enemy.health.toFloat() / enemy.maxHealth)
                paint.color = Color.GREEN
                canvas.drawRect(barX, barY, barX + healthWidth, barY + barHeight, paint)
            }
        }
    }

    private fun drawMotherShip(canvas: Canvas) {
        mother?.let {
            canvas.drawBitmap(
                imagenMadre,
                null,
                RectF(it.x, it.y, it.x + it.width, it.y + it.height),
                null
            )
        }
    }

    private fun drawPrizes(canvas: Canvas) {
        for (premio in premios) {
            canvas.drawBitmap(
                imagenPremio,
                null,
                RectF(premio.x, premio.y, premio.x + premio.width, premio.y + premio.height),
                null
            )
        }
    }

    private fun drawExplosions(canvas: Canvas) {
        for (explosion in explosiones) {
            canvas.drawBitmap(
                imagenExplosion,
                null,
                RectF(explosion.x, explosion.y, explosion.x + explosion.width, explosion.y + explosion.height),
                null
            )
        }
    }

    private fun drawRecoverImages(canvas: Canvas) {
        for (recuperacion in recoveryImages) {
            canvas.drawBitmap(
                imagenRecuperacion,
                null,
                RectF(recuperacion.x, recuperacion.y, recuperacion.x + recuperacion.width, recuperacion.y + recuperacion.height),
                null
            )
        }
    }

    private fun drawBalasImages(canvas: Canvas) {
        for (balaGrande in balaGrandeImages) {
            canvas.drawBitmap(
                imagenBalaGrande,
                null,
                RectF(balaGrande.x, balaGrande.y, balaGrande.x + balaGrande.width, balaGrande.y + balaGrande.height),
                null
            )
        }
    }

    private fun drawEnemyDestroyedCounter(canvas: Canvas) {
        // Dibujar el contador de enemigos destruidos en la parte superior de la pantalla
        val textPaint = Paint().apply {
            color = Color.BLUE
            textSize = 50f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        val counterPaint = Paint().apply {
            color = Color.MAGENTA
            textSize = 60f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }

        val centerX = width / 2f
        val topMargin = 100f

        // Dibujar el texto "DESTRUIDOS:" arriba del número
        canvas.drawText("DESTRUIDOS:", centerX, topMargin, textPaint)

        // Dibujar el número abajo del texto
        canvas.drawText("$enemyDestroyedCount", centerX, topMargin + 60f, counterPaint)
    }

    private fun drawGameOverText(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.RED
            textSize = 150f
            textAlign = Paint.Align.CENTER
        }
        val centerX = width / 2f
        val centerY = height / 2f

        // Muestra el mensaje de derrota
        canvas.drawText("PERDISTE", centerX, centerY, paint)

        // Dibuja botones en lugar de leer comandos
        drawButtons(canvas)
    }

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

        // Boton para reintentar
        retryButtonRect.set(width / 2 - 200f, height / 2 + 50f, width / 2 + 200f, height / 2 + 150f)
        canvas.drawRect(retryButtonRect, buttonPaint)
        canvas.drawText("Reintentar", retryButtonRect.centerX(), retryButtonRect.centerY() + 15f, textPaint)

        // Boton para regresar al menu Principal
        exitButtonRect.set(width / 2 - 200f, height / 2 + 200f, width / 2 + 200f, height / 2 + 300f)
        canvas.drawRect(exitButtonRect, buttonPaint)
        canvas.drawText("Salir", exitButtonRect.centerX(), exitButtonRect.centerY() + 15f, textPaint)

    }

    private fun showVictoryMessage(canvas: Canvas) {
        val paint = Paint().apply {
            color = Color.BLUE
            textSize = 100f
            textAlign = Paint.Align.CENTER
        }
        val centerX = width / 2f
        val centerY = height / 2f

        // Mostrar mensaje de victoria y siguiente nivel
        canvas.drawText("HAS GANADO", centerX, centerY - 200f, paint)

        paint.color = Color.GREEN
        paint.textSize = 50f
        canvas.drawText("SIGUIENTE NIVEL", centerX, centerY - 100f, paint)

        // Dibujar imagen de premio en vez de la nave del jugador
        val premioRect = RectF(
            centerX - 150f,
            centerY,
            centerX + 150f,
            centerY + 200f
        )

        canvas.drawBitmap(imagenNavePremio, null, premioRect, null)

        // Agregar texto de la nave ganada
        val mejorasPaint = Paint().apply {
            color = Color.GREEN
            textSize = 40f
            textAlign = Paint.Align.CENTER
            isAntiAlias = true
        }


        canvas.drawText("Has ganado una nave mejor", centerX, centerY + 250f, mejorasPaint)

        // Iniciar musica de victoria
        if (!isPaused && victoryMediaPlayer?.isPlaying == false) {
            victoryMediaPlayer?.start()
        }
        // The continue button only takes touches after this first victory frame.
        showContinueButton = true
        invalidate()
    }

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
            width / 2f - 150f,
            height / 2f + 350f,
            width / 2f + 150f,
            height / 2f + 450f
        )

        canvas.drawRect(buttonRect, buttonPaint)
        canvas.drawText("Continuar", buttonRect.centerX(), buttonRect.centerY() + 15f, textPaint)
    }

    //METODOS DE CONTRL DE PAUSA
    override fun pauseGame() {
        isPaused = true
        soundPool?.autoPause()
        victoryMediaPlayer?.takeIf { it.isPlaying }?.pause()
    }

    override fun resumeGame() {
        if (isDisposed) return
        isPaused = false
        // The victory music resumes only if victory was reached. autoResume restarts sounds paused
        // by autoPause.
        soundPool?.autoResume()
        if (victory) {
            victoryMediaPlayer?.start()
        }
    }

    override fun resetGame() {
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isDisposed = true
        // Removing every queued callback stops the game loop, the shooting and prize timers, and
        // the pending defeat sound. isDisposed guards any that were already running.
        handler.removeCallbacksAndMessages(null)

        victoryMediaPlayer?.apply {
            stop()
            release()
        }
        victoryMediaPlayer = null

        // The sound objects are released here and nulled, so the ?. calls on them do nothing after
        // detach.
        soundPool?.release()
        soundPool = null
    }

    // Oculta la barra de navegacion
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // The system bars are hidden again each time the window regains focus, since they may
        // reappear after focus loss.
        if (hasFocus) {
            (context as MainActivity).hideSystemUI()
        }
    }
}
