/*
 * Checks whether the server is reachable by opening TCP connections to port 443 on a fixed host
 * list, one host after another. It reports the start, success or failure through TechnicalLogger
 * and through the optional callback. All checks share one background thread, so a slow run delays
 * the next check. The callback runs on that worker thread, not on the caller's thread.
 */
package com.prideno.tunnel.telemetry

import android.content.Context
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors

object ConnectionVerifier {
    private const val TAG = "ElyConnectionVerifier"
    private val executor = Executors.newSingleThreadExecutor()
    private val hosts = listOf("vpn.access-one.example", "vpn.service-two.example")

    fun verifyServerAsync(
        context: Context,
        stage: String,
        timeoutMs: Int = 8000,
        callback: ((ok: Boolean, detail: String) -> Unit)? = null
    ) {
        // The application context is captured so the queued task does not hold the caller's
        // context.
        val appContext = context.applicationContext
        TechnicalLogger.log(
            appContext,
            eventType = "${stage}_STARTED",
            severity = "info",
            message = "connection verification started",
            extra = mapOf("timeout_ms" to timeoutMs)
        )

        executor.execute {
            // Holds the error text from the most recent failed host, reported only if no host
            // succeeds.
            var lastError = ""
            // Try each host in order; the first successful TCP connect wins.
            hosts.forEach { host ->
                var connected = false
                try {
                    // use closes the socket right after connecting, so only reachability is
                    // tested; the worst case waits timeoutMs per host, so 8000 ms across two hosts
                    // gives 16 s.
                    Socket().use { socket ->
                        socket.connect(InetSocketAddress(host, 443), timeoutMs)
                    }
                    connected = true

                    TechnicalLogger.log(
                        appContext,
                        eventType = "${stage}_SUCCESS",
                        severity = "info",
                        message = "server tcp check success",
                        extra = mapOf(
                            "server_domain" to host,
                            "port" to 443,
                            "timeout_ms" to timeoutMs
                        )
                    )

                    callback?.invoke(true, host)
                    // Leaves the whole task, skipping the remaining hosts and the failure report.
                    return@execute
                } catch (t: Throwable) {
                    // A failure after the connect is the caller's own, not this host's.
                    if (connected) throw t
                    // The text is cut to 300 characters; a null message leaves only the exception
                    // name and a colon.
                    lastError = "${t::class.java.simpleName}: ${t.message ?: ""}".take(300)
                    Log.w(TAG, "check failed host=$host error=$lastError")
                }
            }

            TechnicalLogger.log(
                appContext,
                eventType = "${stage}_TIMEOUT",
                severity = "warning",
                message = "server tcp check timeout or failed",
                extra = mapOf(
                    "server_domain" to hosts.joinToString(","),
                    "port" to 443,
                    "timeout_ms" to timeoutMs,
                    "last_error" to lastError
                )
            )

            // Reached only after every host has failed, and detail is the last host's error.
            callback?.invoke(false, lastError)
        }
    }
}
