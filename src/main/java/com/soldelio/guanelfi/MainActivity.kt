/*
 * Hosts the whole app in one Compose activity that switches between login, registration, a menu
 * view and fifteen numbered level views according to the observable currentScreen state.
 * Navigation methods called from the hosted views pause the current view and show a full-screen
 * ad. When the ad finishes, they run on the UI thread to dispose the old view, persist the level
 * index locally (and remotely when a user id exists), bump a session token and set the new screen.
 * isProcessingTransition lets only one such transition run at a time, and each ad path pairs a
 * main-looper watchdog with a shared AtomicBoolean to bound how long navigation can wait.
 * Lifecycle callbacks and the back dialog pause, resume and save around these transitions.
 */
package com.soldelio.guanelfi

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.soldelio.guanelfi.ui.theme.GuanelfiTheme
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Suppress("PrivatePropertyName")
class MainActivity : ComponentActivity() {

    /**
     * Read by onResume to keep the game paused while an ad covers the activity, and by the level
     * factory to pause a freshly built view; inside the two show methods it is only ever cleared,
     * on a thrown show() or a missing ad.
     */
    internal var isShowingFullScreenAd = false
    /**
     * Stays 0 until a level is entered in this instance; onContinueToNextLevel takes the larger of
     * it and the visible level, and onPause saves it only when it is positive.
     */
    internal var currentGameViewIndex = 0
    /**
     * Target of every pause, resume and reset call; on the menu screen it holds the MenuView
     * itself, and detachCurrentGameView nulls it after disposing.
     */
    internal var currentGameView: PauseableGameView? = null
    internal var menuView: MenuView? = null

    /**
     * Filled by the load callbacks, cleared on load failure, and read once at the start of each
     * show call.
     */
    internal var rewardedAd: RewardedAd? = null
    internal var interstitialAd: InterstitialAd? = null
    /**
     * Set by each navigation entry point and released in the UI-thread finally block after the
     * ad's onDone, or by loadGameProgress when no user id is stored; while true, new transitions
     * are ignored and onResume does not resume the game.
     */
    internal var isProcessingTransition = false

    /**
     * Created and asked to check for an update at the very start of onCreate, before the start
     * screen is chosen.
     */
    private lateinit var updateManager: UpdateManager

    // Estados actualizados con Compose state
    internal var isUserLoggedIn by mutableStateOf(false)
    /**
     * Passed straight into the login and register screens, so assigning them from any method
     * recomposes those screens with the new text or spinner state.
     */
    internal var loginErrorMessage: String? by mutableStateOf(null)
    internal var registerErrorMessage: String? by mutableStateOf(null)
    internal var isLoading by mutableStateOf(false)
    internal var isRegistering by mutableStateOf(false)
    /**
     * Drives the when inside setContent; each navigation method writes it last, after the old view
     * is disposed and the index and token are updated.
     */
    internal var currentScreen: Screen by mutableStateOf(Screen.Login)

    // Mensaje de éxito en registro
    private var registerSuccessMessage: String? by mutableStateOf(null)

    // Token que cambia en cada transición de nivel; fuerza a `key(...)` a recrear la vista
    // del nivel aunque el nivel sea el mismo (p. ej., reintento después de game over).
    private var gameSessionToken: Long by mutableStateOf(0L)

    /**
     * Called by the level transition paths just before they set the new screen, so the key in the
     * Game branch differs from the previous entry.
     */
    private fun bumpGameSessionToken() {
        gameSessionToken = System.nanoTime()
    }

    /**
     * Clamps to the fifteen existing levels: 0 or -3 become 1, and 16 becomes 15.
     */
    private fun safeLevel(raw: Int): Int = raw.coerceIn(1, 15)

