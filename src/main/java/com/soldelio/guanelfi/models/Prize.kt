package com.soldelio.guanelfi.models

/**
 * A falling prize; catching it triggers the level's super power.
 */
data class Prize(
    var x: Float,
    var y: Float,
    val width: Float,
    val height: Float,
    var speed: Float
)
