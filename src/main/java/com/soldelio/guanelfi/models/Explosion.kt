/*
 * Records an explosion's position, size, start time and duration.
 */
package com.soldelio.guanelfi.models

data class Explosion(var x: Float, var y: Float, var width: Float, var height: Float,
    var startTime: Long, var duration: Long)
