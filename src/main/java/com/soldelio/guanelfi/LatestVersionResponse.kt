/*
 * Carries the latest version's code and name, an update URL and a mandatory-update flag.
 */
package com.soldelio.guanelfi

data class LatestVersionResponse(
    val versionCode: Int,
    val versionName: String,
    val updateUrl: String,
    val mandatory: Boolean
)