    /**
     * Returns at once when nothing is tracked, logs and swallows dispose failures, and always
     * clears the reference in finally, so later pause or resume calls cannot reach a disposed
     * view; on the menu screen this disposes the MenuView.
     */
    private fun detachCurrentGameView(reason: String) {
        val view = currentGameView ?: return
        try {
            Log.d("MainActivity", "Detaching ($reason): ${view::class.java.simpleName}")
            view.dispose()
        } catch (e: Exception) {
            Log.e("MainActivity", "detachCurrentGameView failed ($reason)", e)
        } finally {
            // Evita arrastrar estados basura entre nivel/menu.
            currentGameView = null
        }
    }

    /**
     * Game is a data class, so two Game values with the same level are equal; replaying a level
     * therefore relies on the session token, not on the screen value, to rebuild the view.
     */
    sealed class Screen {
        object Login : Screen()
        object Register : Screen()
        object Menu : Screen()
        data class Game(val level: Int) : Screen()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        updateManager = UpdateManager(this)
        updateManager.checkForUpdate()

        // The stored login flag chooses the start screen: true opens the menu, and false or a
        // missing key opens login.
        val sharedPref = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
        isUserLoggedIn = sharedPref.getBoolean("isUserLoggedIn", false)
        currentScreen = if (isUserLoggedIn) Screen.Menu else Screen.Login

        // Debug-only shortcut: permite cargar un nivel especifico desde intent.
        val isDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Only on debuggable builds: a debug_level extra of 1..15 marks the user logged in for
        // this session and opens that level directly, while the default -1 or any out-of-range
        // value keeps the normal start screen.
        if (isDebuggable) {
            val debugLevel = intent.getIntExtra("debug_level", -1)
            if (debugLevel in 1..15) {
                isUserLoggedIn = true
                currentScreen = Screen.Game(debugLevel)
            }
        }

        // SDK initialisation starts with an empty completion callback, and both ads are requested
        // immediately so one may already be loaded by the first transition.
        MobileAds.initialize(this) {}

        loadInterstitialAd()
        loadRewardedAd()

