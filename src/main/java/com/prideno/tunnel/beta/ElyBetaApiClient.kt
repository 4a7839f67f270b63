/*
 * Sends two kinds of JSON POST requests, a beta activation and a user feedback message, to fixed
 * HTTPS endpoints and hands each outcome to the caller's callback. Each public method logs a
 * request event, then builds a body with device identity and build details on a background thread.
 * It passes that body to postJson and turns the response's "ok" flag, or any thrown error, into a
 * result object. Because the executor has one thread, requests run one at a time in submission
 * order. Callbacks are always posted through a main-looper Handler, so callers can update UI from
 * them.
 */
package com.prideno.tunnel.beta

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.prideno.tunnel.telemetry.ElyDeviceIdentity
import com.prideno.tunnel.telemetry.TechnicalLogger
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object ElyBetaApiClient {
    private const val TAG = "ElyBetaApiClient"
    private const val BETA_ENDPOINT = "https://pay.service.example/elytunnel/beta/activate"
    private const val FEEDBACK_ENDPOINT = "https://pay.service.example/elytunnel/feedback"
    private const val INVITE_CODE = "INVITE_CODE_PLACEHOLDER"
    /**
     * One worker thread means a request stuck waiting on its timeouts delays every request queued
     * after it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A failed result keeps the defaults, 20 days and empty betaUntilText, so callers should check
     * ok before reading them.
     */
    data class BetaResult(
        val ok: Boolean,
        val message: String,
        val days: Int = 20,
        val betaUntilText: String = ""
    )

    data class FeedbackResult(
        val ok: Boolean,
        val message: String
    )

    fun activateBeta(context: Context, callback: (BetaResult) -> Unit) {
        // Only the application context is captured by the background task, so a passed Activity is
        // not held while the request runs.
        val appContext = context.applicationContext
        TechnicalLogger.log(appContext, "BETA_ACTIVATE_REQUESTED", "info", message = "user requested beta activation")
        executor.execute {
            try {
                val body = JSONObject().apply {
                    put("invite_code", INVITE_CODE)
                    put("app", "elytunnel")
                    put("device_id", ElyDeviceIdentity.getDeviceId(appContext))
                    put("device_secret", "")
                    put("app_version", appVersion(appContext))
                    put("android_version", Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT)
                    put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
                }
                val response = postJson(BETA_ENDPOINT, body)
                val ok = response.optBoolean("ok", false)
                val status = response.optString("status", "")
                // If the server omits days, 20 is used, so {"ok":true} yields a 20-day message
                // with an empty betaUntil.
                val days = response.optInt("days", 20)
                val betaUntil = response.optString("beta_until", "")
                if (ok) {
                    TechnicalLogger.log(appContext, "BETA_ACTIVATE_SUCCESS", "info", message = "beta activation success", extra = mapOf("status" to status, "days" to days, "beta_until" to betaUntil))
                    mainHandler.post {
                        callback(BetaResult(true, "Beta Premium активен на " + days + " дней", days, betaUntil))
                    }
                } else {
                    // The server's error string is shown to the user unchanged; if it is absent,
                    // the fallback code is shown instead.
                    val error = response.optString("error", "beta_activation_failed")
                    TechnicalLogger.log(appContext, "BETA_ACTIVATE_FAILED", "warning", message = "beta activation failed", extra = mapOf("error" to error))
                    mainHandler.post { callback(BetaResult(false, "Не удалось активировать Beta: " + error)) }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "activateBeta failed", e)
                TechnicalLogger.log(appContext, "BETA_ACTIVATE_ERROR", "error", message = "beta activation error", extra = mapOf("error" to e.javaClass.simpleName, "message" to (e.message ?: "")))
                mainHandler.post {
                    callback(BetaResult(false, "Ошибка активации Beta: " + (e.message ?: e.javaClass.simpleName)))
                }
            }
        }
    }

    fun sendFeedback(context: Context, message: String, callback: (FeedbackResult) -> Unit) {
        val appContext = context.applicationContext
        val clean = message.trim()
        // The length check runs on trimmed text, so " a " is rejected; nothing is logged or sent,
        // but the callback is still posted rather than called synchronously.
        if (clean.length < 2) {
            mainHandler.post { callback(FeedbackResult(false, "Введите текст отзыва")) }
            return
        }
        TechnicalLogger.log(appContext, "USER_FEEDBACK_SEND_REQUESTED", "info", message = "user feedback send requested")
        executor.execute {
            try {
                val body = JSONObject().apply {
                    put("app", "elytunnel")
                    put("device_id", ElyDeviceIdentity.getDeviceId(appContext))
                    put("app_version", appVersion(appContext))
                    put("android_version", Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT)
                    put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
                    put("category", "feedback")
                    // Text over 4000 characters is cut silently, and the user still gets the
                    // success message.
                    put("message", clean.take(4000))
                    put("contact", "")
                }
                val response = postJson(FEEDBACK_ENDPOINT, body)
                if (response.optBoolean("ok", false)) {
                    TechnicalLogger.log(appContext, "USER_FEEDBACK_SEND_SUCCESS", "info", message = "user feedback sent")
                    mainHandler.post { callback(FeedbackResult(true, "Спасибо! Отзыв отправлен.")) }
                } else {
                    val error = response.optString("error", "feedback_failed")
                    TechnicalLogger.log(appContext, "USER_FEEDBACK_SEND_FAILED", "warning", message = "user feedback send failed", extra = mapOf("error" to error))
                    mainHandler.post { callback(FeedbackResult(false, "Не удалось отправить отзыв: " + error)) }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "sendFeedback failed", e)
                TechnicalLogger.log(appContext, "USER_FEEDBACK_SEND_ERROR", "error", message = "user feedback send error", extra = mapOf("error" to e.javaClass.simpleName, "message" to (e.message ?: "")))
                mainHandler.post { callback(FeedbackResult(false, "Ошибка отправки: " + (e.message ?: e.javaClass.simpleName))) }
            }
        }
    }

    /**
     * Blocking call, run only on the executor thread. It returns the parsed body for any HTTP
     * status, so callers decide from "ok" and not the code; a 500 with {"ok":false,"error":"x"}
     * becomes an ordinary failure.
     */
    private fun postJson(endpoint: String, body: JSONObject): JSONObject {
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        val text = try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            // Reading responseCode completes the request and waits for the status line, bounded by
            // readTimeout.
            val code = conn.responseCode
            // Non-2xx responses are read from the error stream when the server provides one
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            // Disconnect runs even when writing or reading throws; the exception still reaches the
            // caller's catch.
            conn.disconnect()
        }
        // A blank body becomes an empty object, so optBoolean("ok") is false and the caller
        // reports its default error code.
        return JSONObject(if (text.isBlank()) "{}" else text)
    }

    private fun appVersion(context: Context): String {
        // Any lookup failure yields "unknown" instead of aborting the request.
        return try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            val name = pi.versionName ?: "unknown"
            // longVersionCode exists only from API 28, so older devices use the int versionCode;
            // the result looks like "1.2(15)".
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toString() else pi.versionCode.toString()
            "$name($code)"
        } catch (_: Throwable) {
            "unknown"
        }
    }
}
