package com.soldelio.guanelfi

/**
 * A network error still starts a game: play continues from the locally saved level instead of
 * leaving the menu locked.
 */
fun MainActivity.handleLoadProgressFailure(e: Exception) {
    android.util.Log.e("LoadGameProgress", "Error de conexión", e)

    val fallbackLevel = getSavedLocalLevel()
    android.widget.Toast.makeText(
        this,
        "No se pudo sincronizar. Continuando en el nivel $fallbackLevel.",
        android.widget.Toast.LENGTH_LONG,
    ).show()
    goToLevel(fallbackLevel, reason = "load_progress_fallback_level_$fallbackLevel", saveRemote = false)
    isProcessingTransition = false
}
