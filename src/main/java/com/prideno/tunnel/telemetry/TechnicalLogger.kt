/*
 * Sends telemetry events as JSON POSTs to a fixed HTTPS endpoint, one event per request. log
 * queues the work on one background thread, so it returns at once and requests go out one after
 * another in call order. buildPayload wraps each event with device, session, app and OS details,
 * and mapToJson converts the extra map. Failures are only written to logcat and are not retried or
 * stored.
 */
package com.prideno.tunnel.telemetry

import android.content.Context
import android.os.Build
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object TechnicalLogger {
    private const val TAG = "ElyTechnicalLogger"
    private const val ENDPOINT = "https://pay.service-two.example/tunnel/logs"
    private val executor = Executors.newSingleThreadExecutor()

    fun log(
        context: Context,
        eventType: String,
        severity: String = "info",
        networkType: String? = null,
        message: String = "",
        extra: Map<String, Any?> = emptyMap()
    ) {
        val appContext = context.applicationContext
        // Payload building also runs on the worker, and any exception is caught below, so a
        // failure ends only this one event's send.
        executor.execute {
            try {
                val payload = buildPayload(appContext, eventType, severity, networkType, message, extra)
                val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")

                try {
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(payload.toString())
                    }

                    // Reading responseCode completes the request; codes outside 2xx are logged,
                    // not retried.
                    val code = conn.responseCode
                    if (code !in 200..299) {
                        Log.w(TAG, "telemetry send failed code=$code event=$eventType")
                    }
                } finally {
                    // Runs whether the write or read succeeds or throws, so the connection is
                    // released before the outer catch logs.
                    conn.disconnect()
                }
            } catch (err: Throwable) {
                Log.w(TAG, "telemetry send error event=$eventType ${err::class.java.simpleName}: ${err.message}")
            }
        }
    }

    private fun buildPayload(
        context: Context,
        eventType: String,
        severity: String,
        networkType: String?,
        message: String,
        extra: Map<String, Any?>
    ): JSONObject {
        val event = JSONObject().apply {
            put("event_type", eventType)
            put("severity", severity)
            // network_type is left out when it is null or blank rather than sent empty.
            if (!networkType.isNullOrBlank()) put("network_type", networkType)
            put("message", message)
            put("extra", mapToJson(extra))
        }

        return JSONObject().apply {
            put("app", "elytunnel")
            // The device ID is recomputed, hash included, for every event.
            put("device_id", ElyDeviceIdentity.getDeviceId(context))
            put("session_id", ElyDeviceIdentity.sessionId)
            put("app_version", appVersion(context))
            put("android_version", "${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT}")
            put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
            // events is an array, but here it always holds just this one event.
            put("events", JSONArray().put(event))
        }
    }

    private fun appVersion(context: Context): String {
        // Formats as name(code), so versionName 1.2 with code 5 gives 1.2(5); a missing name gives
        // unknown(5), and any failure returns unknown.
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            @Suppress("DEPRECATION")
            val codeText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode.toString()
            } else {
                pInfo.versionCode.toString()
            }
            "${pInfo.versionName ?: "unknown"}($codeText)"
        } catch (_: Throwable) {
            "unknown"
        }
    }

    private fun mapToJson(extra: Map<String, Any?>): JSONObject {
        val json = JSONObject()
        extra.forEach { (key, value) ->
            val cleanKey = key.take(80)
            // Keys are cut to 80 characters, so long keys sharing a prefix overwrite each other.
            // Floats widen to Double, Strings are cut to 500 characters, and other objects become
            // text cut to 300.
            when (value) {
                null -> json.put(cleanKey, JSONObject.NULL)
                is Boolean -> json.put(cleanKey, value)
                is Int -> json.put(cleanKey, value)
                is Long -> json.put(cleanKey, value)
                is Float -> json.put(cleanKey, value.toDouble())
                is Double -> json.put(cleanKey, value)
                is String -> json.put(cleanKey, value.take(500))
                else -> json.put(cleanKey, value.toString().take(300))
            }
        }
        return json
    }
}
