// STAND-IN for the Hiddify core's Java API (com.hiddify.core.libbox), which no registry serves.
// Only the members that ElyTunnel calls. The service reads the `tun` inbound of the config JSON,
// opens the TUN through PlatformInterface.openTun and starts the default-interface monitor; close()
// stops the monitor. It forwards no packets: it stands in for an engine.
package com.hiddify.core.libbox

import org.json.JSONObject

interface PlatformInterface {
    fun autoDetectInterfaceControl(timeoutMillis: Int)
    fun openTun(options: TunOptions): Int
    fun useProcFS(): Boolean
    fun findConnectionOwner(
        network: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun clearDNSCache()
    fun readWIFIState(): WIFIState
    fun localDNSTransport(): LocalDNSTransport
    fun systemCertificates(): StringIterator
    fun includeAllNetworks(): Boolean
    fun underNetworkExtension(): Boolean
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun sendNotification(notification: Notification)
}

interface TunOptions {
    fun getMTU(): Int
    fun getInet4Address(): RoutePrefixIterator
    fun getInet6Address(): RoutePrefixIterator
    fun getInet4RouteAddress(): RoutePrefixIterator
    fun getInet6RouteAddress(): RoutePrefixIterator
    fun getIncludePackage(): StringIterator
    fun getExcludePackage(): StringIterator
    fun getAutoRoute(): Boolean
}

class RoutePrefix(private val host: String, private val length: Int) {
    fun address(): String = host
    fun prefix(): Int = length
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
    fun len(): Int
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    var name: String = ""
    var index: Int = 0
    var type: Int = 0
    var flags: Int = 0
    var metered: Boolean = false
    var dnsServer: StringIterator? = null
    var addresses: StringIterator? = null
    private var mtuValue: Int = 0

    fun setMTU(mtu: Int) {
        mtuValue = mtu
    }
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isMetered: Boolean, isWifi: Boolean)
}

class ConnectionOwner {
    var userId: Int = 0
    var userName: String = ""
    var processPath: String = ""
    private var packageName: String = ""

    fun setAndroidPackageName(name: String) {
        packageName = name
    }

    fun getAndroidPackageName(): String = packageName
}

interface ExchangeContext {
    fun errorCode(code: Int)
}

interface LocalDNSTransport {
    fun raw(): Boolean
    fun exchange(context: ExchangeContext, message: ByteArray)
    fun lookup(context: ExchangeContext, network: String, domain: String)
}

class Notification(val title: String, val body: String)

class WIFIState(val ssid: String, val bssid: String)

object Libbox {
    fun newService(configContent: String, platformInterface: PlatformInterface): BoxService =
        BoxService(JSONObject(configContent), platformInterface)
}

class BoxService internal constructor(
    private val config: JSONObject,
    private val platform: PlatformInterface,
) : InterfaceUpdateListener {
    /** The default interface the platform reported last; blank when it has none. */
    var defaultInterfaceName: String = ""
        private set

    /**
     * Only the tun inbound's address, mtu and auto_route are read here, and every other part of
     * the config is ignored. The real core builds and runs the whole configuration.
     */
    fun start() {
        val inbounds = config.getJSONArray("inbounds")
        val tun = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .firstOrNull { it.optString("type") == "tun" }
            ?: throw IllegalArgumentException("config has no tun inbound")
        val addresses = tun.optJSONArray("address")
        val prefixes = (0 until (addresses?.length() ?: 0)).map { i ->
            val parts = addresses!!.getString(i).split('/')
            RoutePrefix(parts[0], parts.getOrNull(1)?.toInt() ?: if (':' in parts[0]) 128 else 32)
        }
        val (inet6, inet4) = prefixes.partition { ':' in it.address() }
        platform.openTun(ConfigTunOptions(inet4, inet6, tun.optInt("mtu", 0), tun.optBoolean("auto_route", false)))
        platform.startDefaultInterfaceMonitor(this)
    }

    fun close() {
        platform.closeDefaultInterfaceMonitor(this)
    }

    override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isMetered: Boolean, isWifi: Boolean) {
        defaultInterfaceName = interfaceName
    }

    private class ConfigTunOptions(
        private val inet4: List<RoutePrefix>,
        private val inet6: List<RoutePrefix>,
        private val mtu: Int,
        private val autoRoute: Boolean,
    ) : TunOptions {
        override fun getMTU(): Int = mtu
        override fun getInet4Address(): RoutePrefixIterator = Prefixes(inet4.iterator())
        override fun getInet6Address(): RoutePrefixIterator = Prefixes(inet6.iterator())
        /**
         * The route prefixes here are always empty, and the include and exclude package lists
         * below always give nothing, whatever the tun inbound's route_address, include_package or
         * exclude_package hold. The real core fills these from the config.
         */
        override fun getInet4RouteAddress(): RoutePrefixIterator = Prefixes(emptyList<RoutePrefix>().iterator())
        override fun getInet6RouteAddress(): RoutePrefixIterator = Prefixes(emptyList<RoutePrefix>().iterator())
        override fun getIncludePackage(): StringIterator = Strings(emptyList())
        override fun getExcludePackage(): StringIterator = Strings(emptyList())
        override fun getAutoRoute(): Boolean = autoRoute
    }

    private class Prefixes(private val values: Iterator<RoutePrefix>) : RoutePrefixIterator {
        override fun hasNext(): Boolean = values.hasNext()
        override fun next(): RoutePrefix = values.next()
    }

    private class Strings(private val values: List<String>) : StringIterator {
        private val iterator = values.iterator()
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
        override fun len(): Int = values.size
    }
}