        // The when is re-evaluated whenever currentScreen or another read state changes; each
        // branch also sets the orientation and system bar visibility on every recomposition.
        setContent {
            GuanelfiTheme {
                when (val screen = currentScreen) {
                    Screen.Login -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        LoginScreen(
                            onLogin = { email, password -> loginUser(email, password) },
                            onRegister = { currentScreen = Screen.Register },
                            errorMessage = loginErrorMessage,
                            isLoading = isLoading
                        )
                        // Restores the bars, which the landscape menu and level branches hide.
                        showSystemUI()
                    }

                    Screen.Register -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        RegisterScreen(
                            onRegister = { username, email, password ->
                                registerUser(username, email, password)
                            },
                            onBackToLogin = { currentScreen = Screen.Login },
                            errorMessage = registerErrorMessage,
                            isLoading = isRegistering,
                            successMessage = registerSuccessMessage
                        )
                        showSystemUI()
                    }

                    Screen.Menu -> {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        // The factory runs once per entry into the Menu branch, while update runs
                        // on recomposition and only re-points both references to the same menu
                        // view.
                        AndroidView(
                            factory = { context ->
                                MenuView(context).also {
                                    menuView = it
                                    currentGameView = it
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            update = { view ->
                                // Solo sincronizar referencias.
                                menuView = view
                                currentGameView = view
                            }
                        )
                        hideSystemUI()
                    }

                    is Screen.Game -> {
                        // El efecto se dispara una vez por nivel navegado.
                        LaunchedEffect(screen.level) {
                            // Keyed by level alone, so a same-level retry that changes only the
                            // token does not run it again.
                            syncCurrentGameViewIndex(screen)
                        }
                        // El token de sesión fuerza a recrear la vista aunque el nivel no cambie.
                        key(screen.level, gameSessionToken) {
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            // Inside key(level, token), a changed token discards this AndroidView
                            // and calls the factory again; the safe cast leaves currentGameView
                            // null when the factory gets the placeholder View back.
                            AndroidView(
                                factory = { context ->
                                    Log.d("MainActivity", "â˜… Creando GameView nivel ${screen.level}")
                                    createGameView(context, screen.level).also { view ->
                                        currentGameView = view as? PauseableGameView
                                        // Si ya hay un anuncio mostrándose, pausar explícitamente el juego.
                                        if (isShowingFullScreenAd) {
                                            currentGameView?.pauseGame()
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxSize(),
                                update = { _ -> }
                            )
                            hideSystemUI()
                        }
                    }
                }
            }
        }

        enableEdgeToEdge()
    }

    /**
     * Maps levels 1..15 to their view classes; an out-of-range level or a constructor exception
     * switches currentScreen to Menu and returns an empty View, so the factory still receives a
     * view while the next recomposition shows the menu.
     */
    private fun createGameView(context: Context, level: Int): View {
        return try {
            when (level) {
                1 -> GameView(context)
                2 -> GameView2(context)
                3 -> GameView3(context)
                4 -> Gameview4(context)
                5 -> Gameview5(context)
                6 -> Gameview6(context)
                7 -> Gameview7(context)
                8 -> Gameview8(context)
                9 -> Gameview9(context)
                10 -> Gameview10(context)
                11 -> Gameview11(context)
                12 -> Gameview12(context)
                13 -> Gameview13(context)
                14 -> Gameview14(context)
                15 -> Gameview15(context)
                else -> {
                    Log.d("MainActivity", "Level $level out of range -> Menu")
                    currentScreen = Screen.Menu
                    View(context)
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error creating GameView$level", e)
            currentScreen = Screen.Menu
            View(context)
        }
    }

    /**
     * Blank email or password sets the error text without any network work; otherwise attemptLogin
     * runs on the IO dispatcher in the lifecycle scope, which is cancelled when the activity is
     * destroyed.
     */
    private fun loginUser(email: String, password: String) {
        if (email.isNotBlank() && password.isNotBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                attemptLogin(email, password)
            }
        } else {
            loginErrorMessage = "Por favor, completa todos los campos."
        }
    }

    /**
     * Same blank-field check as login; RegisterUserCoroutine is built with this activity and
     * invoked with the launched CoroutineScope as its argument.
     */
    private fun registerUser(username: String, email: String, password: String) {
        if (username.isNotBlank() && email.isNotBlank() && password.isNotBlank()) {
            lifecycleScope.launch(Dispatchers.IO) { RegisterUserCoroutine(username, email, password, this@MainActivity)(this) }
        } else {
            registerErrorMessage = "Por favor, completa todos los campos."
        }
    }

    /**
     * Clears every key in UserPreferences, including the login flag and user_id, but leaves
     * GamePreferences, so the saved level index survives logout; the view is disposed before the
     * screen changes.
     */
    fun logoutUser() {
        val sharedPref = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
        sharedPref.edit().clear().apply()
        isUserLoggedIn = false
        detachCurrentGameView("logout")
        currentScreen = Screen.Login
    }

    /**
     * Remote saving needs a positive user_id; a missing id (default 0) returns silently, and the
     * local index is written separately by saveCurrentGameViewIndex.
     */
    private fun saveGameProgress(level: Int) {
        val userId = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
        if (userId <= 0) return
        lifecycleScope.launch(Dispatchers.IO) {
            SaveGameProgressCoroutine(userId, level)(this)
        }
    }
    /**
     * When no user id is stored, this branch itself unlocks the menu and releases the transition
     * flag set by continueGameFromMenu, because no ad callback will release it on this path.
     */
    private fun loadGameProgress() {
        val userId = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
        if (userId <= 0) {
            Toast.makeText(this, "Inicia sesiÃ³n otra vez para cargar tu progreso.", Toast.LENGTH_SHORT).show()
            menuView?.unlockInput()
            isProcessingTransition = false
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            fetchGameProgress(userId)
        }
    }

    /**
     * Returns 1 when a logged-in user differs from the user who saved the index, for example
     * current id 7 against saved id 4 or no saved id (-1); otherwise it returns the stored index,
     * clamped, or 1 when none was stored.
     */
    internal fun getSavedLocalLevel(): Int {
        val currentUserId = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
        val savedPrefs = getSharedPreferences("GamePreferences", Context.MODE_PRIVATE)
        val savedUserId = savedPrefs.getInt("user_id", -1)
        if (currentUserId > 0 && savedUserId != currentUserId) return 1
        return safeLevel(savedPrefs.getInt("currentGameViewIndex", 1))
    }

    /**
     * The old view is disposed before the index and token change, so the new Game screen gets a
     * fresh view through the key; a requested level 0 is clamped and saved as 1.
     */
    internal fun goToLevel(level: Int, reason: String, saveRemote: Boolean) {
        val safeLevel = safeLevel(level)
        detachCurrentGameView(reason)
        currentGameViewIndex = safeLevel
        saveCurrentGameViewIndex()
        if (saveRemote) saveGameProgress(safeLevel)
        bumpGameSessionToken()
        currentScreen = Screen.Game(safeLevel)
    }

    /**
     * Each call starts a new load; success replaces rewardedAd and failure clears it, so the next
     * show call skips the ad rather than waiting.
     */
    internal fun loadRewardedAd() {
        val rewardedAdUnitId = "ca-app-pub-3940256099942544/5224354917"
        RewardedAd.load(
            this,
            rewardedAdUnitId,
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d("ADS", "Rewarded ad cargado âœ“")
                    rewardedAd = ad
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.e("ADS", "Rewarded ad fallÃ³: ${error.message}")
                    rewardedAd = null
                }
            }
        )
    }

    /**
     * Same load pattern as the rewarded ad, for the interstitial used when starting from the menu.
     */
    internal fun loadInterstitialAd() {
        val interstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712"
        InterstitialAd.load(
            this,
            interstitialAdUnitId,
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    Log.d("ADS", "Interstitial ad cargado âœ“")
                    interstitialAd = ad
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.e("ADS", "Interstitial ad fallÃ³: ${error.message}")
                    interstitialAd = null
                }
            }
        )
    }

