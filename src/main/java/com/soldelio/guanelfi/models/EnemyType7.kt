package com.soldelio.guanelfi.models

// Enum para los tipos de enemigos
enum class EnemyType7(val initialHealth: Int) {
    /**
     * Each constant's number is the health a new enemy of that kind starts with.
     */
    NORMAL7(20),
    NEW_ENEMY7(40),
    SPECIAL_ENEMY7(100)
}
