/*
 * Stores a Game screen's level as currentGameViewIndex, persists it, then logs it.
 */
package com.soldelio.guanelfi

import android.util.Log

fun MainActivity.syncCurrentGameViewIndex(screen: MainActivity.Screen) {
    // Any screen other than Screen.Game throws ClassCastException here.
    currentGameViewIndex = (screen as MainActivity.Screen.Game).level
    saveCurrentGameViewIndex()
    Log.d("MainActivity", "Synced currentGameViewIndex = ${screen.level}")
}