    /**
     * The flow can finish through the ad's content callback, the 12 second watchdog, or an
     * immediate fallback when show() throws or no ad is loaded; the callback and watchdog receive
     * the same doneOnce flag that the fallbacks pass to showInterstitialAdDoneOnce.
     */
    private fun showInterstitialAd(onDone: () -> Unit) {
        val doneOnce = AtomicBoolean()

        // Timeout primero; evita que un fallo en show() bloquee la navegacion
        val watchdog = Handler(Looper.getMainLooper())
        val timeout = InterstitialTimeoutRunnable(this, watchdog, doneOnce, onDone)
        // The Handler is bound to the main looper, so the timeout runnable runs on the UI thread.
        watchdog.postDelayed(timeout, 12_000)

        val ad = interstitialAd
        if (ad != null) {
            Log.d("ADS", "Mostrando interstitial...")
            // Registrar callback ANTES de show()
            ad.fullScreenContentCallback = InterstitialAdCallback(
                watchdog,
                timeout,
                this,
                doneOnce,
                onDone
            )

            // Envolver con try/catch para crashes inmediatos
            try {
                ad.show(this)
            } catch (t: Throwable) {
                Log.e("ADS", "Interstitial show() crash", t)
                // On a thrown show() the timer is cancelled and a replacement ad requested before
                // onDone, so the transition continues and a later one may have an ad.
                isShowingFullScreenAd = false
                watchdog.removeCallbacks(timeout)
                loadInterstitialAd()
                showInterstitialAdDoneOnce(doneOnce, onDone)
            }
        } else {
            Log.w("ADS", "Sin interstitial disponible â€” saltando anuncio")
            // Reset de bandera antes de continuar
            watchdog.removeCallbacks(timeout)
            // Here onDone runs before the reload request, the reverse of the thrown-show order.
            isShowingFullScreenAd = false
            showInterstitialAdDoneOnce(doneOnce, onDone)
            loadInterstitialAd()
        }
    }

