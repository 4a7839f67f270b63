/*
 * Downloads a JSON update manifest with a blocking HTTP GET and maps its fields into an
 * UpdateInfo, with defaults for absent keys.
 */
package com.prideno.tunnel.update

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object AppUpdateChecker {
    private const val UPDATE_URL = "https://updates.example/updates/elytunnel.json"

    // Fetches the update manifest; any failure yields null.
    fun checkTunnel(): UpdateInfo? {
        // Error statuses make inputStream throw, so a 404 or 500 response also ends as null.
        return runCatching {
            val connection = URL(UPDATE_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = 7_000
            connection.readTimeout = 7_000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")

            connection.inputStream.bufferedReader().use { reader ->
                val json = JSONObject(reader.readText())
                // Each opt call also falls back when the value has the wrong type, so
                // "latest_version_code": "abc" yields 1.
                UpdateInfo(
                    app = json.optString("app", "elytunnel"),
                    latestVersionCode = json.optInt("latest_version_code", 1),
                    minRequiredVersionCode = json.optInt("min_required_version_code", 1),
                    versionName = json.optString("version_name", ""),
                    forceUpdate = json.optBoolean("force_update", false),
                    apkUrl = json.optString("apk_url", ""),
                    changelog = json.optString("changelog", ""),
                )
            }
        }.getOrNull()
    }
}
