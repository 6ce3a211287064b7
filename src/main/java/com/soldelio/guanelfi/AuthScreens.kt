/*
 * Two Compose screens, login and registration, that only collect what the user types and hand it
 * to callbacks. Each screen keeps its field values in rememberSaveable state, so the values
 * survive the activity being recreated. A button press passes the current values to onLogin or
 * onRegister, and the caller decides what happens next. The caller also supplies errorMessage,
 * successMessage and isLoading, which the screens only display. AuthForm lays out the shared title
 * and centered column, and AuthField draws one single-line outlined field that can mask its text.
 */
package com.soldelio.guanelfi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Pantalla de inicio de sesión: los campos quedan aquí; validar y autenticar es cosa de onLogin.
 */
@Composable
fun LoginScreen(
    onLogin: (String, String) -> Unit,
    onRegister: () -> Unit,
    errorMessage: String?,
    isLoading: Boolean
) {
    // Starts empty and is owned by this composable; the caller sees the value only through the
    // onLogin arguments.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    AuthForm("Iniciar sesión") {
        AuthField(email, { email = it }, "Correo electrónico")
        AuthField(password, { password = it }, "Contraseña", hidden = true)
        // A null message draws nothing, so the caller clears the error by passing null.
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (isLoading) CircularProgressIndicator()
        // While isLoading is true the main button is disabled, which blocks a second submission
        // until the caller reports the answer.
        Button(onClick = { onLogin(email, password) }, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
            Text("Entrar")
        }
        TextButton(onClick = onRegister) { Text("¿No tienes cuenta? Regístrate") }
    }
}

/**
 * Pantalla de registro: los campos quedan aquí; validar y crear la cuenta es cosa de onRegister.
 */
@Composable
fun RegisterScreen(
    onRegister: (String, String, String) -> Unit,
    onBackToLogin: () -> Unit,
    errorMessage: String?,
    isLoading: Boolean,
    successMessage: String?
) {
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    AuthForm("Crear cuenta") {
        AuthField(username, { username = it }, "Nombre de usuario")
        AuthField(email, { email = it }, "Correo electrónico")
        AuthField(password, { password = it }, "Contraseña", hidden = true)
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Error and success are independent, so both lines show if the caller passes both.
        successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        if (isLoading) CircularProgressIndicator()
        Button(
            onClick = { onRegister(username, email, password) },
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Registrarse") }
        TextButton(onClick = onBackToLogin) { Text("Volver a iniciar sesión") }
    }
}

/**
 * Puts the title first and then the caller's content in a padded column centered on both axes,
 * filling the whole surface.
 */
@Composable
private fun AuthForm(title: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, style = MaterialTheme.typography.headlineMedium)
            content()
        }
    }
}

/**
 * The label is drawn as Text, which lets the tests find a field by its label; hidden masks the
 * shown characters but not the value passed on.
 */
@Composable
private fun AuthField(value: String, onValueChange: (String) -> Unit, label: String, hidden: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth()
    )
}
