/*
 * Immutable holder for the fields parsed from one update manifest, with value-based equality and
 * copy.
 */
package com.prideno.tunnel.update

data class UpdateInfo(
    val app: String,
    val latestVersionCode: Int,
    val minRequiredVersionCode: Int,
    val versionName: String,
    val forceUpdate: Boolean,
    val apkUrl: String,
    val changelog: String,
)
