/*
 * Saves and reads the set of selected package names in private shared preferences.
 */
package com.prideno.tunnel.core

import android.content.Context

object AppStorage {

    private const val PREFS = "ely_prefs"
    private const val KEY_SELECTED = "selected_apps"

    /**
     * Duplicates in the list collapse into one entry and the order is not kept; apply writes in
     * the background.
     */
    fun saveSelectedApps(context: Context, packages: List<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_SELECTED, packages.toSet())
            .apply()
    }

    fun getSelectedApps(context: Context): Set<String> {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_SELECTED, emptySet())
            ?: emptySet()
    }
}
