/*
 * Holds the base sizes, speeds and fire intervals as constants, and turns each size into a scaled
 * dimension using a scale factor the caller supplies. The boss is the only size that is also
 * bounded by the screen.
 */
package com.soldelio.guanelfi

object GameBalance {
    const val PLAYER_SIZE = 78f
    const val ADVANCED_PLAYER_WIDTH = 112f
    const val ADVANCED_PLAYER_HEIGHT = 78f
    const val ENEMY_SIZE = 110f
    const val SPECIAL_ENEMY_SIZE = 122f
    const val BOSS_SPEED = 5.5f
    const val PLAYER_BULLET_WIDTH = 26f
    const val PLAYER_BULLET_HEIGHT = 10f
    const val ENEMY_BULLET_WIDTH = 18f
    const val ENEMY_BULLET_HEIGHT = 10f
    const val BOSS_BULLET_WIDTH = 30f
    const val BOSS_BULLET_HEIGHT = 12f
    const val PICKUP_SIZE = 54f
    const val MISSILE_WIDTH = 46f
    const val MISSILE_HEIGHT = 28f
    const val ORBIT_MISSILE_SIZE = 42f

    const val PLAYER_FIRE_INTERVAL_MS = 500L
    const val ENEMY_FIRE_INTERVAL_MS = 750L
    const val NORMAL_ENEMY_SPEED = 6.5f
    const val FAST_ENEMY_SPEED = 7.5f

    /**
     * Each helper multiplies its base constant by scale; for example, scale 1.5 gives a player
     * size of 78 × 1.5 = 117.
     */
    fun playerSize(scale: Float): Float = PLAYER_SIZE * scale
    fun advancedPlayerWidth(scale: Float): Float = ADVANCED_PLAYER_WIDTH * scale
    fun advancedPlayerHeight(scale: Float): Float = ADVANCED_PLAYER_HEIGHT * scale
    fun enemySize(scale: Float): Float = ENEMY_SIZE * scale
    fun specialEnemySize(scale: Float): Float = SPECIAL_ENEMY_SIZE * scale
    /**
     * Caps 360 × scale at 18% of screen width and at 36% of screen height, takes the smaller
     * result, then floors it at 220; for scale 1 on 1920×1080, the width cap of 345.6 beats the
     * height value of 360, giving 345.6.
     */
    fun bossSize(screenWidth: Int, screenHeight: Int, scale: Float): Float {
        val width = (360f * scale).coerceAtMost(screenWidth * 0.18f)
        val height = (360f * scale).coerceAtMost(screenHeight * 0.36f)
        // The 220 floor overrides the screen caps, so on an 800-wide screen the width cap of 144
        // is raised to 220.
        return minOf(width, height).coerceAtLeast(220f)
    }
    fun playerBulletWidth(scale: Float): Float = PLAYER_BULLET_WIDTH * scale
    fun playerBulletHeight(scale: Float): Float = PLAYER_BULLET_HEIGHT * scale
    fun enemyBulletWidth(scale: Float): Float = ENEMY_BULLET_WIDTH * scale
    fun enemyBulletHeight(scale: Float): Float = ENEMY_BULLET_HEIGHT * scale
    fun bossBulletWidth(scale: Float): Float = BOSS_BULLET_WIDTH * scale
    fun bossBulletHeight(scale: Float): Float = BOSS_BULLET_HEIGHT * scale
    fun missileWidth(scale: Float): Float = MISSILE_WIDTH * scale
    fun missileHeight(scale: Float): Float = MISSILE_HEIGHT * scale
    fun orbitMissileSize(scale: Float): Float = ORBIT_MISSILE_SIZE * scale
    fun pickupSize(scale: Float): Float = PICKUP_SIZE * scale
}
