package com.valtavo.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtavo.stubs.DeviceHost.Net
import com.valtavo.stubs.ShadowVpnServiceBuilder
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The service's own reconnects: network loss and return, transport flips, cellular probing, whitelist rules. */
@RunWith(AndroidJUnit4::class)
class ReconnectTest {
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-premium-pixel")
    @get:Rule(order = 1) val rule = env.rule

    private fun str(id: Int) = env.ctx.getString(id)

    /** Connects, then lets the service's 4 s quiet time after a tunnel comes up pass. */
    private fun connectAndSettle() {
        rule.connectVia(env)
        // This moves past the quiet time, so later network changes are acted on.
        env.host.idle(4_000)
    }

    /**
     * These are the prefer values of the connect requests made after index from.
     */
    private fun prefers(from: Int) = env.backend.connectRequests.drop(from).map { it.prefer }

    @Test
    fun networkLossWaitsWithTheTunKeptAndTheReturnReconnects() {
        connectAndSettle()
        val first = env.liveSession!!
        env.host.setNetwork(Net.NONE)
        // The old session has ended and no tunnel is running.
        env.waitFor { !first.live && env.tunnelEnded }
        assertEquals(str(R.string.notification_status_waiting_for_network), env.host.notificationText())
        // The kill switch is on by default: the TUN stays while there is no network.
        assertTrue(ShadowVpnServiceBuilder.isLastTunOpen())

        env.host.setNetwork(Net.WIFI)
        env.waitFor { env.liveSession != null && rule.vm.vpnStatus.value == "connected" }
        assertEquals(str(R.string.notification_status_connected), env.host.notificationText())
        // The kept TUN was closed only when the next one was established.
        assertEquals(2, ShadowVpnServiceBuilder.establishedCount)
        assertFalse(ShadowVpnServiceBuilder.established[0].isOpen)
    }

    @Test
    fun aFlipToCellularReconnectsAfterTheDebounceWithTheKillSwitchKeepingTheTun() {
        connectAndSettle()
        val first = env.liveSession!!
        val asked = env.backend.connectRequests.size
        // elapsedRealtime follows the app's clock, which host.idle advances.
        val flippedAt = SystemClock.elapsedRealtime()
        env.host.setNetwork(Net.CELLULAR)
        // NetworkMonitor reports the change after 500 ms; the tunnel is signalled at once.
        env.host.idle(500)
        // settle leaves the clock where it is, so the timing below still counts from the report.
        env.settle { !first.live && env.tunnelEnded }
        // 500 ms plus 2 900 ms puts the clock 3 400 ms after the flip, 100 ms short of the
        // debounce's end.
        env.host.idle(2_900)
        // 3 s of debounce have not passed: nothing reconnected, the old TUN still holds the traffic.
        assertEquals(asked, env.backend.connectRequests.size)
        assertEquals(1, ShadowVpnServiceBuilder.establishedCount)
        assertTrue(ShadowVpnServiceBuilder.isLastTunOpen())

        env.waitFor { env.liveSession != null && rule.vm.vpnStatus.value == "connected" }
        // The 500 ms report plus the 3 s debounce come to at least 3 500 ms.
        assertTrue(SystemClock.elapsedRealtime() - flippedAt >= 3_500)
        // On cellular the reconnect fast-probed a standard server; the new TUN replaced the old one.
        assertEquals(listOf("native"), prefers(asked))
        assertEquals("nl-ams-1", env.liveSession!!.serverId)
        assertFalse(ShadowVpnServiceBuilder.established[0].isOpen)
        assertTrue(ShadowVpnServiceBuilder.isLastTunOpen())
    }

    @Test
    fun aServerAskedForWhileATunnelRunsOnCellularIsTheOneConnected() {
        env.host.setNetwork(Net.CELLULAR)
        connectAndSettle()
        val first = env.liveSession!!
        // A second connect reaches the running service, with a session for another server.
        val resp = runBlocking { ApiClient(env.ctx).connect("de-fra-1") }
        // The server extra is "ip:port" from the session response.
        env.ctx.startService(
            Intent(env.ctx, VpnTunnelService::class.java).setAction("com.valtavo.app.CONNECT")
                .putExtra("server_id", resp.server.id)
                .putExtra("server", "${resp.server.ip}:${resp.server.port}")
                .putExtra("sni", resp.server.sniHostname)
                .putExtra("token", resp.sessionJwt)
        )
        // The old session must end and a new one be live before the server is checked.
        env.waitFor { !first.live && env.liveSession != null && rule.vm.vpnStatus.value == "connected" }
        assertEquals("de-fra-1", env.liveSession!!.serverId)
    }

