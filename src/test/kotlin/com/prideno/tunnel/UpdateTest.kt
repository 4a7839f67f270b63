/*
 * Tests the in-app update flow against files served by StandInServers. @Before serves an APK,
 * gives the app its own signer and enqueues one unrelated download so the app's download gets ID
 * 1. Each test publishes update metadata, starts MainActivity, waits for the update dialog and
 * taps its positive button. It then plays the DownloadManager by setting a status and broadcasting
 * completion. The tests check the saved post-update notice, the unknown-sources settings screen,
 * the FileProvider install intent, ignored download IDs, failures and signer mismatches.
 */
package com.prideno.tunnel

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.provider.Settings
import com.prideno.tunnel.Phone.app
import com.prideno.tunnel.stubs.StandInServers
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val pm get() = shadowOf(app.packageManager)
    private val downloads get() = app.getSystemService(DownloadManager::class.java)!!
    /**
     * The app and a valid update both carry this signer; an archive with any other signer must be
     * rejected.
     */
    private val ourSigner = Signature("0a0b0c0d")
    private val updates = File(StandInServers.updatesDir, "updates")
    private val apkUrl = "https://updates.example/updates/elytunnel-16.apk"

    @Before
    fun phone() {
        StandInServers.start()
        updates.deleteRecursively()
        updates.mkdirs()
        File(updates, "elytunnel-16.apk").writeText("apk 1.0.16-beta")
        // Sets the signing info the app reads for its own package, which the downloaded archive is
        // compared against.
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy(ourSigner)
        // a phone's download ids start above 0: the phone's own download takes id 0
        downloads.enqueue(DownloadManager.Request(Uri.parse("https://updates.example/other.bin")))
    }

    @After
    fun unpublish() {
        updates.deleteRecursively()
    }

    private fun signedBy(signer: Signature) = SigningInfo().also {
        shadowOf(it).setSignatures(arrayOf(signer))
        shadowOf(it).setPastSigningCertificates(arrayOf(signer))
    }

    private fun publish(versionCode: Int, apk: String) {
        // Metadata for the given code, e.g. 16 gives version_name "1.0.16-beta".
        File(updates, "elytunnel.json").writeText(JSONObject().put("latest_version_code", versionCode)
            .put("version_name", "1.0.$versionCode-beta").put("apk_url", apk).put("changelog", "Быстрее переподключение").toString())
    }

    private fun latestDialogTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    /** Starts the app with a newer update published and taps "Обновить"; returns the file to download to. */
    private fun startUpdate(): Pair<ActivityController<MainActivity>, File> {
        publish(16, apkUrl)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The metadata fetch runs in the background, so the dialog appears only after polling.
        Phone.waitUntil("the update dialog") { latestDialogTitle() == "Обновление ElyTunnel" }
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message.contains("1.0.16-beta") && message.contains("Быстрее переподключение"))
        // The running app reports version 15, so 16 is newer; the test at 642 uses 15 to be not
        // newer.
        assertTrue(message.contains("Текущая версия: 15") && message.contains("Новая версия: 16"))
        Phone.click(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog, AlertDialog.BUTTON_POSITIVE)
        // Request 1, because @Before's download took ID 0.
        val request = shadowOf(shadowOf(downloads).getRequest(1))
        assertEquals(apkUrl, request.uri.toString())
        val apk = File(request.destination.path!!)
        assertEquals(File(app.getExternalFilesDir("Download"), "elytunnel-16.apk"), apk)
        return controller to apk
    }

    /** The phone's DownloadManager finishes download 1 with the given status. */
    private fun finishDownload(status: Int, id: Long = 1) {
        // The status is always set on request 1, while the broadcast carries `id`, so id = 0
        // announces a download the app did not start.
        shadowOf(shadowOf(downloads).getRequest(1)).setStatus(status)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        Phone.idle()
    }

    private fun download(apk: File, signer: Signature) {
        // Fills the destination file with the served bytes, and the archive info makes the package
        // manager report the given signer for it.
        apk.writeBytes(URL(apkUrl).readBytes())
        pm.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy(signer) })
    }

    @Test
    fun aNewerUpdateIsDownloadedCheckedAndInstalledOnceInstallsAreAllowed() {
        val (controller, apk) = startUpdate()
        val runtime = app.getSharedPreferences("ely_tunnel_runtime", Context.MODE_PRIVATE)
        // The notice for after the update is stored as soon as the download starts.
        assertEquals(16L, runtime.getLong("pending_post_update_notice_version_code", 0))
        assertEquals("1.0.16-beta", runtime.getString("pending_post_update_version_name", null))
        assertEquals("Быстрее переподключение", runtime.getString("pending_post_update_changelog", null))

        download(apk, ourSigner)
        // With installs not allowed, a finished download opens the unknown-sources settings screen
        // for the app's package.
        pm.setCanRequestPackageInstalls(false)
        finishDownload(DownloadManager.STATUS_SUCCESSFUL)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.prideno.tunnel", settings.dataString)

        pm.setCanRequestPackageInstalls(true)
        // After installs are allowed, pause and resume should start the install intent.
        controller.pause().resume()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.prideno.tunnel.fileprovider/downloads/elytunnel-16.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer can read the content URI only through this grant.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun noDialogWhenTheUpdateIsNotNewerOrHasNoApk() {
        // Two cases: code 15 equals the current version, and code 16 has an empty APK URL.
        for ((code, apk) in listOf(15 to apkUrl, 16 to "")) {
            publish(code, apk)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // About 2 s of idling, since there is no dialog to wait for.
            repeat(100) { Thread.sleep(20); Phone.idle() }
            assertNull(latestDialogTitle())
        }
    }

    @Test
    fun anotherDownloadIsIgnoredAFailureIsToldAndAForeignSignerIsDeleted() {
        val (_, apk) = startUpdate()
        val started = ShadowToast.getTextOfLatestToast()
        finishDownload(DownloadManager.STATUS_SUCCESSFUL, id = 0)
        // The toast is unchanged, so the completion for ID 0 was ignored.
        assertEquals(started, ShadowToast.getTextOfLatestToast())

        finishDownload(DownloadManager.STATUS_FAILED)
        assertEquals("Не удалось скачать обновление. Попробуйте ещё раз.", ShadowToast.getTextOfLatestToast())

        download(apk, Signature("0f0e0d0c"))
        finishDownload(DownloadManager.STATUS_SUCCESSFUL)
        assertEquals("Файл обновления не прошёл проверку подписи.", ShadowToast.getTextOfLatestToast())
        // A file with a foreign signer is deleted, and no install activity is started.
        assertFalse(apk.exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
