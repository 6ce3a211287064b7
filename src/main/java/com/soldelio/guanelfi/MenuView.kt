/*
 * Draws the main menu: a ship bitmap bobbing up and down at the view centre, a row of three
 * rounded buttons along the bottom, three circular icon buttons stacked at the top right, and an
 * optional status panel. The button rectangles are recomputed on every onDraw and then hit-tested
 * in onTouchEvent, so taps only reach a button after at least one draw. A main-looper Handler runs
 * animationRunnable every 30 ms while isAnimating is true. pauseGame, resumeGame, unlockInput and
 * dispose stop or restart that loop. lockInput blocks button taps until unlockInput or resetGame
 * clears the lock, and dispose turns every later call into a no-op.
 */
package com.soldelio.guanelfi

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat

class MenuView(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs), PauseableGameView {

    /**
     * Decoded once at construction; its pixel size is used to centre the ship in onDraw.
     */
    private val shipBitmap: Bitmap = BitmapFactory.decodeResource(resources, R.drawable.player_ship)
    /**
     * Vertical offset in pixels from the view centre, changed by animationRunnable.
     */
    private var shipY = 0f
    /**
     * Step per tick; its sign flips once shipY passes ±50. Starting at 0 with step 5, shipY
     * reaches 55 before the check flips the step to -5, so the swing runs from about -55 to 55.
     */
    private var deltaY = 5f
    /**
     * Bound to the main looper, so ticks and invalidate() run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Decides whether animationRunnable reposts itself; resumeGame and unlockInput check it so
     * they never post a second loop alongside a running one.
     */
    private var isAnimating = true
    /**
     * Set only by dispose and never cleared; onDraw, onTouchEvent and the lifecycle methods return
     * early once it is true.
     */
    private var isDisposed = false
    /**
     * While true, ACTION_DOWN is consumed without reaching any button.
     */
    private var inputLocked = false
    /**
     * When non-null, onDraw shows this text in a panel near the top.
     */
    private var statusMessage: String? = null

    // Rectángulos para los botones
    private val startButtonRect = RectF()
    /**
     * Like startButtonRect, these are filled in onDraw from the current size and density and read
     * by onTouchEvent; they stay empty until the first draw.
     */
    private val continueButtonRect = RectF()
    private val exitButtonRect = RectF()
    private val settingsButtonRect = RectF()
    private val helpButtonRect = RectF()
    private val soundToggleButtonRect = RectF()

    /**
     * Local state that is flipped on tap and passed to MainActivity.toggleSound; the initial true
     * is not read from MainActivity.
     */
    private var soundEnabled = true

    // Paints para diferentes elementos
    private val circlePaint = Paint().apply {
        // The fill is transparent, so the circles drawn behind the icons leave no mark; only the
        // icon drawables and the sound label show.
        color = Color.TRANSPARENT
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val buttonPaint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val buttonTextPaint = Paint().apply {
        color = Color.BLACK
        textSize = 30f
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    // Paints para el overlay de mensajes de estado
    private val statusPanelPaint = Paint().apply {
        // Black at alpha 190 of 255, about 75% opaque.
        color = Color.argb(190, 0, 0, 0)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val statusTextPaint = Paint().apply {
        color = Color.WHITE
        textSize = 34f
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
    }

    // Drawables para iconos (deben estar en res/drawable/)
    private val settingsDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_settings)
    /**
     * getDrawable can return null; onDraw skips any icon whose drawable is null.
     */
    private val helpDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_help)
    private val soundOnDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_sound_on)
    private val soundOffDrawable: Drawable? = ContextCompat.getDrawable(context, R.drawable.ic_sound_off)

    /**
     * Each run moves the ship one step, redraws and reposts itself after 30 ms, about 33 frames
     * per second; when isAnimating is false it returns without reposting, which ends the loop.
     */
    private val animationRunnable = object : Runnable {
        override fun run() {
            if (isDisposed) return
            if (isAnimating) {
                shipY += deltaY
                // The check runs after the step, which is why the ship overshoots ±50 by one step.
                if (shipY > 50f || shipY < -50f) {
                    deltaY *= -1
                }
                invalidate()
                handler.postDelayed(this, 30)
            }
        }
    }