    /**
     * Returns without calling onDone once the flag is set, so whichever of timeout, callback or
     * fallback arrives second does nothing.
     */
    internal fun showInterstitialAdDoneOnce(doneOnce: AtomicBoolean, onDone: () -> Unit) {
        if (doneOnce.get()) return
        doneOnce.set(true)
        Log.d("ADS", "Interstitial â†’ doneOnce()")
        onDone()
    }

    /**
     * Same structure as the interstitial path but with a 90 second watchdog; the reward listener
     * passed to show() only logs, so navigation does not wait on a reward.
     */
    private fun showRewardedAd(onDone: () -> Unit) {
        val doneOnce = AtomicBoolean()
        val watchdog = Handler(Looper.getMainLooper())

        // Guardar referencia para poder cancelar despues
        val timeout = RewardedAdTimeoutRunnable(this, watchdog, doneOnce, onDone)
        watchdog.postDelayed(timeout, 90_000) // 90s

        val ad = rewardedAd
        if (ad != null) {
            Log.d("ADS", "Mostrando rewarded ad...")

            // Registrar callback ANTES de show()
            ad.fullScreenContentCallback = RewardedAdCallback(
                watchdog,
                timeout,
                this,
                doneOnce,
                onDone
            )

            try {
                ad.show(this) { _ ->
                    Log.d("ADS", "Usuario ganÃ³ recompensa âœ“")
                }
            } catch (t: Throwable) {
                Log.e("ADS", "Rewarded show() crash", t)
                isShowingFullScreenAd = false
                watchdog.removeCallbacks(timeout)
                loadRewardedAd()
                showRewardedAdDoneOnce(doneOnce, onDone)
            }
        } else {
            Log.w("ADS", "Sin rewarded disponible â€” saltando anuncio")

            watchdog.removeCallbacks(timeout)
            isShowingFullScreenAd = false
            showRewardedAdDoneOnce(doneOnce, onDone)
            loadRewardedAd()
        }
    }

    /**
     * Same once-only guard as the interstitial variant, on the rewarded flow's own flag.
     */
    internal fun showRewardedAdDoneOnce(doneOnce: AtomicBoolean, onDone: () -> Unit) {
        if (doneOnce.get()) return
        doneOnce.set(true)
        Log.d("ADS", "Rewarded â†’ doneOnce()")
        onDone()
    }

    /**
     * Takes the higher of the stored index and the visible level, so a stale index cannot send the
     * player backwards: index 3 while on level 5 gives next level 6. From level 15 the next level
     * is 16, so the index is clamped to 15 and saved, while the screen becomes Menu.
     */
    fun onContinueToNextLevel() {
        Log.d(
            "NAV",
            "onContinueToNextLevel: isProcessing=$isProcessingTransition screen=$currentScreen index=$currentGameViewIndex"
        )
        if (isProcessingTransition) {
            Log.w("NAV", "Bloqueado: isProcessingTransition=true")
            return
        }

        // Set before the ad is requested and released only in the finally block after onDone, so
        // taps while the ad is up are ignored.
        isProcessingTransition = true

        val screenLevel = (currentScreen as? Screen.Game)?.level ?: 0
        val currentLevel = maxOf(currentGameViewIndex, screenLevel)
        val nextLevel = currentLevel + 1
        val safeNextLevel = safeLevel(nextLevel)

        Log.d("NAV", "screenLevel=$screenLevel index=$currentGameViewIndex -> nextLevel=$nextLevel")

        // Paused before the ad so the level does not keep running underneath it.
        currentGameView?.pauseGame()

        showRewardedAd {
            Log.d("NAV", "showRewardedAd callback recibido -> nivel $nextLevel")
            // runOnUiThread makes disposal and state writes happen on the main thread whichever
            // path invoked onDone.
            runOnUiThread {
                try {
                    Log.d("NAV", "runOnUiThread: detaching old view")
                    detachCurrentGameView("continue_next_level $currentLevel->$nextLevel")

                    // Aplica la sincronizacion de estado antes de cambiar de pantalla.
                    currentGameViewIndex = safeNextLevel
                    saveCurrentGameViewIndex()

                    // Uses the clamped index, so finishing level 15 saves 15 rather than 16.
                    saveGameProgress(currentGameViewIndex)
                    bumpGameSessionToken()

                    // Si nextLevel supera 15, devolvemos al menu (fin de niveles).
                    val newScreen = if (nextLevel in 1..15) Screen.Game(nextLevel) else Screen.Menu
                    Log.d("NAV", "Cambiando currentScreen -> $newScreen")

                    currentScreen = newScreen
                } catch (e: Exception) {
                    Log.e("NAV", "Excepcion en transicion", e)
                    Toast.makeText(this, "No se pudo cambiar de nivel. Intenta de nuevo.", Toast.LENGTH_LONG).show()
                } finally {
                    // Released even after an exception, so a failed transition does not block all
                    // later ones.
                    isProcessingTransition = false
                    Log.d("NAV", "isProcessingTransition liberado")
                }
            }
        }
    }

