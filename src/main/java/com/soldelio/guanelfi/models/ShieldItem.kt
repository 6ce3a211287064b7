package com.soldelio.guanelfi.models

/**
 * A falling shield pick-up; catching it activates the player's shield.
 */
data class ShieldItem(
    var x: Float,
    var y: Float,
    val width: Float,
    val height: Float,
    var speed: Float
)
