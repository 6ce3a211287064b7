/*
 * Mutable state for one enemy: position, speed, health and last fire time, with a fixed size and
 * an optional bitmap.
 */
package com.soldelio.guanelfi.models

import android.graphics.Bitmap

/**
 * Health and maxHealth both default to 1200, and bitmap defaults to null.
 */
data class Mother2(
    var x: Float, 
    var y: Float, 
    val width: Float, 
    val height: Float, 
    var speed: Float, 
    var lastFireTime: Long = 0,
    var health: Int = 1200,
    var maxHealth: Int = 1200,
    val bitmap: Bitmap? = null
)
