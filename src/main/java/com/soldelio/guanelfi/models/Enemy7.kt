/*
 * Mutable state for one enemy: position, speed, firing timers, stop flag and health taken from its
 * EnemyType7.
 */
package com.soldelio.guanelfi.models

/**
 * Both health and maxHealth default to type.initialHealth, and the type defaults to NORMAL7, so
 * the enemy starts at full health.
 */
data class Enemy7(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var speed: Float,
    var lastFireTime: Long,
    var fireCount: Int = 0,
    val type: EnemyType7 = EnemyType7.NORMAL7,
    var health: Int = type.initialHealth,
    val maxHealth: Int = type.initialHealth,
    var isStopped: Boolean = false,
    var lastDiagonalShotTime: Long = 0L
)
