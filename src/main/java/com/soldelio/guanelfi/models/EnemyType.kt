/*
 * Gives each enemy type its starting health through initialHealth.
 */
package com.soldelio.guanelfi.models

enum class EnemyType(val initialHealth: Int) {
    NORMAL(10),
    NEW_ENEMY(20),
    SPECIAL_ENEMY(70)
}
