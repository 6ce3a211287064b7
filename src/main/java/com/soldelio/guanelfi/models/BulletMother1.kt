/*
 * BulletMother's fields plus a hasImage flag that is false when omitted.
 */
package com.soldelio.guanelfi.models

data class BulletMother1(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var speed: Float,
    var dx: Float,
    var dy: Float,
    var hasImage: Boolean = false
)