    /**
     * Prefers the visible level; off the Game screen it falls back to the index, or 1 when the
     * index is 0. Example: on Game(4) it replays 4 even when the index reads 6.
     */
    fun onContinueToSameLevel() {
        Log.d("NAV", "onContinueToSameLevel: isProcessing=$isProcessingTransition screen=$currentScreen")
        if (isProcessingTransition) return

        isProcessingTransition = true

        // Retry debe usar el nivel visible actual, no el ultimo guardado (que avanza con cada nivel nuevo).
        val screenLevel = (currentScreen as? Screen.Game)?.level
        val levelToReplay = safeLevel(screenLevel ?: if (currentGameViewIndex > 0) currentGameViewIndex else 1)

        currentGameView?.pauseGame()

        showRewardedAd {
            runOnUiThread {
                try {
                    detachCurrentGameView("continue_same_level level=$levelToReplay")

                    currentGameViewIndex = levelToReplay
                    saveCurrentGameViewIndex()

                    saveGameProgress(currentGameViewIndex)
                    bumpGameSessionToken()
                    // Writing an equal Screen.Game value alone does not trigger recomposition
                    // under mutableStateOf's default structural equality; the token bumped above
                    // is what makes the key rebuild the level view.
                    currentScreen = Screen.Game(currentGameViewIndex)

                    Log.d("NAV", "Reintentando nivel: $levelToReplay")
                } catch (e: Exception) {
                    Log.e("NAV", "EXCEPCIÃ“N en retry mismo nivel", e)
                } finally {
                    isProcessingTransition = false
                }
            }
        }
    }

    /**
     * If a transition is already running, this only unlocks the menu input and returns; otherwise
     * it locks the menu, shows an interstitial, and then starts level 1 with a remote save,
     * replacing any saved progress with level 1.
     */
    fun startGameFromMenu() {
        Log.d("NAV", "startGameFromMenu: isProcessing=$isProcessingTransition")
        if (isProcessingTransition) {
            menuView?.unlockInput()
            return
        }

        isProcessingTransition = true
        menuView?.lockInput("Iniciando...")

        showInterstitialAd {
            runOnUiThread {
                try {
                    menuView?.stopAnimation()
                    goToLevel(1, reason = "start_game_from_menu", saveRemote = true)
                    Log.d("NAV", "Iniciando juego desde nivel 1")
                } catch (e: Exception) {
                    Log.e("NAV", "EXCEPCION al iniciar desde menu", e)
                    // Unlocking here keeps the menu usable when the level switch throws, since the
                    // screen stays on the menu.
                    menuView?.unlockInput()
                } finally {
                    isProcessingTransition = false
                }
            }
        }
    }

    /**
     * No ad is shown on this path; isProcessingTransition stays set here, and loadGameProgress
     * clears it itself when no user id is stored.
     */
    fun continueGameFromMenu() {
        Log.d("NAV", "continueGameFromMenu: isProcessing=$isProcessingTransition")
        if (isProcessingTransition) {
            menuView?.unlockInput()
            return
        }

        isProcessingTransition = true
        menuView?.lockInput("Cargando progreso...")
        loadGameProgress()
    }

