/*
 * Connects the libbox core to the Android VPN service: it builds and owns the TUN descriptor,
 * reports the physical network the core should send through, and answers the core's lookups for
 * interfaces, connection owners, Wi-Fi state and CA certificates. openTun closes any earlier
 * descriptor and then configures a VpnService.Builder in a fixed order before establish() returns
 * the fd. startDefaultInterfaceMonitor pushes the best non-VPN interface at once and again on
 * every network callback. onLost compares pushedInterfaceName before and after a push to decide
 * whether the core must reconnect. Almost every platform call sits in runCatching, so failures are
 * logged and replaced with empty or default values rather than thrown to the core.
 */
package com.prideno.tunnel.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Base64
import android.util.Log
import com.prideno.tunnel.telemetry.TechnicalLogger
import com.hiddify.core.libbox.ConnectionOwner
import com.hiddify.core.libbox.ExchangeContext
import com.hiddify.core.libbox.InterfaceUpdateListener
import com.hiddify.core.libbox.LocalDNSTransport
import com.hiddify.core.libbox.NetworkInterface as LibBoxNetworkInterface
import com.hiddify.core.libbox.NetworkInterfaceIterator
import com.hiddify.core.libbox.Notification
import com.hiddify.core.libbox.PlatformInterface
import com.hiddify.core.libbox.RoutePrefixIterator
import com.hiddify.core.libbox.StringIterator
import com.hiddify.core.libbox.TunOptions
import com.hiddify.core.libbox.WIFIState
import java.io.Closeable
import java.net.DatagramSocket
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.InterfaceAddress as JavaInterfaceAddress
import java.net.NetworkInterface as JavaNetworkInterface
import java.net.Socket
import java.security.KeyStore

