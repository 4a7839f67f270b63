/*
 * Pairs an app with a mutable selected flag, unselected by default.
 */
package com.prideno.tunnel.core

data class SelectableApp(
    val app: AppInfo,
    var selected: Boolean = false
)
