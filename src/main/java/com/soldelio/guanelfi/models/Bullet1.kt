/*
 * Same state as Bullet, plus a hasImage flag that defaults to false.
 */
package com.soldelio.guanelfi.models

data class Bullet1(
    var x: Float,
    var y: Float,
    val width: Float,
    val height: Float,
    var speed: Float,
    var dy: Float = 0f,
    var hasImage: Boolean = false
)
