/*
 * Mutable state for one enemy: position, size, speed, health, last fire time and an optional
 * bitmap.
 */
package com.soldelio.guanelfi.models

import android.graphics.Bitmap

/**
 * Health and maxHealth both default to 4000, and bitmap defaults to null.
 */
data class Mother9(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var speed: Float,
    var lastFireTime: Long = 0,
    var health: Int = 4000,
    var maxHealth: Int = 4000,
    val bitmap: Bitmap? = null
)
