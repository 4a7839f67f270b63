/*
 * Robolectric tests of MainActivity's screen, the account and beta dialogs, and the AppLoader and
 * AppStorage helpers. Each test installs launcher apps through Phone, builds the activity and then
 * reads back what the app produced: texts in view order, checkbox states, the latest dialog,
 * queued service and activity intents, and the two SharedPreferences files. Because preference
 * state outlives a single activity, building a second activity in the same test checks what the
 * app restores from storage.
 */
package com.prideno.tunnel

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ActivityInfo
import android.widget.EditText
import com.prideno.tunnel.Phone.app
import com.prideno.tunnel.Phone.checkBoxes
import com.prideno.tunnel.Phone.texts
import com.prideno.tunnel.core.AppLoader
import com.prideno.tunnel.core.AppStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * A getter, so each access opens the preference file by name; that name must match the one the
     * app writes.
     */
    private val selectedPrefs get() = app.getSharedPreferences("ely_tunnel_selected_apps", Context.MODE_PRIVATE)
    private val accountPrefs get() = app.getSharedPreferences("ely_tunnel_account", Context.MODE_PRIVATE)

    /**
     * setup() takes the activity through create, start and resume, so its screen is built and laid
     * out when this returns.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun screen(activity: MainActivity) = texts(activity.window.decorView)

    /**
     * Row labels in view order, so the assertions on this list also check the sort order.
     */
    private fun rows(activity: MainActivity) = checkBoxes(activity.window.decorView).map { it.text.toString() }

    @Test
    fun startShowsStateCountAndSortedLauncherAppsWithoutOwnBlankOrEly() {
        Phone.installApp("org.zeta", "Zeta")
        Phone.installApp("org.alpha", "alpha")
        Phone.installApp("org.blank", "  ")
        Phone.installApp("org.classic", "ElyVPN Classic")
        Phone.installApp("com.elyapp.tool", "Tool")
        // The test expects the blank label, the label containing Ely and the package
        // com.elyapp.tool to be left out, leaving two rows.
        val activity = start()
        val texts = screen(activity)
        // The first four texts in view order: title, subtitle, connection state and the selection
        // count, which is 0 on a fresh start.
        assertEquals(listOf("ElyTunnel", "Выберите приложения для туннеля Ely", "Нажмите для подключения", "Выбрано приложений: 0"), texts.take(4))
        // "alpha" before "Zeta" shows the sort ignores case: a case-sensitive sort would place 'Z'
        // (90) before 'a' (97).
        assertEquals(listOf("alpha", "Zeta"), rows(activity))
    }

    @Test
    fun searchMatchesLabelOrPackageIgnoringCaseAndSaysWhenNothingMatches() {
        Phone.installApp("org.telegram.messenger", "Telegram")
        Phone.installApp("com.google.android.youtube", "YouTube")
        val activity = start()
        val search = Phone.allViews(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == "Поиск приложения" }
        // "TELE" matches a label only when case is ignored, "google" matches only the package
        // name, and "nothing" matches no app, which shows the empty-list message.
        search.setText("TELE")
        assertEquals(listOf("Telegram"), rows(activity))
        search.setText("google")
        assertEquals(listOf("YouTube"), rows(activity))
        search.setText("nothing")
        assertEquals(emptyList<String>(), rows(activity))
        assertTrue("Приложения не найдены" in screen(activity))
    }

    @Test
    fun pickedAppsAreSavedCountedRestoredAndDropAConnection() {
        Phone.installApp("org.telegram.messenger", "Telegram")
        Phone.installApp("com.google.android.youtube", "YouTube")
        val activity = start()
        val (telegram, youtube) = checkBoxes(activity.window.decorView)
        telegram.isChecked = true
        youtube.isChecked = true
        // On, on, then off again: the saved set ends with one package, which shows a save happens
        // on each change.
        youtube.isChecked = false
        assertEquals(setOf("org.telegram.messenger"), selectedPrefs.getStringSet("selected_packages", null))
        assertTrue("Выбрано приложений: 1" in screen(activity))

        // A fresh activity restores the checks from the saved set, in row order.
        val again = start()
        assertEquals(listOf(true, false), checkBoxes(again.window.decorView).map { it.isChecked })
        assertTrue("Выбрано приложений: 1" in screen(again))

        Phone.grantPremium()
        // A null prepare result means consent is already given, so the tap sends CONNECT without a
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
        Phone.button(again.window.decorView, "Ely").performClick()
        assertTrue("Подключение..." in screen(again))
        // Changing the selection while connecting should drop the connection and show the
        // reconnect message.
        checkBoxes(again.window.decorView)[1].isChecked = true
        assertTrue("Список приложений изменён. Подключитесь заново" in screen(again))
        // nextStartedService removes each intent it returns, so two calls read the queued intents
        // in the order they were sent.
        val sent = listOf(shadowOf(app).nextStartedService.action, shadowOf(app).nextStartedService.action)
        assertEquals(listOf("com.prideno.tunnel.action.CONNECT", "com.prideno.tunnel.action.DISCONNECT"), sent)
    }

    @Test
    fun elyWithoutAccessOpensTheAccountDialogInsteadOfConnecting() {
        // No access flag is stored, so a tap on Ely must open the account dialog and start no
        // service.
        val activity = start()
        Phone.button(activity.window.decorView, "Ely").performClick()
        assertEquals("Аккаунт", shadowOf(Phone.latestDialog()).title)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue("Нажмите для подключения" in screen(activity))
    }

    @Test
    fun accountDialogShowsTheStatusOfEachAccessState() {
        val activity = start()
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        fun status(edit: android.content.SharedPreferences.Editor.() -> Unit): String {
            // clear() wipes the previous case's keys first, and commit() writes synchronously
            // before the dialog reads them.
            accountPrefs.edit().clear().apply(edit).commit()
            Phone.button(activity.window.decorView, "Аккаунт").performClick()
            return shadowOf(Phone.latestDialog()).message.lines().first { it.startsWith("Статус:") }
        }
        // Five access states in turn: Premium with an end time (shown as a date), Premium without
        // one, an unexpired Trial, a used Trial whose end has passed, and no keys at all.
        assertTrue(status { putBoolean("premium_active", true); putLong("premium_until_ms", now + day) }
            .matches(Regex("Статус: Premium активен до \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d")))
        assertEquals("Статус: Premium активен", status { putBoolean("premium_active", true) })
        assertTrue(status { putLong("trial_until_ms", now + day) }.startsWith("Статус: Trial активен до "))
        assertEquals("Статус: Trial уже использован. Нужен Premium.", status { putBoolean("trial_used", true); putLong("trial_until_ms", now - 1) })
        assertEquals("Статус: доступ не активен. Можно включить Trial 24 часа.", status { })
    }

    @Test
    fun betaToolsShareStartsAChooserWithTheBetaText() {
        val activity = start()
        Phone.button(activity.window.decorView, "Аккаунт").performClick()
        // The account dialog's negative button opens the beta tools dialog, whose negative button
        // starts the share chooser.
        Phone.click(Phone.latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        val tools = Phone.latestDialog()
        assertEquals("Beta тест", shadowOf(tools).title)
        Phone.click(tools, AlertDialog.BUTTON_NEGATIVE)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The String-only getParcelableExtra is deprecated from API 33 but still works.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Beta-код:\nELYBETA20"))
    }

    @Test
    fun resetClearsPremiumAndTrialKeepsTrialUsedAndStopsTheVpn() {
        // Every access key is set so that access would be active; the reset should clear all of
        // them except trial_used.
        accountPrefs.edit().putBoolean("premium_active", true).putLong("premium_until_ms", Long.MAX_VALUE)
            .putLong("trial_until_ms", Long.MAX_VALUE).putBoolean("trial_used", true).commit()
        val activity = start()
        Phone.button(activity.window.decorView, "Аккаунт").performClick()
        Phone.click(Phone.latestDialog(), AlertDialog.BUTTON_NEUTRAL)
        assertFalse(accountPrefs.getBoolean("premium_active", true))
        // Default -1, so a removed key would fail here instead of reading as 0.
        assertEquals(0L, accountPrefs.getLong("premium_until_ms", -1))
        assertEquals(0L, accountPrefs.getLong("trial_until_ms", -1))
        assertTrue(accountPrefs.getBoolean("trial_used", false))
        assertEquals("com.prideno.tunnel.action.DISCONNECT", shadowOf(app).nextStartedService.action)
        assertTrue("Доступ сброшен" in screen(activity))
    }

    @Test
    fun appLoaderLeavesOutOwnPackageNoLaunchIntentAndRepeatedLabelAndSortsIgnoringCase() {
        Phone.installApp("org.zeta", "Zeta")
        Phone.installApp("org.beta", " beta ")
        Phone.installApp("org.beta.copy", "beta")
        Phone.installApp("org.alpha", "Alpha")
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Resolves a launcher activity for a package that was never installed, so it has no launch
        // intent and the loader should skip it.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.ghost"; name = "org.ghost.Main"; nonLocalizedLabel = "Ghost" }
        })
        val apps = AppLoader.loadInstalledApps(app)
        // " beta " and "beta" give a single "beta" row, so labels are compared after trimming, and
        // the result is sorted ignoring case.
        assertEquals(listOf("Alpha", "beta", "Zeta"), apps.map { it.name })
        assertFalse(apps.any { it.packageName == app.packageName || it.packageName == "org.ghost" })
    }

    @Test
    fun appStorageIsEmptyFirstAndSavesTheListAsASet() {
        assertEquals(emptySet<String>(), AppStorage.getSelectedApps(app))
        // A duplicate package collapses to one entry, and input order is not kept.
        AppStorage.saveSelectedApps(app, listOf("org.b", "org.a", "org.b"))
        assertEquals(setOf("org.a", "org.b"), AppStorage.getSelectedApps(app))
    }
}
