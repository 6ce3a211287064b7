package com.soldelio.guanelfi.models

/**
 * A falling big-bullet pick-up left by a special enemy; catching it arms the player with missiles.
 */
data class BalaGrande(
    var x: Float,
    var y: Float,
    val width: Float,
    val height: Float,
    var speed: Float
)
