package com.soldelio.guanelfi

fun MainActivity.syncCurrentGameViewIndex(screen: MainActivity.Screen) {
    // The cast throws ClassCastException for any screen other than Game, so callers must pass only
    // Game screens.
    currentGameViewIndex = (screen as MainActivity.Screen.Game).level
    saveCurrentGameViewIndex()
    android.util.Log.d("MainActivity", "Synced currentGameViewIndex = ${(screen as MainActivity.Screen.Game).level}")
}
