/*
 * Holds one launchable app's label, package name and icon for display.
 */
package com.prideno.tunnel.core

import android.graphics.drawable.Drawable

data class AppInfo(
    val name: String,
    val packageName: String,
    val icon: Drawable
)
