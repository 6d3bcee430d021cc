package com.valtavo.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtavo.stubs.DeviceHost.Net
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The app's own retries after a failed connect, on the app's clock: each delay is run with
 * host.idle, the HTTP calls in between with settle (which leaves the clock still).
 */
@RunWith(AndroidJUnit4::class)
class AppReconnectTest {
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-premium-pixel")
    @get:Rule(order = 1) val rule = env.rule

    private fun str(id: Int) = env.ctx.getString(id)

    @Test
    fun retriesComeAfterGrowingDelaysAndTheThirdFallsBackToAnotherServer() {
        // Helsinki is offline: the backend refuses to connect to it.
        rule.vm.selectServer(rule.server(env, "fi-hel-1"))
        rule.vm.connect()
        // Retry n is asked for once its delay has passed, not before: 2 s, then 4-5 s, then 8-11 s.
        for ((n, shortest, longest) in listOf(Triple(1, 2_000L, 2_000L), Triple(2, 4_000L, 5_000L), Triple(3, 8_000L, 11_000L))) {
            env.settle { env.backend.connectRequests.size == n && rule.vm.reconnectAttempt.value == n }
            assertTrue(rule.vm.isAutoReconnecting.value)
            assertFalse(rule.vm.isFallback.value)
            // Just short of the shortest delay, the next retry must not have been asked yet.
            env.host.idle(shortest - 1)
            assertEquals(n, env.backend.connectRequests.size)
            // This brings the clock to the longest delay, by which the next retry must be under
            // way.
            env.host.idle(longest - shortest + 1)
        }
        env.settle { rule.vm.vpnStatus.value == "connected" }
        assertTrue(rule.vm.isFallback.value)
        assertEquals("nl-ams-1", rule.vm.selectedServer.value?.id)
        // Three failed Helsinki attempts are followed by one to Amsterdam.
        assertEquals(List(3) { "fi-hel-1" } + "nl-ams-1", env.backend.connectRequests.map { it.serverId })
    }

    @Test
    fun afterFiveFailedRetriesTheAppGivesUpSayingTheServerIsUnavailable() {
        env.backend.stop()
        rule.vm.connect()
        // The loop waits for attempts 1 to 5 in turn; the last two delays are both capped at 21 s.
        for ((n, longest) in listOf(2_000L, 5_000L, 11_000L, 21_000L, 21_000L).withIndex()) {
            env.settle { rule.vm.reconnectAttempt.value == n + 1 }
            env.host.idle(longest)
        }
        env.settle { !rule.vm.isAutoReconnecting.value }
        assertEquals("error", rule.vm.vpnStatus.value)
        // No fallback server could be fetched, and the network is up.
        assertEquals(str(R.string.error_server_unavailable), rule.vm.errorMessage.value)
        assertFalse(rule.vm.getUserWantsConnected())
        // After the app gives up, 30 more seconds start nothing, and the counter stays at 6.
        env.host.idle(30_000)
        assertEquals(6, rule.vm.reconnectAttempt.value)
    }

    @Test
    fun aRetryDueWithoutNetworkWaitsForItAndTheReturnConnects() {
        // The port is kept so the backend can come back where the saved URL points.
        val port = env.backend.port
        env.backend.stop()
        rule.vm.connect()
        env.settle { rule.vm.reconnectAttempt.value == 1 }
        env.host.setNetwork(Net.NONE)
        env.host.idle(2_000)
        assertEquals(str(R.string.error_waiting_for_network), rule.vm.errorMessage.value)
        // Time spent waiting is not counted as an attempt.
        assertEquals(0, rule.vm.reconnectAttempt.value)
        env.backend.start(port)
        env.host.setNetwork(Net.WIFI)
        env.waitFor { rule.vm.vpnStatus.value == "connected" }
        // Only the request made after the network returned reached the backend.
        assertEquals(1, env.backend.connectRequests.size)
    }

    @Test
    fun aConnectWithoutNetworkWaitsForItAndTheReturnConnects() {
        env.host.setNetwork(Net.NONE)
        rule.vm.connect()
        env.host.idle(5_000)
        assertEquals(0, env.backend.connectRequests.size)
        env.host.setNetwork(Net.WIFI)
        env.waitFor { rule.vm.vpnStatus.value == "connected" }
        assertEquals(1, env.backend.connectRequests.size)
    }
}