class HiddifyPlatform(
    private val service: VpnService,
) : PlatformInterface, Closeable {

    private val connectivity =
        service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val wifiManager =
        service.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Requiring INTERNET and NOT_VPN keeps the callback from firing for this service's own tunnel
     * network.
     */
    private val defaultNetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

    private var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var monitorListener: InterfaceUpdateListener? = null
    /** The interface last pushed to the core; null when it was told there is none. */
    private var pushedInterfaceName: String? = null
    /**
     * Non-null only between a successful establish() and closeTun; this class owns the descriptor
     * and closes it.
     */
    private var tunInterface: ParcelFileDescriptor? = null

    fun isTunOpen(): Boolean = tunInterface != null

    /**
     * Closes only the TUN; an active interface monitor stays registered until
     * closeDefaultInterfaceMonitor is called.
     */
    override fun close() {
        closeTun()
    }

    fun closeTun() {
        try {
            tunInterface?.close()
        } catch (t: Throwable) {
            Log.e(TAG, "closeTun failed", t)
        } finally {
            // Cleared in finally so a failed close still marks the tunnel closed and a later
            // openTun starts clean.
            tunInterface = null
        }
    }

    /**
     * The timeout is only logged; the method re-pushes the interface only while a monitor listener
     * is set, and does nothing otherwise.
     */
    override fun autoDetectInterfaceControl(timeoutMillis: Int) {
        Log.d(TAG, "autoDetectInterfaceControl timeout=$timeoutMillis")
        monitorListener?.let(::pushBestUnderlyingInterface)
    }

    /**
     * Returns the raw fd of the established tunnel and throws if establish() yields null;
     * tunInterface is set only after that succeeds.
     */
    override fun openTun(options: TunOptions): Int {
        // Releases any earlier descriptor first, so calling openTun twice never leaves two tunnels
        // open.
        closeTun()

        val builder = service.Builder()
            .setSession("ElyTunnel")

        // A missing or non-positive MTU falls back, e.g. 0 from the core becomes FALLBACK_MTU.
        val mtu = runCatching { options.getMTU() }.getOrDefault(FALLBACK_MTU)
        builder.setMtu(if (mtu > 0) mtu else FALLBACK_MTU)

        val hasIpv4 = addAddresses(builder, runCatching { options.getInet4Address() }.getOrNull())
        val hasIpv6 = addAddresses(builder, runCatching { options.getInet6Address() }.getOrNull())

        // The builder needs at least one address, so a fixed IPv4 /30 is used when the core
        // supplies none.
        if (!hasIpv4 && !hasIpv6) {
            builder.addAddress(FALLBACK_IPV4, FALLBACK_IPV4_PREFIX)
        }

        val hasIpv4Routes = addRoutes(builder, runCatching { options.getInet4RouteAddress() }.getOrNull())
        val hasIpv6Routes = addRoutes(builder, runCatching { options.getInet6RouteAddress() }.getOrNull())
        val customRoutesApplied = hasIpv4Routes || hasIpv6Routes

        // These servers are added every time, alongside whatever the core routes; TunOptions
        // carries no DNS here.
        builder.addDnsServer(FALLBACK_DNS_1)
        builder.addDnsServer(FALLBACK_DNS_2)
        Log.d(TAG, "VPN builder DNS forced: $FALLBACK_DNS_1, $FALLBACK_DNS_2")

        // VpnService.Builder rejects mixing allowed and disallowed applications, so a non-empty
        // saved allow-list replaces the core's include and exclude lists entirely.
        val elyPickAppsActive = addElySelectedAllowedPackages(builder)
        if (!elyPickAppsActive) {
            addAllowedPackages(builder, runCatching { options.getIncludePackage() }.getOrNull())
            addDisallowedPackages(builder, runCatching { options.getExcludePackage() }.getOrNull())
        } else {
            Log.d(TAG, "ElyTunnel selected-app allow-list is active; TunOptions include/exclude skipped")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { builder.setMetered(false) }
        }

        // Auto-route defaults to true when the option cannot be read.
        val autoRoute = runCatching { options.getAutoRoute() }.getOrDefault(true)

        // Default routes are added only when the core gave no explicit routes; the IPv6 one is
        // wrapped so a failure to add it still leaves IPv4 routed.
        if (autoRoute && !customRoutesApplied) {
            builder.addRoute("0.0.0.0", 0)
            runCatching { builder.addRoute("::", 0) }
        }

        // Excluding the app's own package keeps its traffic out of the tunnel; under the
        // allow-list this step is skipped because the list already filters out the own package.
        if (!elyPickAppsActive) {
            runCatching { builder.addDisallowedApplication(service.packageName) }
        }

        // Picks the first network with internet that is not a VPN; this is list order, not the
        // Wi-Fi-first ranking of findBestUnderlyingInterface.
        val underlyingNetwork = connectivity.allNetworks.firstOrNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
                ?: return@firstOrNull false

            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }

        if (underlyingNetwork != null) {
            runCatching {
                builder.setUnderlyingNetworks(arrayOf(underlyingNetwork))
            }.onSuccess {
                TechnicalLogger.log(
                    context = service,
                    eventType = "UNDERLYING_NETWORK_SET_SUCCESS",
                    severity = "info",
                    message = "underlying network set",
                    extra = mapOf("network" to underlyingNetwork.toString()),
                )
                Log.d(TAG, "VPN builder underlying network set: $underlyingNetwork")
            }.onFailure { throwable ->
                TechnicalLogger.log(
                    context = service,
                    eventType = "UNDERLYING_NETWORK_SET_FAILED",
                    severity = "warning",
                    message = "setUnderlyingNetworks failed",
                    extra = mapOf("error" to throwable.javaClass.simpleName, "message" to (throwable.message ?: "")),
                )
                Log.e(TAG, "setUnderlyingNetworks failed", throwable)
            }
        } else {
            Log.w(TAG, "No non-VPN underlying network found before establish()")
        }

        val pfd = builder.establish()
            ?: throw IllegalStateException("VpnService.Builder.establish() returned null")

        tunInterface = pfd
        Log.d(TAG, "TUN established fd=${pfd.fd}")
        return pfd.fd
    }

    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        network: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {

        // getConnectionOwnerUid exists only from Android Q; older versions report useProcFS true
        // and get the zero owner below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching {
                val uid = connectivity.getConnectionOwnerUid(
                    network,
                    InetSocketAddress(sourceAddress, sourcePort),
                    InetSocketAddress(destinationAddress, destinationPort),
                )

                // This return leaves findConnectionOwner directly from inside runCatching; only a
                // thrown exception falls through to the default owner.
                return ConnectionOwner().apply {
                    userId = uid
                    if (uid != android.os.Process.INVALID_UID) {
                        // A shared UID can map to several packages; only the first is reported,
                        // and an unknown UID gives an empty name.
                        val packages = service.packageManager.getPackagesForUid(uid).orEmpty()
                        val packageName = packages.firstOrNull().orEmpty()
                        userName = packageName
                        runCatching { setAndroidPackageName(packageName) }
                    } else {
                        userName = ""
                        runCatching { setAndroidPackageName("") }
                    }
                    processPath = ""
                }
            }.onFailure { throwable ->
                Log.e(TAG, "findConnectionOwner failed", throwable)
            }
        }

        // Fallback owner with uid 0 and empty names, used before Q or when the lookup threw.
        return ConnectionOwner().apply {
            userId = 0
            userName = ""
            processPath = ""
            runCatching { setAndroidPackageName("") }
        }
    }

    /**
     * Stores the listener for autoDetectInterfaceControl and pushes the current interface before
     * registering, so the core has a value immediately; a second call re-pushes but does not
     * register another callback.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        monitorListener = listener
        pushBestUnderlyingInterface(listener)

        if (defaultNetworkCallback != null) return

        // The callback keeps the listener passed on this first registration, even if
        // monitorListener is later replaced.
        defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                TechnicalLogger.log(service, "NETWORK_AVAILABLE", "info", message = "network available", extra = mapOf("network" to network.toString()))
                Log.w(TAG, "Network available: $network")
                pushBestUnderlyingInterface(listener)
                TechnicalLogger.log(service, "NETWORK_AVAILABLE_NO_RECONNECT", "info", message = "network available; underlying interface updated without reconnect")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities,
            ) {
                Log.w(TAG, "Network capabilities changed: $network")
                pushBestUnderlyingInterface(listener)
            }

            // Only losing the network whose interface the core uses asks the core to reconnect.
            // Availability and capability changes just push the new interface.
            override fun onLost(network: Network) {
                TechnicalLogger.log(service, "NETWORK_LOST", "warning", message = "network lost", extra = mapOf("network" to network.toString()))
                Log.w(TAG, "Network lost: $network")
                // Example: core on wlan0, wlan0 lost and cellular remains, so the push changes the
                // name and a reconnect follows; losing an unused network leaves wlan0 pushed and
                // nothing reconnects. If no interface was pushed before and none after, both are
                // null and no reconnect is requested.
                val interfaceInUse = pushedInterfaceName
                pushBestUnderlyingInterface(listener)
                if (pushedInterfaceName != interfaceInUse) (service as? HiddifyVpnService)?.requestCoreReconnect("network_lost")
            }
        }

        runCatching {
            connectivity.registerNetworkCallback(defaultNetworkRequest, defaultNetworkCallback!!)
            Log.d(TAG, "default network callback registered")
        }.onFailure { throwable ->
            Log.e(TAG, "registerNetworkCallback failed", throwable)
            // If registration fails, the core is told there is no default interface instead of
            // keeping a stale one.
            runCatching {
                listener.updateDefaultInterface("", 0, false, false)
            }
        }
    }

    /**
     * The listener argument is ignored; unregister errors are swallowed so the callback reference
     * is always cleared.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        monitorListener = null

        defaultNetworkCallback?.let { callback ->
            runCatching {
                connectivity.unregisterNetworkCallback(callback)
            }
        }

        defaultNetworkCallback = null
        Log.d(TAG, "default network callback unregistered")
    }

    /**
     * An empty name with index 0 tells the core there is no usable interface. pushedInterfaceName
     * is updated before the listener is called, which the before and after comparison in onLost
     * relies on.
     */
    private fun pushBestUnderlyingInterface(listener: InterfaceUpdateListener) {
        runCatching {
            val best = findBestUnderlyingInterface()
            pushedInterfaceName = best?.name

            if (best == null) {
                listener.updateDefaultInterface("", 0, false, false)
                Log.d(TAG, "no suitable underlying interface found")
                return
            }

            listener.updateDefaultInterface(
                best.name,
                best.index,
                best.isMetered,
                best.isWifi,
            )

            Log.d(
                TAG,
                "default underlying interface pushed: name=${best.name} " +
                    "index=${best.index} metered=${best.isMetered} wifi=${best.isWifi}",
            )
        }.onFailure { throwable ->
            Log.e(TAG, "pushBestUnderlyingInterface failed", throwable)
            // After a failure the recorded interface is cleared too, so it matches the empty
            // interface pushed to the core.
            pushedInterfaceName = null
            runCatching {
                listener.updateDefaultInterface("", 0, false, false)
            }
        }
    }

    private data class UnderlyingInterfaceInfo(
        val name: String,
        val index: Int,
        val isMetered: Boolean,
        val isWifi: Boolean,
    )

    /**
     * Keeps only non-tun, non-VPN networks with internet on Wi-Fi, cellular or ethernet, then
     * ranks Wi-Fi 3, ethernet 2, cellular 1. maxByOrNull keeps the first of equal scores, so with
     * Wi-Fi and cellular both up the Wi-Fi interface wins, and of two Wi-Fi networks the one
     * listed first wins.
     */
    private fun findBestUnderlyingInterface(): UnderlyingInterfaceInfo? {
        return connectivity.allNetworks
            .mapNotNull { network ->
                val capabilities = connectivity.getNetworkCapabilities(network)
                    ?: return@mapNotNull null

                val linkProperties = connectivity.getLinkProperties(network)
                    ?: return@mapNotNull null

                val interfaceName = linkProperties.interfaceName
                if (interfaceName.isNullOrBlank()) return@mapNotNull null
                if (interfaceName.startsWith("tun")) return@mapNotNull null

                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return@mapNotNull null
                }

                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                    return@mapNotNull null
                }

                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return@mapNotNull null
                }

                if (
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                ) {
                    return@mapNotNull null
                }

                // Index 0 stands for an interface the Java enumeration cannot find or resolve.
                val index = runCatching {
                    JavaNetworkInterface.getByName(interfaceName)?.index ?: 0
                }.getOrDefault(0)

                val score = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 3
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    else -> 0
                }

                score to UnderlyingInterfaceInfo(
                    name = interfaceName,
                    index = index,
                    isMetered = !capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_NOT_METERED
                    ),
                    isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                )
            }
            .maxByOrNull { it.first }
            ?.second
    }

    /**
     * Lists physical interfaces for the core, one entry per interface name. A network is skipped
     * when its interface is absent from the java.net enumeration, because index, MTU, addresses
     * and flags all come from that object.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val networks = connectivity.allNetworks

        val javaInterfaces = mutableListOf<JavaNetworkInterface>()

        runCatching {
            val all = JavaNetworkInterface.getNetworkInterfaces()
            while (all?.hasMoreElements() == true) {
                javaInterfaces.add(all.nextElement())
            }
        }.onFailure { throwable ->
            Log.e(TAG, "NetworkInterface.getNetworkInterfaces failed", throwable)
        }

        val result = mutableListOf<LibBoxNetworkInterface>()
        val seen = mutableSetOf<String>()

        for (network in networks) {
            val linkProperties = connectivity.getLinkProperties(network) ?: continue
            val capabilities = connectivity.getNetworkCapabilities(network) ?: continue
            val name = linkProperties.interfaceName ?: continue

            if (name.isBlank()) continue
            if (name.startsWith("tun")) continue
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) continue
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            // Set.add returns false for a name already emitted, so two networks sharing one
            // interface yield a single entry.
            if (!seen.add(name)) continue

            val javaInterface = javaInterfaces.firstOrNull { it.name == name } ?: continue

            val box = LibBoxNetworkInterface().apply {
                this.name = name

                dnsServer = StringArray(
                    linkProperties.dnsServers.mapNotNull { it.hostAddress }.iterator()
                )

                // Interface type codes: 0 = Wi-Fi, 1 = cellular, 2 = ethernet, 3 = other
                type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                        0
                    }

                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
                        1
                    }

                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> {
                        2
                    }

                    else -> {
                        3
                    }
                }

                index = javaInterface.index

                runCatching {
                    setMTU(javaInterface.mtu)
                }.onFailure { throwable ->
                    Log.e(TAG, "failed to get mtu for interface $name", throwable)
                    // If reading the MTU throws, the fallback MTU is reported instead of leaving
                    // it unset.
                    setMTU(FALLBACK_MTU)
                }

                addresses = StringArray(
                    javaInterface.interfaceAddresses.map(::toPrefix).iterator()
                )

                var flags = 0

                // Networks without INTERNET were already skipped above, so every emitted interface
                // is marked up and running.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                }

                if (javaInterface.isLoopback) {
                    flags = flags or OsConstants.IFF_LOOPBACK
                }

                if (javaInterface.isPointToPoint) {
                    flags = flags or OsConstants.IFF_POINTOPOINT
                }

                if (runCatching { javaInterface.supportsMulticast() }.getOrDefault(false)) {
                    flags = flags or OsConstants.IFF_MULTICAST
                }

                this.flags = flags

                metered = !capabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_NOT_METERED
                )
            }

            result += box
        }

        Log.d(TAG, "getInterfaces count=${result.size}")
        return InterfaceArray(result.iterator())
    }

    /**
     * Only logs; no platform DNS cache is flushed.
     */
    override fun clearDNSCache() {
        Log.d(TAG, "clearDNSCache")
    }

    override fun readWIFIState(): WIFIState {
        return runCatching {
            // This return exits readWIFIState itself; missing connection info gives empty SSID and
            // BSSID.
            val info = wifiManager.connectionInfo ?: return WIFIState("", "")

            var ssid = info.ssid.orEmpty()
            if (ssid == WifiManager.UNKNOWN_SSID) ssid = ""
            // Android reports a named SSID wrapped in double quotes, e.g. "Home" with quotes
            // becomes Home; the length check keeps a lone quote character from being cut.
            if (ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length >= 2) {
                ssid = ssid.substring(1, ssid.length - 1)
            }

            WIFIState(ssid, info.bssid ?: "")
        }.getOrElse {
            Log.e(TAG, "readWIFIState failed", it)
            WIFIState("", "")
        }
    }

    /**
     * Every exchange and lookup reports error code 1 without resolving anything, and raw() is
     * false.
     */
    override fun localDNSTransport(): LocalDNSTransport {
        return object : LocalDNSTransport {
            override fun raw(): Boolean = false

            override fun exchange(context: ExchangeContext, message: ByteArray) {
                context.errorCode(1)
            }

            override fun lookup(context: ExchangeContext, network: String, domain: String) {
                context.errorCode(1)
            }
        }
    }

    /**
     * Wraps each certificate in AndroidCAStore as a single-line PEM block; NO_WRAP keeps the
     * Base64 body on one line.
     */
    override fun systemCertificates(): StringIterator {
        val certs = mutableListOf<String>()

        runCatching {
            val keyStore = KeyStore.getInstance("AndroidCAStore")
            keyStore.load(null, null)

            val aliases = keyStore.aliases()
            while (aliases.hasMoreElements()) {
                val certificate = keyStore.getCertificate(aliases.nextElement())
                certs += "-----BEGIN CERTIFICATE-----\n" +
                    Base64.encodeToString(certificate.encoded, Base64.NO_WRAP) +
                    "\n-----END CERTIFICATE-----"
            }
        }.onFailure { throwable ->
            Log.e(TAG, "systemCertificates failed", throwable)
            // Any failure drops partly collected certificates, so the core gets either the full
            // list or none.
            certs.clear()
        }

        return StringArray(certs.iterator())
    }

    override fun includeAllNetworks(): Boolean = false

    override fun underNetworkExtension(): Boolean = false

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun sendNotification(notification: Notification) {
        Log.d(TAG, "core notification title=${notification.title} body=${notification.body}")
    }

    /**
     * These overloads exempt a socket from the tunnel through VpnService.protect; false covers
     * both a refused request and a thrown exception.
     */
    fun protect(fd: Int): Boolean =
        runCatching { service.protect(fd) }.getOrDefault(false)

    fun protect(socket: Socket): Boolean =
        runCatching { service.protect(socket) }.getOrDefault(false)

    fun protect(socket: DatagramSocket): Boolean =
        runCatching { service.protect(socket) }.getOrDefault(false)

    /**
     * Adds each prefix with a non-blank address and a prefix length of zero or more, and returns
     * whether any was added. If prefix() throws, the length becomes -1 and the entry is skipped.
     */
    private fun addAddresses(
        builder: VpnService.Builder,
        iterator: RoutePrefixIterator?,
    ): Boolean {
        if (iterator == null) return false

        var added = false
        while (iterator.hasNext()) {
            val prefix = iterator.next()
            val address = runCatching { prefix.address() }.getOrNull()
            val maskLength = runCatching { prefix.prefix() }.getOrDefault(-1)

            if (!address.isNullOrBlank() && maskLength >= 0) {
                builder.addAddress(address, maskLength)
                added = true
            }
        }

        return added
    }

    /**
     * Same filtering as addAddresses, applied to routes; true means the core supplied its own
     * routes, which suppresses the default routes in openTun.
     */
    private fun addRoutes(
        builder: VpnService.Builder,
        iterator: RoutePrefixIterator?,
    ): Boolean {
        if (iterator == null) return false

        var added = false
        while (iterator.hasNext()) {
            val prefix = iterator.next()
            val address = runCatching { prefix.address() }.getOrNull()
            val maskLength = runCatching { prefix.prefix() }.getOrDefault(-1)

            if (!address.isNullOrBlank() && maskLength >= 0) {
                builder.addRoute(address, maskLength)
                added = true
            }
        }

        return added
    }

    /**
     * Builds the allow-list from the saved string set after trimming, dropping blanks, this app's
     * own package and any name containing ely in any case, then removing duplicates.
     * addAllowedApplication throws for packages that are not installed, so only successful adds
     * are counted. It returns true only when at least one package was added; with false nothing
     * was added, so the TunOptions lists can still be applied without conflict.
     */
    private fun addElySelectedAllowedPackages(builder: VpnService.Builder): Boolean {
        val packages = service
            .getSharedPreferences("ely_tunnel_selected_apps", Context.MODE_PRIVATE)
            .getStringSet("selected_packages", emptySet())
            .orEmpty()
            .map { it.trim() }
            .filter { packageName ->
                packageName.isNotBlank() &&
                    packageName != service.packageName &&
                    !packageName.contains("ely", ignoreCase = true)
            }
            .distinct()

        if (packages.isEmpty()) {
            Log.w(TAG, "ElyTunnel selected app list is empty; fallback to full VPN mode")
            return false
        }

        var allowedCount = 0

        packages.forEach { packageName ->
            runCatching {
                builder.addAllowedApplication(packageName)
                allowedCount += 1
                Log.d(TAG, "ElyTunnel allowed app added: $packageName")
            }.onFailure { throwable ->
                Log.w(TAG, "ElyTunnel addAllowedApplication failed for $packageName", throwable)
            }
        }

        if (allowedCount <= 0) {
            Log.w(TAG, "ElyTunnel allow-list has no valid packages; fallback to full VPN mode")
            return false
        }

        Log.d(TAG, "ElyTunnel allow-list enabled, packages=$allowedCount")
        return true
    }

    /**
     * Blank names are skipped and a package the builder rejects is only logged, so one bad entry
     * does not stop the rest.
     */
    private fun addAllowedPackages(
        builder: VpnService.Builder,
        iterator: StringIterator?,
    ) {
        if (iterator == null) return

        while (iterator.hasNext()) {
            val packageName = iterator.next()

            if (packageName.isNullOrBlank()) continue

            runCatching {
                builder.addAllowedApplication(packageName)
            }.onFailure { throwable ->
                Log.w(TAG, "addAllowedApplication failed for $packageName", throwable)
            }
        }
    }

    /**
     * Mirrors addAllowedPackages for the exclude list; used only when no saved allow-list is
     * active.
     */
    private fun addDisallowedPackages(
        builder: VpnService.Builder,
        iterator: StringIterator?,
    ) {
        if (iterator == null) return

        while (iterator.hasNext()) {
            val packageName = iterator.next()

            if (packageName.isNullOrBlank()) continue

            runCatching {
                builder.addDisallowedApplication(packageName)
            }.onFailure { throwable ->
                Log.w(TAG, "addDisallowedApplication failed for $packageName", throwable)
            }
        }
    }

    /**
     * IPv6 addresses are rebuilt from their raw bytes, which drops any scope suffix, e.g.
     * fe80::1%wlan0 with a /64 prefix becomes fe80::1/64.
     */
    private fun toPrefix(address: JavaInterfaceAddress): String {
        val hostAddress = address.address
        return if (hostAddress is Inet6Address) {
            "${Inet6Address.getByAddress(hostAddress.address).hostAddress}/" +
                "${address.networkPrefixLength}"
        } else {
            "${hostAddress.hostAddress}/${address.networkPrefixLength}"
        }
    }

    /**
     * Adapts a Kotlin iterator to the libbox iterator interface; it can be traversed only once.
     */
    private class InterfaceArray(
        private val values: Iterator<LibBoxNetworkInterface>,
    ) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = values.hasNext()
        override fun next(): LibBoxNetworkInterface = values.next()
    }

    /**
     * Single-pass adapter for libbox string lists; len() returns 0 whatever the number of values.
     */
    private class StringArray(
        private val values: Iterator<String>,
    ) : StringIterator {
        override fun hasNext(): Boolean = values.hasNext()
        override fun next(): String = values.next()
        override fun len(): Int = 0
    }

    companion object {
        private const val TAG = "HiddifyPlatform"

        /**
         * Used when the core gives no positive MTU and when an interface MTU cannot be read.
         */
        private const val FALLBACK_MTU = 1400

        private const val FALLBACK_DNS_1 = "1.1.1.1"
        private const val FALLBACK_DNS_2 = "8.8.8.8"

        private const val FALLBACK_IPV4 = "10.7.0.2"
        private const val FALLBACK_IPV4_PREFIX = 30
    }
}
