/*
 * Tests the features that talk to network servers: beta activation, feedback, telemetry and the
 * server check. StandInServers is started before each test, and its recorded feedback and
 * telemetry lists are the evidence that a request arrived. The app does this work off the main
 * thread, so each check waits through Phone.waitUntil before asserting on the state line, toasts,
 * preferences or logs.
 */
package com.prideno.tunnel

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import com.prideno.tunnel.Phone.app
import com.prideno.tunnel.stubs.StandInServers
import com.prideno.tunnel.telemetry.ConnectionVerifier
import com.prideno.tunnel.telemetry.TechnicalLogger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    @Before
    fun servers() = StandInServers.start()

    private fun openBetaTools(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Phone.button(activity.window.decorView, "Аккаунт").performClick()
        return activity
    }

    /**
     * Index 2 is the state line, the third text on the screen after the title and subtitle.
     */
    private fun stateLine(activity: MainActivity) = Phone.texts(activity.window.decorView)[2]

    @Test
    fun betaActivationIsRefusedAndStoresNoPremium() {
        val activity = openBetaTools()
        // The account dialog's positive button starts the activation.
        Phone.click(Phone.latestDialog(), AlertDialog.BUTTON_POSITIVE)
        val refused = "Не удалось активировать Beta: invite code 'INVITE_CODE_PLACEHOLDER' is not accepted"
        // Waits only until the in-progress text is replaced, then requires that exact refusal text
        // in both the state line and the toast.
        Phone.waitUntil("the activation result") { stateLine(activity) != "Активируем Beta Premium..." }
        assertEquals(refused, stateLine(activity))
        assertEquals(refused, ShadowToast.getTextOfLatestToast())
        val account = app.getSharedPreferences("ely_tunnel_account", Context.MODE_PRIVATE)
        assertFalse(account.getBoolean("premium_active", false))
        // A refusal must write no Premium flag and no end time.
        assertEquals(0L, account.getLong("premium_until_ms", 0L))
    }

    private fun sendFeedback(activity: MainActivity, text: String) {
        // Account dialog, then beta tools through its negative button, then the feedback dialog
        // through that dialog's neutral button.
        Phone.click(Phone.latestDialog(), AlertDialog.BUTTON_NEGATIVE)
        Phone.click(Phone.latestDialog(), AlertDialog.BUTTON_NEUTRAL)
        val dialog = Phone.latestDialog()
        assertEquals("Отзыв / пожелание", shadowOf(dialog).title)
        // single() requires exactly one input field in the feedback dialog.
        Phone.allViews(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE)
    }

    @Test
    fun feedbackIsSentAndTooShortTextIsRefused() {
        // The random UUID makes the text unique, so the membership check only matches this test's
        // post.
        val message = "Telegram медленный на 4G " + UUID.randomUUID()
        val activity = openBetaTools()
        sendFeedback(activity, message)
        Phone.waitUntil("the feedback result") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Спасибо! Отзыв отправлен.", stateLine(activity))
        assertTrue(message in StandInServers.feedback)

        // The count before the second send; text that trims to one character must add nothing to
        // it.
        val sent = StandInServers.feedback.size
        Phone.button(activity.window.decorView, "Аккаунт").performClick()
        sendFeedback(activity, " x ")
        Phone.waitUntil("the refusal") { stateLine(activity) == "Введите текст отзыва" }
        assertEquals(sent, StandInServers.feedback.size)
    }

    @Test
    fun telemetryPostsOneEventWithTheDeviceAndTrimmedExtra() {
        val event = "TEST_EVENT_" + UUID.randomUUID()
        // A 90-character key and a 600-character value are expected back as 80 and 500 characters,
        // the null value as a JSON null, and the number unchanged.
        TechnicalLogger.log(app, event, "warning", message = "m", extra = mapOf("k".repeat(90) to "v".repeat(600), "gone" to null, "n" to 3))
        Phone.waitUntil("the telemetry post") { StandInServers.telemetry.any { event in it } }
        val payload = JSONObject(StandInServers.telemetry.single { event in it })
        assertEquals("elytunnel", payload.getString("app"))
        // "ely_" followed by 32 lowercase hex digits.
        assertTrue(payload.getString("device_id").matches(Regex("ely_[0-9a-f]{32}")))
        assertTrue(payload.getString("session_id").isNotBlank())
        assertEquals(1, payload.getJSONArray("events").length())
        val sent = payload.getJSONArray("events").getJSONObject(0)
        assertEquals("warning", sent.getString("severity"))
        val extra = sent.getJSONObject("extra")
        assertEquals("v".repeat(500), extra.getString("k".repeat(80)))
        // isNull is also true for a missing key, so has() shows the null entry was kept.
        assertTrue(extra.isNull("gone") && extra.has("gone"))
        assertEquals(3, extra.getInt("n"))
    }

    @Test
    fun serverCheckSucceedsWhileTheServerListensAndFailsWithTheLastErrorWhenNothingDoes() {
        val results = CopyOnWriteArrayList<Pair<Boolean, String>>()
        ConnectionVerifier.verifyServerAsync(app, "UP_CHECK") { ok, detail -> results += ok to detail }
        Phone.waitUntil("the check") { results.isNotEmpty() }
        // While the server listens, the check reports success with the host name as its detail.
        assertEquals(true to "vpn.access-one.example", results.single())
        Phone.waitUntil("its telemetry") { StandInServers.telemetry.any { "UP_CHECK_SUCCESS" in it } }

        StandInServers.stop()
        try {
            results.clear()
            // With the servers stopped and a 500 ms limit, the detail should start with the
            // exception's class name, and the given prefix plus _TIMEOUT is logged under the
            // logger's tag.
            ConnectionVerifier.verifyServerAsync(app, "DOWN_CHECK", timeoutMs = 500) { ok, detail -> results += ok to detail }
            Phone.waitUntil("the check") { results.isNotEmpty() }
            assertFalse(results.single().first)
            assertTrue(results.single().second.startsWith("ConnectException"))
            Phone.waitUntil("its event") { ShadowLog.getLogsForTag("ElyTechnicalLogger").any { "event=DOWN_CHECK_TIMEOUT" in it.msg } }
        } finally {
            // In finally, so the servers are up again even when an assertion above fails.
            StandInServers.start()
        }
    }
}
