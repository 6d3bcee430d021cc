// Stand-in (not a real TUN device): a Robolectric shadow of android.net.VpnService.Builder whose
// establish() hands out a working stand-in TUN: a SOCK_SEQPACKET socket pair (stubs/native/tun_stub.c)
// whose app end is a real fd the native engine reads and writes, and whose host end stays here for
// whoever plays the device's network stack (a test, the start command). It keeps what the builder
// was given (addresses, routes, excluded routes, disallowed apps, ...) for inspection. The Builder's
// own code does the rest, except where it needs what the JVM lacks: the String overloads parse
// addresses with Android's InetAddress.parseNumericAddress, and app checks ask the system's package
// service; those are done here and then handed to the real code.
package com.valtavo.stubs

import android.net.IpPrefix
import android.net.LinkAddress
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    companion object {
        // Every TUN handed out, with the application (one per test) it was made for.
        private val all = CopyOnWriteArrayList<Established>()

        // Robolectric runs no @Resetter of a shadow named in robolectric.properties, so a test
        // sees only the TUNs of its own application, and the next establish() closes those an
        // earlier test left open.
        private fun mine(): List<Established> = all.filter { it.app === RuntimeEnvironment.getApplication() }

        /** Every TUN establish() handed out in this test, oldest first. */
        @JvmStatic val established: List<Established> get() = mine()

        /** What the last successful establish() was built with, and its TUN. */
        @JvmStatic val lastEstablished: Established? get() = mine().lastOrNull()

        /** How many TUNs establish() has handed out in this test. */
        @JvmStatic val establishedCount: Int get() = mine().size

        /** Whether the app still holds the last TUN open. */
        @JvmStatic fun isLastTunOpen(): Boolean = lastEstablished?.isOpen == true

        /** Writes one packet into the last TUN, as the device would send it: false if it can't. */
        @JvmStatic fun writeToTun(packet: ByteArray): Boolean = lastEstablished?.write(packet) == true

        /** The next packet the engine wrote into the last TUN, or null after [timeoutMs]. */
        @JvmStatic fun readFromTun(timeoutMs: Int): ByteArray? = lastEstablished?.read(timeoutMs)
    }

    /** A copy of the builder's settings at establish(), with the TUN it got. */
    class Established internal constructor(
        val session: String?,
        val mtu: Int,
        val addresses: List<String>,
        val routes: List<String>,
        val excludedRoutes: List<String>,
        val dnsServers: List<String>,
        val allowedApplications: List<String>,
        val disallowedApplications: List<String>,
        val blocking: Boolean,
        val tun: TunParcelFileDescriptor,
        internal val app: Any,
    ) {
        /** Open until the app closes the ParcelFileDescriptor it was given. */
        val isOpen: Boolean get() = tun.isOpen
        fun write(packet: ByteArray): Boolean = tun.hostWrite(packet)
        fun read(timeoutMs: Int): ByteArray? = tun.hostRead(timeoutMs)
    }

    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        realBuilder.addAddress(numeric(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        val inet = numeric(address)
        if (!inet.isLoopbackAddress) return realBuilder.addRoute(inet, prefixLength)
        // The stand-in servers live on 127.0.0.1, so the routes the app lays around its server's
        // address include 127/8 blocks, which a device refuses ("Bad address") but would never be
        // asked for. They are kept here as a device keeps the routes around a public address.
        val routes: MutableList<RouteInfo> = ReflectionHelpers.getField(realBuilder, "mRoutes")
        routes += RouteInfo(IpPrefix(inet, prefixLength), null, null, RouteInfo.RTN_UNICAST)
        return realBuilder
    }

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder =
        realBuilder.addDnsServer(numeric(address))

    // Behind add(Dis)allowedApplication: an app that is not installed is refused, as on a device.
    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    // Only numeric addresses, as Android's parseNumericAddress: a host name is never looked up.
    private fun numeric(address: String): InetAddress {
        // With a colon the JDK takes the text as an IPv6 literal or refuses it.
        if (address.contains(':')) {
            return runCatching { InetAddress.getByName(address) }
                .getOrElse { throw IllegalArgumentException("Not a numeric address: $address") }
        }
        val parts = address.split('.').map { it.toIntOrNull() ?: -1 }
        require(parts.size == 4 && parts.all { it in 0..255 }) { "Not a numeric address: $address" }
        return InetAddress.getByAddress(ByteArray(4) { parts[it].toByte() })
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        val config: VpnConfig = ReflectionHelpers.getField(realBuilder, "mConfig")
        val addresses: List<LinkAddress> = ReflectionHelpers.getField(realBuilder, "mAddresses")
        val routes: List<RouteInfo> = ReflectionHelpers.getField(realBuilder, "mRoutes")
        require(addresses.isNotEmpty()) { "At least one address must be specified" }

        val app = RuntimeEnvironment.getApplication()
        for (old in all) {
            if (old.app !== app) {
                old.tun.close()
                all.remove(old)
            }
        }
        // A device's establish() gives null when the app is not prepared or its VPN permission was
        // revoked. This one never checks that, and gives null only when no socket pair could be
        // made.
        val fds = TunNative.socketPair() ?: return null
        val tun = TunParcelFileDescriptor(fds[0], fds[1])
        // excludeRoute (API 33+) records a THROW route; addRoute a unicast one.
        all += Established(
            session = config.session,
            mtu = config.mtu,
            addresses = addresses.map { it.toString() },
            routes = routes.filter { it.type != RouteInfo.RTN_THROW }.map { it.destination.toString() },
            excludedRoutes = routes.filter { it.type == RouteInfo.RTN_THROW }.map { it.destination.toString() },
            dnsServers = config.dnsServers?.toList() ?: emptyList(),
            allowedApplications = config.allowedApplications?.toList() ?: emptyList(),
            disallowedApplications = config.disallowedApplications?.toList() ?: emptyList(),
            blocking = config.blocking,
            tun = tun,
            app = app,
        )
        return tun
    }
}

