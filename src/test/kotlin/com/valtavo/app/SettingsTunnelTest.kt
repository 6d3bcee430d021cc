/*
 * Toggles Account settings while connected and checks each reconnect, either through the live
 * session on the VPN stub or through the TUN the builder shadow recorded. The @Before connects and
 * opens the Account tab, so every test starts from a connected tunnel.
 */
package com.valtavo.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtavo.stubs.DeviceHost.Net
import com.valtavo.stubs.ShadowVpnServiceBuilder
import com.valtavo.stubs.VpnServerStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Account settings changed while connected, through the Account tab, reaching the tunnel. */
@RunWith(AndroidJUnit4::class)
class SettingsTunnelTest {
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-premium-pixel")
    @get:Rule(order = 1) val rule = env.rule

    private fun str(id: Int) = env.ctx.getString(id)

    /**
     * Scrolls first, as the setting may sit below the visible part of the list.
     */
    private fun tap(id: Int) = rule.onNodeWithText(str(id)).performScrollTo().performClick()

    /** Waits for the reconnect that brings a live session matching [check]. */
    private fun awaitSession(check: (VpnServerStub.Session) -> Boolean) = env.waitFor {
        // liveSession is null while the old and new sessions overlap, so this passes only once the
        // reconnect's session is the sole live one.
        rule.vm.vpnStatus.value == "connected" && env.liveSession?.let(check) == true
    }

    @Before
    fun connectAndOpenAccount() {
        rule.connectVia(env)
        rule.onNodeWithText(str(R.string.tab_account)).performClick()
    }

    @Test
    fun protocolAndStealthOptionsReconnectWithTheNewValues() {
        tap(R.string.account_protocol_stealth)
        awaitSession { it.transportMode == 2 && !it.constantPadding }
        tap(R.string.account_constant_frame_size_title)
        awaitSession { it.constantPadding && !it.dummyTraffic }
        tap(R.string.account_adaptive_dummy_traffic_title)
        // Each step keeps the earlier ones, so the last check wants stealth, constant padding and
        // dummy traffic together.
        awaitSession { it.transportMode == 2 && it.constantPadding && it.dummyTraffic }
    }

    @Test
    fun bypassRuReconnectsWithTheRangesExcludedFromFullRoutes() {
        tap(R.string.account_bypass_ru_title)
        // The wait needs a TUN with excluded routes, which only a connect made with bypass on
        // produces here.
        env.waitFor {
            rule.vm.vpnStatus.value == "connected" &&
                ShadowVpnServiceBuilder.lastEstablished!!.excludedRoutes.isNotEmpty()
        }
        val tun = ShadowVpnServiceBuilder.lastEstablished!!
        // SDK 35 excludes the ranges from the routes that already go around the server.
        assertEquals(RuGeoRanges.RANGES_AGGREGATED, tun.excludedRoutes)
        assertRoutesCoverIpv4Except(tun.routes, listOf("127.0.0.1/32"))
        assertTrue(tun.isOpen)
    }

    @Test
    fun killSwitchTurnedOffLetsTheTunCloseWhenTheTunnelEnds() {
        val sessions = env.vpn.sessions.size
        tap(R.string.account_kill_switch_title)
        // It takes effect at the tunnel's end; turning it off does not reconnect.
        env.host.idle(4_000)
        assertEquals(sessions, env.vpn.sessions.size)
        env.host.setNetwork(Net.NONE)
        env.waitFor { env.tunnelEnded }
        // With the kill switch off, the TUN closes when the network goes, and the notification
        // reports waiting for a network.
        assertFalse(ShadowVpnServiceBuilder.isLastTunOpen())
        assertEquals(str(R.string.notification_status_waiting_for_network), env.host.notificationText())
    }
}
