/*
 * Drives the account flow end to end: Compose screens typed into by label, the game server
 * answering on loopback, and MainActivity's state and SharedPreferences checked afterwards. The
 * helpers follow the screens' order: register first clicks through from Login, and login assumes
 * the Login screen is showing. Server answers arrive on network threads, so each check after a
 * request waits with settle on an activity field. The final test starts already logged in by
 * writing UserPreferences before launch.
 */
package com.soldelio.guanelfi

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Login, register and logout through the Compose screens and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {
    /**
     * Finds the field by the label text AuthField draws, so it types into whichever screen is
     * currently shown.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    private fun register(username: String, email: String, password: String) {
        compose.onNodeWithText("¿No tienes cuenta? Regístrate").performClick()
        type("Nombre de usuario", username)
        type("Correo electrónico", email)
        type("Contraseña", password)
        compose.onNodeWithText("Registrarse").performClick()
    }

    /**
     * Waits until the app returns to Login, which is where a successful registration leads.
     */
    private fun registered(username: String, email: String) {
        register(username, email, "secreta")
        settle { activity.currentScreen == MainActivity.Screen.Login }
    }

    private fun login(email: String, password: String) {
        type("Correo electrónico", email)
        type("Contraseña", password)
        compose.onNodeWithText("Entrar").performClick()
    }

    @Test
    fun registeredUserLogsInToTheMenu() {
        launch()
        registered("ana", "ana@guanelfi.test")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Registro exitoso"))

        login("ana@guanelfi.test", "secreta")
        settle { activity.currentScreen == MainActivity.Screen.Menu }
        // Login stores its result in UserPreferences; user_id is read with default 0, so a value
        // above 0 proves an id was written.
        val prefs = activity.getSharedPreferences("UserPreferences", 0)
        assertTrue(prefs.getBoolean("isUserLoggedIn", false))
        assertTrue(prefs.getInt("user_id", 0) > 0)
        assertNotNull(prefs.getString("token", null))
        assertNotNull(menuView())
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        launch()
        registered("bea", "bea@guanelfi.test")
        login("bea@guanelfi.test", "otra")
        // The wrong password reaches the server, so the check waits for the error field rather
        // than the screen.
        settle { activity.loginErrorMessage != null }
        compose.onNodeWithText("Contraseña incorrecta.").assertExists()
        assertEquals(MainActivity.Screen.Login, activity.currentScreen)
    }

    @Test
    fun sameEmailAgainShowsTheRefusalOnRegister() {
        launch()
        registered("carla", "carla@guanelfi.test")
        register("carla2", "carla@guanelfi.test", "secreta")
        settle { activity.registerErrorMessage != null }
        compose.onNodeWithText("El correo ya está registrado.").assertExists()
        assertEquals(MainActivity.Screen.Register, activity.currentScreen)
    }

    @Test
    fun emptyFieldsAreRefusedOnBothScreens() {
        launch()
        // No settle precedes the check, so the refusal must appear without waiting for a network
        // answer.
        login("dana@guanelfi.test", "")
        compose.onNodeWithText("Por favor, completa todos los campos.").assertExists()
        register("", "dana@guanelfi.test", "secreta")
        compose.onNodeWithText("Por favor, completa todos los campos.").assertExists()
        compose.onNodeWithText("Volver a iniciar sesión").performClick()
        // "Iniciar sesión" is the Login form's title, so its presence shows that the back button
        // left the Register screen.
        compose.onNodeWithText("Iniciar sesión").assertExists()
    }

    @Test
    fun noServerShowsAConnectionError() {
        launch()
        // The finally block brings the server back up even if settle times out, so later steps and
        // tests find it running.
        Server.down()
        try {
            login("eva@guanelfi.test", "secreta")
            settle { activity.loginErrorMessage != null }
        } finally {
            Server.up()
        }
        assertTrue(activity.loginErrorMessage!!.startsWith("Error de conexión: "))
        // isLoading must drop back to false after the failure, or the login button would stay
        // disabled.
        assertFalse(activity.isLoading)
    }

    @Test
    fun logoutClearsThePreferencesAndShowsLogin() {
        // Writing user id 7 to the preferences alone is enough to open on the Menu; the id is
        // never checked against the server here.
        launch(loggedInAs = 7)
        assertEquals(MainActivity.Screen.Menu, activity.currentScreen)
        activity.logoutUser()
        settle()
        compose.onNodeWithText("Iniciar sesión").assertExists()
        // Logout empties the whole UserPreferences file, not just the login flag.
        assertTrue(activity.getSharedPreferences("UserPreferences", 0).all.isEmpty())
    }
}
