/*
 * Holds a bullet's mutable position, speed and dy, with fixed width and height.
 */
package com.soldelio.guanelfi.models

data class Bullet(
    var x: Float,
    var y: Float,
    val width: Float,
    val height: Float,
    var speed: Float,
    var dy: Float = 0f
)
