/*
 * Holds one Mother's position, size, speed, last fire time and health.
 */
package com.soldelio.guanelfi.models

import android.graphics.Bitmap

/**
 * Health and maxHealth both start at 1200 and bitmap may stay null.
 */
data class Mother(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var speed: Float,
    var lastFireTime: Long = 0,
    var health: Int = 1200,
    var maxHealth: Int = 1200,
    val bitmap: Bitmap? = null
)
