/*
 * Bullet state where dy defaults to zero, dx to -1 and hasImage to false.
 */
package com.soldelio.guanelfi.models

data class Bullet7(
    var x: Float,
    var y: Float,
    val width: Float,
    val height: Float,
    var speed: Float,
    var dy: Float = 0f,
    var dx: Float = -1f,  // movimiento horizontal
    var hasImage: Boolean = false
)