    init {
        isClickable = true
        isFocusable = true
        // Posting the first tick here starts the animation without any call to resumeGame.
        handler.post(animationRunnable)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (isDisposed) return
        // Painting the whole canvas black each frame covers the previous frame.
        canvas.drawColor(Color.BLACK)

        // Dibuja la nave centrada
        val x = width / 2f - shipBitmap.width / 2f
        // Subtracting half the bitmap size centres it; shipY then shifts it up or down.
        val y = height / 2f - shipBitmap.height / 2f + shipY
        canvas.drawBitmap(shipBitmap, x, y, null)

        // Sizes are in dp scaled by density; with density 2 the buttons are 300 by 150 px with 50
        // px gaps.
        val density = resources.displayMetrics.density
        val buttonWidth = 150f * density
        val buttonHeight = 75f * density
        val buttonSpacing = 25f * density
        // Puts the row's top edge so that its bottom sits 50 dp above the view's bottom.
        val yPosHorizontalButtons = height - buttonHeight - (50f * density)

        // --- Boton Iniciar Juego ---
        val totalHorizontalButtonWidth = (buttonWidth * 3) + (buttonSpacing * 2)
        // Centres three buttons and two gaps. With width 1080 and density 2 the total is 1000 px,
        // so startXPos is 40.
        val startXPos = (width - totalHorizontalButtonWidth) / 2f

        startButtonRect.set(
            startXPos,
            yPosHorizontalButtons,
            startXPos + buttonWidth,
            yPosHorizontalButtons + buttonHeight
        )
        canvas.drawRoundRect(startButtonRect, 25f * density, 25f * density, buttonPaint)
        // drawText takes the baseline as y, so adding 10 dp lowers the text to look centred in the
        // button.
        canvas.drawText("INICIAR", startButtonRect.centerX(), startButtonRect.centerY() + 10f * density, buttonTextPaint)

        // --- Boton Continuar Juego ---
        continueButtonRect.set(
            startXPos + buttonWidth + buttonSpacing,
            yPosHorizontalButtons,
            startXPos + (buttonWidth * 2) + buttonSpacing,
            yPosHorizontalButtons + buttonHeight
        )
        canvas.drawRoundRect(continueButtonRect, 25f * density, 25f * density, buttonPaint)
        canvas.drawText("CONTINUAR", continueButtonRect.centerX(), continueButtonRect.centerY() + 10f * density, buttonTextPaint)

        // --- Boton Salir del Juego ---
        exitButtonRect.set(
            startXPos + (buttonWidth * 2) + (buttonSpacing * 2),
            yPosHorizontalButtons,
            startXPos + (buttonWidth * 3) + (buttonSpacing * 2),
            yPosHorizontalButtons + buttonHeight
        )
        canvas.drawRoundRect(exitButtonRect, 25f * density, 25f * density, buttonPaint)
        canvas.drawText("SALIR", exitButtonRect.centerX(), exitButtonRect.centerY() + 10f * density, buttonTextPaint)

        // --- Botones verticales (circulares) a la derecha superior ---
        val circleButtonDiameter = 80f * density
        val verticalButtonSpacing = 10f * density
        // The column sits 10 dp from the right edge; each next button is 90 dp lower, 80 dp
        // diameter plus 10 dp spacing.
        val rightMarginX = width - circleButtonDiameter - (10f * density)
        var currentYForVerticalButtons = 10f * density

        // Boton Configuracion
        settingsButtonRect.set(
            rightMarginX,
            currentYForVerticalButtons,
            rightMarginX + circleButtonDiameter,
            currentYForVerticalButtons + circleButtonDiameter
        )
        // The touch target is the whole square rect, including the corners outside the drawn
        // circle.
        canvas.drawCircle(settingsButtonRect.centerX(), settingsButtonRect.centerY(), circleButtonDiameter / 2f, circlePaint)
        settingsDrawable?.let {
            // Icon sizes differ per button, 70, 40 and 50 dp, each centred in the same 80 dp box.
            val iconSize = 70f * density
            val iconX = settingsButtonRect.centerX() - iconSize / 2f
            val iconY = settingsButtonRect.centerY() - iconSize / 2f
            it.setBounds(iconX.toInt(), iconY.toInt(), (iconX + iconSize).toInt(), (iconY + iconSize).toInt())
            it.draw(canvas)
        }
        currentYForVerticalButtons += circleButtonDiameter + verticalButtonSpacing

        // Boton Ayuda
        helpButtonRect.set(
            rightMarginX,
            currentYForVerticalButtons,
            rightMarginX + circleButtonDiameter,
            currentYForVerticalButtons + circleButtonDiameter
        )
        canvas.drawCircle(helpButtonRect.centerX(), helpButtonRect.centerY(), circleButtonDiameter / 2f, circlePaint)
        helpDrawable?.let {
            val iconSize = 40f * density
            val iconX = helpButtonRect.centerX() - iconSize / 2f
            val iconY = helpButtonRect.centerY() - iconSize / 2f
            it.setBounds(iconX.toInt(), iconY.toInt(), (iconX + iconSize).toInt(), (iconY + iconSize).toInt())
            it.draw(canvas)
        }
        currentYForVerticalButtons += circleButtonDiameter + verticalButtonSpacing

        // Boton de sonido con estado en texto
        soundToggleButtonRect.set(
            rightMarginX,
            currentYForVerticalButtons,
            rightMarginX + circleButtonDiameter,
            currentYForVerticalButtons + circleButtonDiameter
        )
        canvas.drawCircle(soundToggleButtonRect.centerX(), soundToggleButtonRect.centerY(), circleButtonDiameter / 2f, circlePaint)

        (if (soundEnabled) soundOnDrawable else soundOffDrawable)?.let {
            val iconSize = 50f * density
            val iconX = soundToggleButtonRect.centerX() - iconSize / 2f
            val iconY = soundToggleButtonRect.centerY() - iconSize / 2f
            it.setBounds(iconX.toInt(), iconY.toInt(), (iconX + iconSize).toInt(), (iconY + iconSize).toInt())
            it.draw(canvas)
        }

        val soundLabel = if (soundEnabled) "On" else "Off"
        // The baseline is 40 dp below the centre, on the bottom edge of the 80 dp box.
        canvas.drawText("Sonido $soundLabel", soundToggleButtonRect.centerX(),
            soundToggleButtonRect.centerY() + 40f * density, buttonTextPaint)

        // Overlay compacto para mensajes de estado
        statusMessage?.let {
            // A 360 by 82 dp panel centred horizontally and 34 dp from the top; a new RectF is
            // built on each draw while a message is set.
            val panelWidth = 360f * density
            val panelHeight = 82f * density
            val panelRect = RectF(
                width / 2f - panelWidth / 2f,
                34f * density,
                width / 2f + panelWidth / 2f,
                34f * density + panelHeight
            )
            canvas.drawRoundRect(panelRect, 18f * density, 18f * density, statusPanelPaint)
            canvas.drawText(
                it,
                panelRect.centerX(),
                panelRect.centerY() + 11f * density,
                statusTextPaint
            )
        }
    }

