package com.soldelio.guanelfi

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import gameserver.GameServer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The stand-in game server of stubs/, on loopback; the app is pointed at it by its setting. */
object Server {
    /**
     * Creates versiones first so host() can copy the version file into it.
     */
    val root: File = File("target/server-root").apply { File(this, "versiones").mkdirs() }
    val versionFile = File(root, "versiones/versionInfo.json")
    /**
     * Starts at 0; after the first start it holds the port read back from the url, so a restart
     * after down() reuses the same address.
     */
    private var port = 0
    private var server: GameServer? = null

    fun up() {
        if (server != null) return
        server = GameServer(root, port).start().also {
            port = it.url.substringAfterLast(':').trimEnd('/').toInt()
            // The app reads its server address from this property.
            System.setProperty("guanelfi.server.url", it.url)
        }
    }

    fun down() {
        // up() first, so down() on a server never started still leaves the port known.
        up()
        server?.stop()
        server = null
    }
}

abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Fetched on every access, since recreating the activity replaces the instance.
     */
    val activity: MainActivity
        get() {
            var current: MainActivity? = null
            scenario.onActivity { current = it }
            return current!!
        }

    @Before
    fun host() {
        // Robolectric, the host, is told about media so MediaPlayer.create answers as on a device.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        // A fresh copy before each test undoes version edits made by earlier tests.
        File("stubs/server/versiones/versionInfo.json").copyTo(Server.versionFile, overwrite = true)
        Server.up()
    }

    @After
    fun close() {
        // Tests that never launch have no scenario to close.
        if (::scenario.isInitialized) scenario.close()
    }

    fun launch(debugLevel: Int? = null, loggedInAs: Int? = null, debuggable: Boolean = true): MainActivity {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        loggedInAs?.let {
            // commit writes synchronously, so the login state is stored before the activity reads
            // it.
            app.getSharedPreferences("UserPreferences", 0).edit()
                .putBoolean("isUserLoggedIn", true).putInt("user_id", it).commit()
        }
        val intent = Intent(app, MainActivity::class.java)
        if (debugLevel != null) {
            if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
            intent.putExtra("debug_level", debugLevel)
        }
        scenario = ActivityScenario.launch(intent)
        settle()
        return activity
    }

    /** Runs the main looper until [done] holds, letting network threads answer meanwhile. */
    fun settle(done: () -> Boolean = { true }) {
        // Gives up after 10 s, polling every 20 ms.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            compose.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // A real sleep lets network threads answer between passes.
            Thread.sleep(20)
        }
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The level on screen, or 0 outside the levels. */
    fun screenLevel(): Int = (activity.currentScreen as? MainActivity.Screen.Game)?.level ?: 0

    fun gameView(): View = shown { it is PauseableGameView && it !is MenuView }

    fun menuView(): MenuView = shown { it is MenuView } as MenuView

    /** The view that [match] picks, once Compose has put it on screen. */
    fun shown(match: (View) -> Boolean): View {
        var view: View? = null
        // Searches again on each pass, since Compose may add the view later.
        settle { view = find(match = match); view != null }
        return view!!
    }

    fun find(root: View = activity.window.decorView, match: (View) -> Boolean): View? {
        if (match(root)) return root
        // Depth first; the first match in child order wins.
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    fun tap(view: View, x: Float, y: Float) = touch(view, MotionEvent.ACTION_DOWN, x, y)

    /** One game frame (the levels move and collide inside onDraw); returns where each text was drawn. */
    fun frame(view: View): Map<String, PointF> {
        // The levels time their shots and spawns by the wall clock, so a frame lets some real time pass.
        Thread.sleep(4)
        // Each frame also moves the main looper 23 ms ahead.
        advance(23)
        val texts = mutableMapOf<String, PointF>()
        // Only drawText calls are recorded; a text drawn twice keeps its last position.
        view.draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts[text] = PointF(x, y)
            }
        })
        return texts
    }
}

/** Reads or writes a private field of the program's objects, for the tests' set-ups and checks. */
fun Any.field(vararg names: String): Any? {
    // Takes the first name the class itself declares; inherited fields are not seen, and no match
    // throws NoSuchElementException.
    val f = names.firstNotNullOf { n -> runCatching { javaClass.getDeclaredField(n) }.getOrNull() }
    f.isAccessible = true
    return f.get(this)
}

fun Any.setField(name: String, value: Any?) {
    // Only fields the object's own class declares can be set.
    javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
}

/**
 * Picks the first method with that name and argument count, ignoring parameter types.
 */
fun Any.call(name: String, vararg args: Any): Any? =
    javaClass.declaredMethods.first { it.name == name && it.parameterCount == args.size }
        .apply { isAccessible = true }.invoke(this, *args)

/** Registers a user on the stand-in server through the app's own client; returns its id. */
fun account(email: String): Int = runBlocking {
    // The registration's answer is ignored, so an email already registered still logs in with
    // "secreta".
    RetrofitClient.instance.registerUser(RegisterRequest(email.substringBefore('@'), email, "secreta"))
    // Fails the test if the login has no body or no id.
    RetrofitClient.instance.loginUser(LoginRequest(email, "secreta")).body()!!.user_id!!
}

/**
 * null when the answer has no body, as when nothing is saved.
 */
suspend fun savedLevel(userId: Int): Int? = RetrofitClient.instance.loadProgress(LoadProgressRequest(userId)).body()?.level
