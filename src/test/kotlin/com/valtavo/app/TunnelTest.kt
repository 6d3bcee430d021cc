package com.valtavo.app

import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtavo.stubs.ShadowVpnServiceBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The tunnel service's own jobs, as the app starts it: connect, traffic, disconnect, switch, restart, revocation. */
@RunWith(AndroidJUnit4::class)
class TunnelTest {
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-premium-pixel")
    @get:Rule(order = 1) val rule = env.rule

    private fun str(id: Int) = env.ctx.getString(id)

    /** The latest VPN_STATUS broadcast the service sent with [status]. */
    private fun lastBroadcast(status: String) =
        shadowOf(env.ctx).broadcastIntents.last { it.getStringExtra("status") == status }

    @Test
    fun connectsToTheLeastLoadedNativeServerWithRoutesAroundIt() {
        rule.connectVia(env)
        val session = env.liveSession!!
        assertEquals("nl-ams-1" to "native", session.serverId to session.protocol)
        val connected = lastBroadcast("connected")
        assertEquals("nl-ams-1", connected.getStringExtra("connected_server_id"))
        assertTrue(connected.getLongExtra("epoch", 0) > 0)
        assertEquals("nl-ams-1", rule.vm.connectedServerId.value)
        // The TUN has the address the server assigned; without bypass, 32 routes cover IPv4 but the
        // server's address, and IPv6 goes in whole.
        val tun = ShadowVpnServiceBuilder.lastEstablished!!
        assertTrue(tun.isOpen)
        assertEquals(listOf("${session.assignedIp}/24"), tun.addresses)
        // The 33 routes are 32 IPv4 routes around the server plus one IPv6 /0.
        assertEquals(33, tun.routes.size)
        assertTrue(tun.routes.single { ':' in it }.endsWith("/0"))
        assertRoutesCoverIpv4Except(tun.routes, listOf("127.0.0.1/32"))
        assertEquals(str(R.string.notification_status_connected), env.host.notificationText())
        assertTrue(VpnTunnelService.wasUserConnected(env.ctx))
    }

    @Test
    fun connectsToTheVlessServerPickedWhileDisconnected() {
        rule.vm.selectServerAndConnect(rule.server(env, "se-sto-vless"))
        // pendingConnect is acted on by the UI, as the power button would be.
        env.waitFor { rule.vm.vpnStatus.value == "connected" }
        val session = env.liveSession!!
        assertEquals("se-sto-vless" to "vless", session.serverId to session.protocol)
        assertEquals("se-sto-vless", rule.vm.connectedServerId.value)
        assertEquals(str(R.string.notification_status_connected_vless), env.host.notificationText())
    }

    @Test
    fun trafficShowsAsSessionTotalsSpeedAndTransport() {
        rule.connectVia(env)
        // A packet from the device goes through the server and comes back into the TUN.
        val packet = ByteArray(84) { it.toByte() }.also { it[0] = 0x45 }
        assertTrue(ShadowVpnServiceBuilder.writeToTun(packet))
        assertArrayEquals(packet, ShadowVpnServiceBuilder.readFromTun(5_000))
        // Stats come every 2 s: the first poll sets the totals, the next adds a speed sample.
        env.host.idle(2_000)
        env.settle { rule.vm.sessionDownload.value > 0 }
        env.host.idle(2_000)
        env.settle { rule.vm.speedHistory.value.isNotEmpty() }
        assertTrue(rule.vm.sessionUpload.value > packet.size)
        assertTrue(rule.vm.sessionDownload.value > packet.size)
        assertEquals("Speed", rule.vm.actualTransport.value)
    }

    @Test
    fun disconnectClosesTheTunAndStopsTheService() {
        rule.connectVia(env)
        val session = env.liveSession!!
        rule.vm.disconnect()
        env.waitFor { env.host.service == null && !session.live }
        assertFalse(ShadowVpnServiceBuilder.isLastTunOpen())
        assertEquals("client_closed", session.endReason)
        assertEquals("disconnected", rule.vm.vpnStatus.value)
        assertEquals("disconnected", shadowOf(env.ctx).broadcastIntents.last().getStringExtra("status"))
        assertFalse(VpnTunnelService.wasUserConnected(env.ctx))
    }

    @Test
    fun pickingAnotherServerWhileConnectedSwitchesToIt() {
        rule.connectVia(env)
        val old = env.liveSession!!
        // This counts the connect requests made before the switch, to compare after it.
        val asked = env.backend.connectRequests.size
        rule.vm.selectServerAndConnect(rule.server(env, "us-nyc-1"))
        env.waitFor { rule.vm.connectedServerId.value == "us-nyc-1" && env.liveSession?.serverId == "us-nyc-1" }
        assertFalse(old.live)
        // One switch is one connect: the old tunnel's end starts no retry of its own.
        env.host.idle(3_000, realTime = true)
        assertEquals(asked + 1, env.backend.connectRequests.size)
        assertEquals("us-nyc-1", rule.vm.selectedServer.value?.id)
        assertEquals("connected", rule.vm.vpnStatus.value)
        assertTrue(ShadowVpnServiceBuilder.isLastTunOpen())
    }

    @Test
    fun aServiceRestartedBySystemReconnectsOnlyWhenTheUserWantedIt() {
        rule.connectVia(env)
        val old = env.liveSession!!
        // The system ends the service, then starts it again with no intent.
        env.host.stop()
        env.host.restartService()
        env.waitFor { !old.live && env.liveSession != null && rule.vm.vpnStatus.value == "connected" }
        assertEquals("nl-ams-1", env.liveSession!!.serverId)
        assertEquals("nl-ams-1", env.backend.connectRequests.last().serverId)
        assertTrue(ShadowVpnServiceBuilder.isLastTunOpen())

        // Once the user disconnected, a restart finds no stored intent and the service stops itself.
        rule.vm.disconnect()
        env.waitFor { env.host.service == null }
        // The count of TUNs built before the restart is kept. An unchanged count afterwards shows
        // that no TUN was established.
        val tuns = ShadowVpnServiceBuilder.establishedCount
        env.host.restartService()
        env.host.idle(100)
        assertNull(env.host.service)
        assertEquals(tuns, ShadowVpnServiceBuilder.establishedCount)
    }

    @Test
    fun aSessionRevokedByTheServerSendsTheAppToActivationWithTheMessage() {
        rule.connectVia(env)
        // Ending every session of this device's token from the server side is what triggers the
        // auth_failed error below.
        env.vpn.endSessionsOf("dt-premium-pixel")
        env.waitFor { rule.vm.currentScreen.value == AppViewModel.Screen.ACTIVATION && env.host.service == null }
        val error = lastBroadcast("error")
        assertEquals("auth_failed", error.getStringExtra("disconnect_reason"))
        val message = rule.vm.activationError.value
        assertTrue(message.isNotEmpty())
        // The message on the Activation screen must be the service's error text, unchanged.
        assertEquals(error.getStringExtra("error"), message)
        rule.onNodeWithText(message).assertExists()
        assertFalse(VpnTunnelService.wasUserConnected(env.ctx))
        // After the revocation the device token is cleared, so the app needs a new activation.
        assertFalse(SecureStorage.hasToken(env.ctx))
        assertFalse(ShadowVpnServiceBuilder.isLastTunOpen())
    }
}
