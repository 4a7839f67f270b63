/*
 * Tests the VPN path from a tap on Ely to an open TUN and back. The activity queues a consent
 * request and a service intent; answerConsent and runService play the phone, passing those on to a
 * HiddifyVpnService built through a ServiceController. ShadowVpnBuilder records the last builder
 * config, the last TUN and how many times establish ran, which is what the assertions read. Other
 * tests lose networks through ConnectivityManager callbacks, make TUN creation fail, and call
 * HiddifyPlatform directly with a minimal TunOptions.
 */
package com.prideno.tunnel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.hiddify.core.libbox.InterfaceUpdateListener
import com.hiddify.core.libbox.RoutePrefix
import com.hiddify.core.libbox.RoutePrefixIterator
import com.hiddify.core.libbox.StringIterator
import com.hiddify.core.libbox.TunOptions
import com.prideno.tunnel.Phone.app
import com.prideno.tunnel.stubs.ShadowVpnBuilder
import com.prideno.tunnel.vpn.HiddifyPlatform
import com.prideno.tunnel.vpn.HiddifyVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    /**
     * JUnit creates a new test instance per method, so each test gets its own controller.
     */
    private val activityController = Robolectric.buildActivity(MainActivity::class.java)

    private fun startAndTapEly(): MainActivity {
        val activity = activityController.setup().get()
        Phone.button(activity.window.decorView, "Ely").performClick()
        return activity
    }

    /** The phone answers the consent screen the app asked for, and keeps a given consent. */
    private fun answerConsent(activity: MainActivity, result: Int) {
        // Removes the consent intent the activity started; RESULT_OK also makes later prepare
        // calls return null, so the consent stays given.
        val consent = shadowOf(activity).nextStartedActivityForResult
        if (result == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, result, null)
    }

    /** The phone starts the service with the intent the activity sent. */
    private fun runService(controller: ServiceController<HiddifyVpnService>?): ServiceController<HiddifyVpnService> {
        val intent = shadowOf(app).nextStartedService
        // A null controller builds and creates a new service with the queued intent; a given one
        // reuses the running service, as a DISCONNECT needs.
        val service = controller ?: Robolectric.buildService(HiddifyVpnService::class.java, intent).create()
        return service.withIntent(intent).startCommand(0, 1)
    }

    private fun screen(activity: MainActivity) = Phone.texts(activity.window.decorView)

    @Test
    fun connectOpensATunForThePickedAppsAndDisconnectClosesIt() {
        Phone.installApp("org.telegram.messenger", "Telegram")
        Phone.installApp("com.google.android.youtube", "YouTube")
        Phone.installApp("org.mozilla.firefox", "Firefox")
        Phone.grantPremium()
        val activity = activityController.setup().get()
        // Keyed by label, so the checks do not depend on row order.
        val boxes = Phone.checkBoxes(activity.window.decorView).associateBy { it.text.toString() }
        boxes.getValue("Telegram").isChecked = true
        boxes.getValue("YouTube").isChecked = true
        Phone.button(activity.window.decorView, "Ely").performClick()
        answerConsent(activity, Activity.RESULT_OK)

        // peek leaves the intent queued for runService to take.
        assertEquals("com.prideno.tunnel.action.CONNECT", shadowOf(app).peekNextStartedService().action)
        val service = runService(null)
        val config = ShadowVpnBuilder.lastConfig!!
        // Only the two picked packages go to the builder, with the expected address, MTU and DNS
        // servers.
        assertEquals(setOf("org.telegram.messenger", "com.google.android.youtube"), config.allowedApplications.toSet())
        assertEquals(listOf("10.7.0.2/30"), config.addresses.map { it.toString() })
        assertEquals(1400, config.mtu)
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), config.dnsServers)
        assertTrue(shadowOf(service.get()).lastForegroundNotification != null)
        assertTrue("Подключение..." in screen(activity))
        // Advancing the main looper clock by 1800 ms lets the activity's delayed status update
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertTrue("Подключено" in screen(activity))

        Phone.button(activity.window.decorView, "Ely").performClick()
        assertEquals("com.prideno.tunnel.action.DISCONNECT", shadowOf(app).peekNextStartedService().action)
        runService(service)
        // Reading fd throws once the TUN has been closed.
        assertTrue(runCatching { ShadowVpnBuilder.lastTun!!.fd }.isFailure)
        // Set by shutdown's stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue("Нажмите для подключения" in screen(activity))
    }

    @Test
    fun declinedConsentStaysDisconnectedAndNoPickMeansAFullVpnWithoutTheApp() {
        Phone.installApp("org.telegram.messenger", "Telegram")
        Phone.grantPremium()
        val activity = startAndTapEly()
        answerConsent(activity, Activity.RESULT_CANCELED)
        // A cancelled consent must queue no service intent.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue("Нажмите для подключения" in screen(activity))

        Phone.button(activity.window.decorView, "Ely").performClick()
        answerConsent(activity, Activity.RESULT_OK)
        runService(null)
        val config = ShadowVpnBuilder.lastConfig!!
        // With no app picked: no allowed list, the app's own package excluded, and a default IPv4
        // route.
        assertTrue(config.allowedApplications.isNullOrEmpty())
        assertEquals(listOf(app.packageName), config.disallowedApplications)
        assertTrue(config.routes.any { it.destination.toString() == "0.0.0.0/0" })
    }

    private val connectivity get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    /**
     * A network with an interface name, one transport and INTERNET; vpn adds TRANSPORT_VPN and
     * removes NOT_VPN, so it counts as a VPN network.
     */
    private fun network(id: Int, name: String, transport: Int, vpn: Boolean = false): Network {
        val network = ShadowNetwork.newInstance(id)
        connectivity.addNetwork(network, null)
        connectivity.setLinkProperties(network, LinkProperties().apply { interfaceName = name })
        connectivity.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            if (vpn) shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            if (vpn) shadowOf(it).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        })
        return network
    }

    @Test
    fun losingTheNetworkInUseRestartsTheCoreOnANewTunAndLosingAnotherDoesNot() {
        // Removes the shadow's default networks so only the two added here exist.
        connectivity.clearAllNetworks()
        val cellular = network(1, "rmnet0", NetworkCapabilities.TRANSPORT_CELLULAR)
        val wifi = network(2, "wlan0", NetworkCapabilities.TRANSPORT_WIFI)
        Phone.grantPremium()
        val activity = startAndTapEly()
        answerConsent(activity, Activity.RESULT_OK)
        runService(null)
        val firstTun = ShadowVpnBuilder.lastTun!!
        // single() requires exactly one callback registered by the platform.
        val callback = connectivity.networkCallbacks.single()
        connectivity.removeNetwork(cellular)
        callback.onLost(cellular)
        // Wi-Fi is preferred over cellular, so losing cellular leaves the TUN alone and establish
        // still ran once.
        assertEquals(1, ShadowVpnBuilder.establishCount)
        connectivity.removeNetwork(wifi)
        callback.onLost(wifi)
        // Losing Wi-Fi, the network in use, opens a second TUN, closes the first and keeps one
        // callback, so the reconnect registers no second one.
        assertEquals(2, ShadowVpnBuilder.establishCount)
        assertTrue(runCatching { firstTun.fd }.isFailure)
        assertEquals(1, connectivity.networkCallbacks.size)
    }

    @Test
    fun aTunnelThatFailsToOpenShowsTheErrorAndATapDisconnects() {
        Phone.grantPremium()
        val activity = startAndTapEly()
        answerConsent(activity, Activity.RESULT_OK)
        // another VPN app takes the consent before the service runs, so no TUN can be opened
        ShadowVpnService.setPrepareResult(Intent())
        runService(null)
        assertEquals(0, ShadowVpnBuilder.establishCount)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        // After the 1800 ms wait, the screen shows the timeout text and a tap disconnects.
        assertTrue("Timeout. Нажмите для отключения" in screen(activity))
        Phone.button(activity.window.decorView, "Ely").performClick()
        assertEquals("com.prideno.tunnel.action.DISCONNECT", shadowOf(app).nextStartedService.action)
        assertTrue("Нажмите для подключения" in screen(activity))
    }

    /**
     * TunOptions carrying only an MTU: no addresses, routes or packages, with auto-route on.
     */
    private class Options(private val mtu: Int) : TunOptions {
        private fun none() = object : RoutePrefixIterator {
            override fun hasNext() = false
            // Never reached, since hasNext is always false.
            override fun next(): RoutePrefix = throw NoSuchElementException()
        }
        private fun noPackages() = object : StringIterator {
            override fun hasNext() = false
            override fun next(): String = throw NoSuchElementException()
            override fun len() = 0
        }
        override fun getMTU() = mtu
        override fun getInet4Address() = none()
        override fun getInet6Address() = none()
        override fun getInet4RouteAddress() = none()
        override fun getInet6RouteAddress() = none()
        override fun getIncludePackage() = noPackages()
        override fun getExcludePackage() = noPackages()
        override fun getAutoRoute() = true
    }

    @Test
    fun platformRulesForTheCore() {
        ShadowVpnService.setPrepareResult(null)
        val service = Robolectric.buildService(HiddifyVpnService::class.java).create().get()
        val platform = HiddifyPlatform(service)

        // openTun: no address from the core and a bad MTU fall back to 10.7.0.2/30 and 1400
        platform.openTun(Options(mtu = 0))
        assertEquals(listOf("10.7.0.2/30"), ShadowVpnBuilder.lastConfig!!.addresses.map { it.toString() })
        // MTU 0 falls back to 1400.
        assertEquals(1400, ShadowVpnBuilder.lastConfig!!.mtu)
        assertTrue(platform.isTunOpen())
        platform.close()
        // close() also closes the TUN.
        assertFalse(platform.isTunOpen())

        // underlying interface: Wi-Fi over ethernet over cellular; tun and VPN networks skipped
        connectivity.clearAllNetworks()
        val pushed = mutableListOf<String>()
        val listener = object : InterfaceUpdateListener {
            override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isMetered: Boolean, isWifi: Boolean) {
                pushed += "$interfaceName wifi=$isWifi"
            }
        }
        network(1, "rmnet0", NetworkCapabilities.TRANSPORT_CELLULAR)
        // tun0 has a Wi-Fi transport but should be skipped for its name; wlan9 is skipped because
        // it is a VPN network.
        network(2, "tun0", NetworkCapabilities.TRANSPORT_WIFI)
        network(3, "wlan9", NetworkCapabilities.TRANSPORT_WIFI, vpn = true)
        platform.autoDetectInterfaceControl(1000)
        platform.startDefaultInterfaceMonitor(listener)
        network(4, "eth0", NetworkCapabilities.TRANSPORT_ETHERNET)
        platform.autoDetectInterfaceControl(1000)
        network(5, "wlan0", NetworkCapabilities.TRANSPORT_WIFI)
        platform.autoDetectInterfaceControl(1000)
        // A push is expected each time the chosen interface changes while the listener is
        // registered: cellular first, then ethernet over it, then Wi-Fi over both.
        assertEquals(listOf("rmnet0 wifi=false", "eth0 wifi=false", "wlan0 wifi=true"), pushed)
        platform.closeDefaultInterfaceMonitor(listener)
        platform.autoDetectInterfaceControl(1000)
        // After closeDefaultInterfaceMonitor, no further pushes reach the listener.
        assertEquals(3, pushed.size)

        // Wi-Fi state: quotes stripped, the unknown SSID reads as blank
        val wifi = shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("home"); shadowOf(it).setBSSID("02:00:00:00:00:01") })
        assertEquals("home", platform.readWIFIState().ssid)
        assertEquals("02:00:00:00:00:01", platform.readWIFIState().bssid)
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance())
        // A default WifiInfo reports the unknown SSID, which reads as blank.
        assertEquals("", platform.readWIFIState().ssid)

        // connection owner the phone can't name: no package
        val owner = platform.findConnectionOwner(6, "10.7.0.2", 40000, "1.1.1.1", 443)
        assertEquals("", owner.userName)
        assertEquals("", owner.getAndroidPackageName())
    }
}
