/*
 * Mutable state for one enemy: position, speed, firing timers, stop flag and health taken from its
 * type.
 */
package com.soldelio.guanelfi.models

/**
 * Both health and maxHealth default to type.initialHealth, so the enemy starts at full health
 * unless either one is passed.
 */
data class Enemy1(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var speed: Float,
    var lastFireTime: Long,
    var fireCount: Int = 0,
    val type: EnemyType = EnemyType.NORMAL,
    var health: Int = type.initialHealth,
    val maxHealth: Int = type.initialHealth,
    var isStopped: Boolean = false,
    var lastDiagonalShotTime: Long = 0L
)
