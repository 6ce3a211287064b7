package com.soldelio.guanelfi.models

// Enum para los tipos de enemigos
enum class EnemyType9(val initialHealth: Int) {
    /**
     * Each constant's number is the health an Enemy9 of that kind starts with.
     */
    NORMAL9(30),
    NEW_ENEMY9(60),
    SPECIAL_ENEMY9(80),
    ZIGZAG_ENEMY9(130),
    SPIRAL_ENEMY9(160)
}
