/*
 * Mutable state for one enemy: position, size, speed, health, last fire time, and orbit center,
 * radius, angle and rotation speed.
 */
package com.soldelio.guanelfi.models

/**
 * Health starts at 12000, equal to the read-only maxHealth, unless a caller passes other values.
 */
data class Mother11(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var speed: Float,
    var health: Int = 12000,
    var lastFireTime: Long = 0,
    // Campos para o movimento de órbita (path-following)
    var centerX: Float = 0f,
    var centerY: Float = 0f,
    var orbitRadius: Float = 0f,
    var angle: Float = 0f,
    var rotationSpeed: Float = 0f,
    val maxHealth: Int = 12000
)