/**
 * The app's end of a stand-in TUN. Robolectric's ParcelFileDescriptor shadow only knows files it
 * opened itself (getFd() of an adopted fd fails), so this subclass answers getFd() and close()
 * with the real OS fd.
 */
class TunParcelFileDescriptor internal constructor(appFd: Int, hostFd: Int) :
    ParcelFileDescriptor(null as ParcelFileDescriptor?) {
    private val appEnd = AtomicInteger(appFd)
    private val hostEnd = AtomicInteger(hostFd)

    val isOpen: Boolean get() = appEnd.get() >= 0

    override fun getFd(): Int {
        val fd = appEnd.get()
        check(fd >= 0) { "Already closed" }
        return fd
    }

    override fun detachFd(): Int {
        // The caller owns the fd from now on; the host end stays usable.
        val fd = appEnd.getAndSet(-1)
        check(fd >= 0) { "Already closed" }
        return fd
    }

    override fun close() {
        // Closing a TUN removes the interface: the host end goes too. It goes first, so an engine
        // still polling the app end wakes up (hang-up) instead of waiting on a closed fd.
        hostEnd.getAndSet(-1).takeIf { it >= 0 }?.let { TunNative.close(it) }
        appEnd.getAndSet(-1).takeIf { it >= 0 }?.let { TunNative.close(it) }
    }

    internal fun hostWrite(packet: ByteArray): Boolean {
        val fd = hostEnd.get()
        return fd >= 0 && packet.isNotEmpty() && TunNative.send(fd, packet) == packet.size
    }

    internal fun hostRead(timeoutMs: Int): ByteArray? {
        val fd = hostEnd.get()
        return if (fd >= 0) TunNative.receive(fd, timeoutMs) else null
    }

    override fun toString(): String = "TunParcelFileDescriptor(fd=${appEnd.get()})"
}

/** JNI helpers from stubs/native/tun_stub.c (libtun_stub.so). */
internal object TunNative {
    init {
        System.loadLibrary("tun_stub")
    }

    /** [app end, host end] of a new SOCK_SEQPACKET pair, or null. */
    @JvmStatic external fun socketPair(): IntArray?

    /** Sends one packet without blocking: its length, or -errno. */
    @JvmStatic external fun send(fd: Int, packet: ByteArray): Int

    /** The next packet, or null after timeoutMs or once the other end is closed. */
    @JvmStatic external fun receive(fd: Int, timeoutMs: Int): ByteArray?

    @JvmStatic external fun close(fd: Int)
}
