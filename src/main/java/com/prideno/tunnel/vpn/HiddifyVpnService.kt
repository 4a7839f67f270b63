/*
 * Hosts the tunnel core inside an Android VpnService. onStartCommand sends the two action strings
 * to connect or shutdown, and connect builds a HiddifyPlatform and passes it, with the JSON from
 * HardcodedVpnConfig, to Libbox.newService. The platform and boxService fields are the state that
 * connect, requestCoreReconnect and shutdown share. A failed start or reconnect ends in shutdown,
 * as do onRevoke and onDestroy, so each of these paths resets both fields to null and isRunning to
 * false. The companion's isRunning is the flag other code reads to learn whether the core started.
 */
package com.prideno.tunnel.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.util.Log
import com.hiddify.core.libbox.BoxService
import com.hiddify.core.libbox.Libbox
import com.prideno.tunnel.telemetry.ConnectionVerifier
import com.prideno.tunnel.telemetry.TechnicalLogger

/**
 * Runs the Hiddify core with HardcodedVpnConfig on a HiddifyPlatform. CONNECT starts it in the
 * foreground; DISCONNECT, a revoke or the service's end close the core and the TUN.
 */
class HiddifyVpnService : VpnService() {
    /**
     * Non-null marks a started session: requestCoreReconnect returns early without it, and
     * shutdown reads it to decide whether to log VPN_STOPPED.
     */
    private var platform: HiddifyPlatform? = null
    /**
     * Non-null means a core exists, which makes a repeated CONNECT return before building a second
     * platform.
     */
    private var boxService: BoxService? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            ACTION_DISCONNECT -> shutdown()
        }
        // Without restart the system never calls back here with a null intent; a null or unknown
        // action falls through the when and does nothing.
        return START_NOT_STICKY
    }

    private fun connect() {
        // Runs before the early return, so every CONNECT posts the notification again, even while
        // the core is running.
        startForeground(NOTIFICATION_ID, buildNotification())
        TechnicalLogger.log(this, "VPN_START_REQUESTED", "info", message = "vpn start requested")
        // A second CONNECT while the core runs keeps the running core.
        if (boxService != null) return

        val newPlatform = HiddifyPlatform(this)
        // Stored before the core starts, so a failing start still lets shutdown close this
        // platform.
        platform = newPlatform
        runCatching { startCore(newPlatform) }
            .onSuccess {
                // Set only after service.start() returns without throwing, so a failed start
                // leaves the flag false.
                isRunning = true
                TechnicalLogger.log(this, "VPN_STARTED", "info", message = "core started")
                ConnectionVerifier.verifyServerAsync(this, "VPN_SERVER_CHECK")
            }
            .onFailure { throwable ->
                Log.e(TAG, "core start failed", throwable)
                TechnicalLogger.log(this, "VPN_START_FAILED", "error", message = "core start failed", extra = errorOf(throwable))
                shutdown()
            }
    }

    private fun startCore(platform: HiddifyPlatform) {
        // The config JSON is rebuilt on every call, so a reconnect also starts from a fresh build.
        val service = Libbox.newService(HardcodedVpnConfig.buildJson(), platform)
        // Assigned before start() so that if start throws, shutdown still finds and closes the
        // half-started core.
        boxService = service
        service.start()
    }

    /**
     * Closes the core and starts it again on the same platform, so it takes the current network.
     */
    fun requestCoreReconnect(reason: String) {
        val currentPlatform = platform ?: return
        TechnicalLogger.log(this, "VPN_CORE_RECONNECT", "warning", message = "core reconnect requested", extra = mapOf("reason" to reason))
        runCatching {
            // The old core is closed before the new one starts on the same platform; if close
            // throws, startCore is skipped and shutdown runs instead.
            boxService?.close()
            startCore(currentPlatform)
        }.onFailure { throwable ->
            Log.e(TAG, "core reconnect failed", throwable)
            TechnicalLogger.log(this, "VPN_CORE_RECONNECT_FAILED", "error", message = "core reconnect failed", extra = errorOf(throwable))
            shutdown()
        }
    }

    private fun shutdown() {
        // Read before the fields are cleared, so a DISCONNECT with no session still stops the
        // service but logs nothing.
        val wasRunning = platform != null
        // A close failure is logged and swallowed, so the platform close, stopForeground and
        // stopSelf still run.
        runCatching { boxService?.close() }.onFailure { Log.e(TAG, "core close failed", it) }
        boxService = null
        platform?.close()
        platform = null
        isRunning = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        if (wasRunning) TechnicalLogger.log(this, "VPN_STOPPED", "info", message = "vpn stopped")
    }

    override fun onRevoke() {
        // Tears the session down before the framework's own revoke handling.
        shutdown()
        super.onRevoke()
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        // Called on every build; creating a channel whose ID already exists leaves a single
        // channel.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "ElyTunnel VPN", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("ElyTunnel")
            .setContentText("Туннель Ely включён")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    /**
     * A throwable without a message is reported with an empty string, so the map never holds a
     * null message.
     */
    private fun errorOf(throwable: Throwable): Map<String, Any?> =
        mapOf("error" to throwable.javaClass.simpleName, "message" to (throwable.message ?: ""))

    companion object {
        private const val TAG = "HiddifyVpnService"
        private const val CHANNEL_ID = "ely_tunnel_vpn"
        // startForeground does not accept 0 as a notification ID, so this must stay non-zero.
        private const val NOTIFICATION_ID = 1

        const val ACTION_CONNECT = "com.prideno.tunnel.action.CONNECT"
        const val ACTION_DISCONNECT = "com.prideno.tunnel.action.DISCONNECT"

        /** Whether the core runs, so the activity can tell a started tunnel from a failed one. */
        @Volatile
        var isRunning = false
            // Only this service writes the flag; @Volatile makes a write on the service's thread
            // visible to readers on other threads.
            private set
    }
}
