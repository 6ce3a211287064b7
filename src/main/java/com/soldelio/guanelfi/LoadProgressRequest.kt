/*
 * Request body naming the user whose saved level should be loaded.
 */
package com.soldelio.guanelfi

data class LoadProgressRequest(
    val user_id: Int
)
