/*
 * Holds one enemy's mutable state: position, size, speed, firing timers, health and the parameters
 * of its movement.
 */
package com.soldelio.guanelfi.models

/**
 * Defaults build on earlier parameters, so with the NORMAL9 type health and maxHealth both start
 * at 30, and initialY takes y.
 */
data class Enemy9(var x: Float, var y: Float, var width: Float, var height: Float, var speed: Float,
                  var lastFireTime: Long, var fireCount: Int = 0,  val type: EnemyType9 = EnemyType9.NORMAL9,
                  var health: Int = type.initialHealth,   val maxHealth: Int = type.initialHealth,
                  var initialY: Float = y,   var amplitude: Float = 50f,  var frequency: Float = 0.05f,
                  var angle: Float = 0f,      var isStopped: Boolean = false,var lastDiagonalShotTime: Long = 0L)
