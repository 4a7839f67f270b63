/*
 * Gives a device ID that is stable for this app on this device, and a session ID fixed for each
 * process.
 */
package com.prideno.tunnel.telemetry

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

object ElyDeviceIdentity {
    /**
     * A new random UUID is made each time the process starts.
     */
    val sessionId: String = UUID.randomUUID().toString()

    fun getDeviceId(context: Context): String {
        val appContext = context.applicationContext
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown_android_id"
        val raw = "ely_tunnel:${appContext.packageName}:$androidId"
        // The 64-hex-digit digest is cut to 32, so the result is "ely_" followed by 32 hex digits.
        return "ely_" + sha256(raw).take(32)
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
