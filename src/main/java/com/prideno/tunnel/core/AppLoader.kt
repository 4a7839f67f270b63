/*
 * Builds the list of launchable apps, excluding this app itself, from a launcher-activity query.
 * It drops repeats by package and by label, then sorts the result by label.
 */
package com.prideno.tunnel.core

import android.content.Context
import android.content.Intent

object AppLoader {

    fun loadInstalledApps(context: Context): List<AppInfo> {
        val pm = context.packageManager
        val ownPackage = context.packageName

        val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        val launcherActivities = pm.queryIntentActivities(mainIntent, 0)

        val apps = ArrayList<AppInfo>()
        val seenPackages = LinkedHashSet<String>()
        val seenNames = LinkedHashSet<String>()

        for (info in launcherActivities) {
            val activityInfo = info.activityInfo ?: continue
            val packageName = activityInfo.packageName

            if (packageName == ownPackage) continue
            if (seenPackages.contains(packageName)) continue

            // Skips packages that return no launch intent, even when the launcher query listed
            // them.
            if (pm.getLaunchIntentForPackage(packageName) == null) continue

            val name = info.loadLabel(pm).toString().trim()
            val icon = info.loadIcon(pm)

            // A second package with the same trimmed label is dropped, so only the first one seen
            // under a name appears.
            if (name in seenNames) continue

            apps.add(
                AppInfo(
                    name = name,
                    packageName = packageName,
                    icon = icon
                )
            )

            seenPackages.add(packageName)
            seenNames.add(name)
        }

        // The sort ignores case, so "b" and "A" come out as A, b.
        return apps.sortedBy { it.name.lowercase() }
    }
}
