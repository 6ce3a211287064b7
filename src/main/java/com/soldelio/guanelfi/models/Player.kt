package com.soldelio.guanelfi.models

/**
 * Health starts equal to maxHealth at 100; the levels lower it on hits and heal it up to maxHealth.
 */
data class Player(
    var x: Float,
    var y: Float,
    val width: Float,
    val height: Float,
    var speed: Float,
    var health: Int = 100,
    val maxHealth: Int = 100
)
