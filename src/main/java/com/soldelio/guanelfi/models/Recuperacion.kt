package com.soldelio.guanelfi.models

/**
 * A falling recovery pick-up; catching it heals the player.
 */
data class Recuperacion(
    var x: Float,
    var y: Float,
    val width: Float,
    val height: Float,
    var speed: Float
)
