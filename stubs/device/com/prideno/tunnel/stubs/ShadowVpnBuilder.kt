// STAND-IN for the phone's VPN device: a Robolectric shadow of VpnService.Builder. Under
// Robolectric the String overloads of addAddress/addRoute/addDnsServer throw, the allowed-app
// check has no package-manager service and establish() returns null. This shadow hands those calls
// on to the working overloads, checks apps against the installed packages, and establish() returns
// null while the app holds no VPN consent (VpnService.prepare gives an intent), as a phone does,
// else a real descriptor, keeping the configuration it was given, so a run can read it back.
// Registered in robolectric.properties; ResetVpnDevice clears it before each test.
package com.prideno.tunnel.stubs

import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder =
        builder.addDnsServer(InetAddress.getByName(address))

    /** Throws NameNotFoundException for a package that is not installed. */
    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        config.addresses = ArrayList(ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses"))
        config.routes = ArrayList(ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes"))
        val tun = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
        lastConfig = config
        lastTun = tun
        establishCount++
        return tun
    }

    companion object {
        /** What the last established VPN was built with, and its descriptor. */
        @JvmStatic var lastConfig: VpnConfig? = null
        @JvmStatic var lastTun: ParcelFileDescriptor? = null
        @JvmStatic var establishCount = 0

        fun reset() {
            lastConfig = null
            lastTun = null
            establishCount = 0
        }
    }
}

class ResetVpnDevice : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() = ShadowVpnBuilder.reset()
}
