// Stand-in for the phone around the app under Robolectric: it runs the services the app starts (Robolectric only
// records them), switches the network the app sees, and reports what a user would see outside the app's window
// (the service's notification, toasts, opened URLs). Used by the start command and the tests.
package com.valtavo.stubs

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import com.valtavo.app.VpnTunnelService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

class DeviceHost(private val app: Application) {
    enum class Net { WIFI, CELLULAR, NONE }

    private var controller: ServiceController<VpnTunnelService>? = null
    private var startId = 0
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val networks = mutableMapOf<Net, Network>()
    private var toastsSeen = 0

    /** The running tunnel service, or null when none runs. */
    val service: VpnTunnelService? get() = controller?.get()

    init {
        // The app starts on Wi-Fi unless told otherwise.
        shadowOf(connectivity).clearAllNetworks()
        setNetwork(Net.WIFI)
    }

    /**
     * Hands every intent the app started for the tunnel service to one service instance, as Android
     * would: created once, a start command per intent, destroyed after it stopped itself.
     */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != VpnTunnelService::class.java.name) continue
            val running = controller ?: Robolectric.buildService(VpnTunnelService::class.java, intent)
                .create().also { controller = it }
            running.withIntent(intent).startCommand(0, ++startId)
        }
        val running = controller ?: return
        if (shadowOf(running.get()).isStoppedBySelf) {
            controller = null
            running.destroy()
        }
    }

    /** Lets [ms] of the main looper's time pass, running services between small steps. */
    fun idle(ms: Long, step: Long = 50, realTime: Boolean = false) {
        var left = ms
        do {
            val now = minOf(step, left)
            if (realTime) Thread.sleep(now)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now))
            runServices()
            left -= now
        } while (left > 0)
    }

    /**
     * Switches what the app sees: the new network comes up before the old one goes, and the
     * registered callbacks hear of it as they would from Android.
     */
    fun setNetwork(type: Net) {
        val old = networks.toMap()
        if (type != Net.NONE && type !in networks) {
            val network = ShadowNetwork.newInstance(if (type == Net.WIFI) 100 else 101)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(
                if (type == Net.WIFI) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR
            )
            for (cap in listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED
            )) shadowOf(caps).addCapability(cap)
            val info = ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED,
                if (type == Net.WIFI) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED
            )
            shadowOf(connectivity).addNetwork(network, info)
            shadowOf(connectivity).setNetworkCapabilities(network, caps)
            networks[type] = network
            // Every registered callback hears of the network through onAvailable alone, whatever
            // its request. Android sends it only to callbacks whose request the network matches,
            // and follows onAvailable with onCapabilitiesChanged and onLinkPropertiesChanged.
            callbacks().forEach { it.onAvailable(network) }
        }
        for ((net, network) in old) {
            if (net == type) continue
            networks.remove(net)
            shadowOf(connectivity).removeNetwork(network)
            callbacks().forEach { it.onLost(network) }
        }
    }

    private fun callbacks() = shadowOf(connectivity).networkCallbacks.toList()

    /** The text of the service's notification, or null when it shows none. */
    fun notificationText(): String? {
        val nm = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(nm).getNotification(VpnTunnelService.NOTIFICATION_ID)
            ?: service?.let { shadowOf(it).lastForegroundNotification }
        return notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    /** The latest toast's text when a toast was shown since the last call, else null. */
    fun newToast(): String? {
        val shown = ShadowToast.shownToastCount()
        if (shown == toastsSeen) return null
        toastsSeen = shown
        return ShadowToast.getTextOfLatestToast()
    }

    /** URLs the app opened since the last call, oldest first (Robolectric hands out the newest first). */
    fun openedUrls(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.action == Intent.ACTION_VIEW }
        .mapNotNull { it.dataString }
        .toList().reversed()

    /** Ends the service as the system would when the app's process goes, and its notification with it. */
    fun stop() {
        // destroy() runs the service's onDestroy. Android does not call onDestroy when it kills
        // the app's process.
        controller?.destroy()
        controller = null
        app.getSystemService(NotificationManager::class.java)?.cancel(VpnTunnelService.NOTIFICATION_ID)
    }

    /**
     * Starts the service again as Android restarts a sticky service it ended: a new instance whose
     * start command has no intent.
     */
    fun restartService() {
        check(controller == null) { "the service still runs" }
        val restarted = Robolectric.buildService(VpnTunnelService::class.java).create()
        controller = restarted
        restarted.get().onStartCommand(null, 0, ++startId)
    }
}