    fun showMenuView() {
        // Disposing first ensures the menu factory runs against a cleared reference and installs
        // the fresh menu view.
        detachCurrentGameView("show_menu_view")
        currentScreen = Screen.Menu
    }

    fun exitGame() {
        detachCurrentGameView("exit_game")
        // finishAffinity finishes this activity together with the activities below it in the task.
        finishAffinity()
    }

    fun openSettings() {
        Toast.makeText(this, "Ajustes prÃ³ximamente", Toast.LENGTH_SHORT).show()
    }

    fun openHelp() {
        Toast.makeText(this, "Ayuda prÃ³ximamente", Toast.LENGTH_SHORT).show()
    }

    fun toggleSound(enabled: Boolean) {
        Log.d("MainActivity", "Sonido: $enabled")
    }

    override fun onPause() {
        super.onPause()
        // The index is written on every pause once a level has been entered, so a killed process
        // resumes at the last level and a pause at the menu keeps the saved progress.
        if (currentGameViewIndex > 0) saveCurrentGameViewIndex()
        // On the menu screen this pauses the MenuView, since currentGameView points at it there.
        currentGameView?.pauseGame()
    }

    override fun onResume() {
        super.onResume()
        Log.d("MainActivity", "onResume: isShowingAd=$isShowingFullScreenAd isProcessing=$isProcessingTransition currentGameView=${currentGameView?.javaClass?.simpleName}")

        // Solo reanudar si no estamos en medio de un anuncio o transición
        if (!isShowingFullScreenAd && !isProcessingTransition) {
            // Skipped during an ad or transition, so returning from a full-screen ad does not
            // restart the level behind the navigation.
            currentGameView?.resumeGame()
        }
    }
    override fun onDestroy() {
        // Disposed before super.onDestroy, and menuView cleared so the activity no longer holds
        // the menu view.
        detachCurrentGameView("activity_destroy")
        menuView = null
        super.onDestroy()
    }

    /**
     * Stores the clamped index (0 saved as 1) together with the current user id when one exists,
     * which is what lets getSavedLocalLevel reject another user's progress; with no logged-in id
     * the previously saved user_id is left in place, and apply() writes asynchronously.
     */
    internal fun saveCurrentGameViewIndex() {
        val currentUserId = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
        getSharedPreferences("GamePreferences", Context.MODE_PRIVATE).edit().apply {
            val levelToSave = if (currentGameViewIndex > 0) currentGameViewIndex else 1
            putInt("currentGameViewIndex", safeLevel(levelToSave))
            if (currentUserId > 0) putInt("user_id", currentUserId)
            apply()
        }
    }

    /**
     * Pauses first because the dialog cannot be cancelled by tapping outside, and the game stays
     * paused until one of the three buttons is chosen.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        currentGameView?.pauseGame()

        AlertDialog.Builder(this)
            .setMessage("Â¿QuÃ© te gustarÃ­a hacer?")
            .setCancelable(false)
            .setPositiveButton("Salir") { _, _ ->
                detachCurrentGameView("back_exit")
                finishAffinity()
            }
            .setNeutralButton("Reiniciar") { _, _ ->
                currentGameView?.resetGame()
                detachCurrentGameView("back_restart_to_menu")
                // Only a logged-in user restarts at the menu; before login the login screen stays.
                currentScreen = if (isUserLoggedIn) Screen.Menu else Screen.Login
            }
            .setNegativeButton("Reanudar") { dialog, _ ->
                dialog.dismiss()
                // The view resumes here even though onResume is not called while a dialog is
                // showing.
                currentGameView?.resumeGame()
            }
            .show()
    }

    /**
     * Immersive sticky mode hides the status and navigation bars and hides them again after a
     * swipe reveals them; the layout flags keep content sized as if the bars were absent, so the
     * view does not jump.
     */
    @Suppress("DEPRECATION")
    fun hideSystemUI() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * Drops the hide flags but keeps the layout flags, so the bars reappear over content that
     * keeps its full-screen size.
     */
    fun showSystemUI() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }
}
