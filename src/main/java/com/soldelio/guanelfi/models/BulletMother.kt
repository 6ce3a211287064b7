/*
 * Bullet state with mutable size, where dx and dy have no defaults and must always be passed.
 */
package com.soldelio.guanelfi.models

data class BulletMother(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var speed: Float,
    var dx: Float,
    var dy: Float

)
