/*
 * Request body pairing a user id with the level to store.
 */
package com.soldelio.guanelfi

data class SaveProgressRequest(
    val user_id: Int,
    val level: Int
)
