/*
 * Same fields and defaults as BulletMother1: mutable size, required dx and dy, and hasImage false.
 */
package com.soldelio.guanelfi.models

data class BulletMother7(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var speed: Float,
    var dx: Float,
    var dy: Float,
    var hasImage: Boolean = false
)
