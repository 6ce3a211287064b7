/*
 * Mutable state for one enemy: position, size, speed, firing and health.
 */
package com.soldelio.guanelfi.models

/**
 * If isNewEnemy is true, maxHealth defaults to 2, otherwise 1, and health starts equal to it.
 */
data class Enemy(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var speed: Float,
    var lastFireTime: Long,
    var fireCount: Int = 0,
    val isNewEnemy: Boolean = false,
    val maxHealth: Int = if (isNewEnemy) 2 else 1,
    var health: Int = maxHealth
)