    @Test
    fun everyFlipOfTheOverallInternetStateIsReported() {
        val cm = env.ctx.getSystemService(ConnectivityManager::class.java)
        // This monitor is separate from the service's own, so flips are counted in isolation.
        val monitor = NetworkMonitor(env.ctx)
        val flips = mutableListOf<Boolean>()
        monitor.onValidationChanged = { flips += it }
        monitor.start()
        // Beside the validated Wi-Fi, a cellular network joins that has not been validated.
        val cellular = ShadowNetwork.newInstance(102)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        shadowOf(cm).addNetwork(cellular, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(cellular, caps)
        // The callbacks are called over a copy of the list.
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(cellular) }
        // The validated primary goes, then comes back as a new preferred network.
        env.host.setNetwork(Net.NONE)
        env.host.setNetwork(Net.WIFI)
        // Both go, then a validated network arrives as the first one.
        env.host.setNetwork(Net.NONE)
        shadowOf(cm).removeNetwork(cellular)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onLost(cellular) }
        env.host.setNetwork(Net.WIFI)
        monitor.stop()
        // The unvalidated cellular join makes no flip; Wi-Fi lost, back, lost gives false, true,
        // false. Removing cellular while already offline adds nothing, and Wi-Fi's return gives
        // the last true.
        assertEquals(listOf(false, true, false, true), flips)
    }

    @Test
    fun onCellularFailedProbesAreExcludedThenAWhitelistServerIsAsked() {
        env.host.setNetwork(Net.CELLULAR)
        rule.connectVia(env)
        val asked = env.backend.connectRequests.size
        // Every VPN server goes away: the service probes three standard servers, each one not tried yet.
        env.vpn.close()
        env.waitFor { "wl" in prefers(asked) }
        val probes = env.backend.connectRequests.drop(asked)
        // Three standard probes, then one whitelist request.
        assertEquals(listOf("native", "native", "native", "wl"), probes.take(4).map { it.prefer })
        // Each probe excludes every server tried before it: none, then Amsterdam, then Amsterdam
        // and Frankfurt.
        assertEquals(
            listOf(emptyList(), listOf("nl-ams-1"), listOf("nl-ams-1", "de-fra-1")),
            probes.take(3).map { it.exclude }
        )
    }

    @Test
    fun onCellularWithNoStandardServerAWhitelistServerConnectsInRealityMode() {
        connectAndSettle()
        env.host.setNetwork(Net.NONE)
        env.waitFor { env.tunnelEnded }
        // With every standard server offline, only the whitelist server is left.
        for (id in listOf("nl-ams-1", "de-fra-1", "us-nyc-1", "se-sto-vless")) env.backend.setServerOnline(id, false)
        val asked = env.backend.connectRequests.size
        // The network comes back as cellular: no standard server can be had, so a whitelist one is.
        env.host.setNetwork(Net.CELLULAR)
        env.waitFor { env.liveSession?.serverId == "ru-msk-wl" && rule.vm.vpnStatus.value == "connected" }
        // The whitelist session uses transport mode 3, against 0 for the standard server in the
        // Wi-Fi fallback below.
        assertEquals(3, env.liveSession!!.transportMode)
        assertEquals(listOf("native", "native", "native", "wl"), prefers(asked))
        assertEquals("ru-msk-wl", rule.vm.connectedServerId.value)
    }

    @Test
    fun aWhitelistServerAskedForOnWifiFallsBackToAStandardOne() {
        env.host.setNetwork(Net.CELLULAR)
        rule.vm.selectServer(rule.server(env, "ru-msk-wl"))
        rule.vm.connect()
        // Wi-Fi comes back between the app's request and the service taking it up.
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(env.ctx).peekNextStartedService() == null) {
            check(System.currentTimeMillis() < end) { "no connect request" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        env.host.setNetwork(Net.WIFI)
        env.waitFor { env.liveSession != null && rule.vm.vpnStatus.value == "connected" }
        assertEquals("nl-ams-1", env.liveSession!!.serverId)
        assertEquals(0, env.liveSession!!.transportMode)
        // The second request names no server, so the backend picks one.
        assertEquals(listOf("ru-msk-wl", null), env.backend.connectRequests.map { it.serverId })
        assertEquals("nl-ams-1", rule.vm.connectedServerId.value)
    }

    @Test
    fun aTokenRefusedOnReconnectSendsTheAppToActivation() {
        connectAndSettle()
        env.host.setNetwork(Net.NONE)
        // The test waits until the service is no longer running before the device is deactivated.
        env.waitFor { !VpnTunnelService.isRunning }
        // The device is deactivated elsewhere while it is offline: its session token is refused.
        runBlocking { ApiClient(env.ctx).deactivate() }
        env.host.setNetwork(Net.WIFI)
        env.waitFor { rule.vm.currentScreen.value == AppViewModel.Screen.ACTIVATION && env.host.service == null }
        // The VPN server ended the new session because its token was refused.
        assertEquals("auth_failed", env.vpn.sessions.last().endReason)
        assertTrue(rule.vm.activationError.value.isNotEmpty())
        // The wish to be connected is cleared, so nothing reconnects later.
        assertFalse(VpnTunnelService.wasUserConnected(env.ctx))
        // The kept TUN is closed, so traffic is no longer held.
        assertFalse(ShadowVpnServiceBuilder.isLastTunOpen())
    }
}