    /**
     * Only ACTION_DOWN is handled. Buttons are tested in the order start, continue, exit,
     * settings, help, sound, and the first match wins. A tap outside every button goes to
     * super.onTouchEvent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isDisposed) return true
        if (event.action == MotionEvent.ACTION_DOWN) {
            // While locked, the event is consumed and never reaches super.
            if (inputLocked) return true

            when {
                // Input is locked before MainActivity is called; the as? cast yields null when the
                // context is not a MainActivity, and the call is then skipped.
                startButtonRect.contains(event.x, event.y) -> {
                    lockInput("Iniciando...")
                    (context as? MainActivity)?.startGameFromMenu()
                    return true
                }

                // Unlike start, continue also stops the animation; unlockInput restarts it.
                continueButtonRect.contains(event.x, event.y) -> {
                    lockInput("Cargando progreso...")
                    stopAnimation()
                    (context as? MainActivity)?.continueGameFromMenu()
                    return true
                }

                // Exit, settings and help do not lock input, so they can be tapped repeatedly.
                exitButtonRect.contains(event.x, event.y) -> {
                    (context as? MainActivity)?.exitGame()
                    return true
                }

                settingsButtonRect.contains(event.x, event.y) -> {
                    (context as? MainActivity)?.openSettings()
                    return true
                }

                helpButtonRect.contains(event.x, event.y) -> {
                    (context as? MainActivity)?.openHelp()
                    return true
                }

                soundToggleButtonRect.contains(event.x, event.y) -> {
                    // The flip happens first so toggleSound receives the new value.
                    soundEnabled = !soundEnabled
                    (context as? MainActivity)?.toggleSound(soundEnabled)
                    invalidate()
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

    // Metodos para controlar el ciclo de vida del MenuView
    override fun pauseGame() {
        // Removing the pending tick stops the loop at once instead of on its next run.
        if (isDisposed) return
        isAnimating = false
        handler.removeCallbacks(animationRunnable)
    }

    override fun resumeGame() {
        if (isDisposed) return
        // Without this guard a second loop would run in parallel and double the bob speed.
        if (!isAnimating) {
            isAnimating = true
            handler.post(animationRunnable)
        }
    }

    override fun resetGame() {
        if (isDisposed) return
        // Clears the lock and re-centres the ship, but leaves statusMessage and the animation
        // state as they are.
        inputLocked = false
        shipY = 0f
        deltaY = 5f
        invalidate()
    }

    /**
     * Bloquea los toques y muestra un mensaje de estado opcional.
     */
    fun lockInput(message: String? = null) {
        // A null message sets the lock without drawing a panel.
        if (isDisposed) return
        inputLocked = true
        statusMessage = message
        invalidate()
    }

    /**
     * Undoes lockInput and also restarts the animation if continue or pauseGame stopped it.
     */
    fun unlockInput() {
        if (isDisposed) return
        inputLocked = false
        statusMessage = null
        if (!isAnimating) {
            isAnimating = true
            handler.post(animationRunnable)
        }
        invalidate()
    }

    fun stopAnimation() {
        pauseGame()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // dispose is one-way, so after detaching this instance stays inert even if it is attached
        // again.
        dispose()
    }

    override fun dispose() {
        if (isDisposed) return
        isDisposed = true
        isAnimating = false
        // A null token removes every callback and message on this handler, including any pending
        // tick.
        handler.removeCallbacksAndMessages(null)
    }
}
