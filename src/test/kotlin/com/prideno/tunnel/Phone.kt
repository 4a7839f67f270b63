/*
 * Helpers that stand in for the phone around the app under test. installApp registers packages
 * with launcher activities in the shadow package manager, and grantPremium writes the access flag
 * the app reads. idle and waitUntil drive the main looper; waitUntil is for results that arrive
 * from background threads. The view helpers walk the window's view tree in layout order.
 */
package com.prideno.tunnel

import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Plays the phone around the app: installed apps, access written by test code, waiting. */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun installApp(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        // The MAIN/LAUNCHER filter makes launcher queries find the package, with nonLocalizedLabel
        // as its label.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Test code alone grants access: a Premium flag in the account prefs. */
    fun grantPremium() {
        // commit() writes synchronously, so the next read by the app already sees the flag.
        app.getSharedPreferences("ely_tunnel_account", Context.MODE_PRIVATE).edit().putBoolean("premium_active", true).commit()
    }

    /**
     * Runs every task already due on the paused main looper, including work posted by click
     * handlers.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 20 ms and idles the main looper between polls, so callbacks posted from
     * background threads run; after 20 s it fails with an IllegalStateException that names `what`.
     */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Depth-first with the parent before its children, so the lists built from it follow the
     * layout order.
     */
    fun allViews(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

    fun texts(view: View): List<String> = allViews(view).filterIsInstance<TextView>().map { it.text.toString() }

    fun checkBoxes(view: View): List<CheckBox> = allViews(view).filterIsInstance<CheckBox>()

    /**
     * Throws NoSuchElementException when no button has exactly this text.
     */
    fun button(view: View, text: String): View = allViews(view).first { it is Button && it.text == text }

    fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idles after the click so work the dialog's listener posts has run before the caller
        // asserts.
        idle()
    }
}
