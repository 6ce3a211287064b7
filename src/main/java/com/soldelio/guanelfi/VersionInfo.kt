/*
 * Holds the version details the update check compares and displays.
 */
package com.soldelio.guanelfi

data class VersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val updateUrl: String,
    val forceUpdate: Boolean,
    val message: String
)
