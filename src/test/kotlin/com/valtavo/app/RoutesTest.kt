/*
 * Checks the tunnel's routing: a full connect with smart split on, and direct calls into the
 * service's private route, backoff and bypass-range code. RoutesTest reads the TUN that the
 * builder shadow recorded, along with the engine's stats. RouteRulesTest calls private methods by
 * reflection on a service that was never created, and reads the builder's own route list.
 */
package com.valtavo.app

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.RouteInfo
import android.net.VpnService
import android.os.Build
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.valtavo.stubs.ShadowVpnServiceBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Smart split through a connect: the engine splits by ranges and app UIDs; bypass apps stay outside. */
@RunWith(AndroidJUnit4::class)
class RoutesTest {
    /**
     * Order 0 is the outer rule, so the environment is in place before the compose rule starts the
     * activity.
     */
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-premium-pixel")
    @get:Rule(order = 1) val rule = env.rule

    @Test
    fun smartSplitHandsTheRangesAndUidsToTheEngineAndKeepsBypassAppsOut() {
        val vk = "com.vkontakte.android"
        shadowOf(env.ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = vk
            applicationInfo = ApplicationInfo().apply { packageName = vk; uid = 10_321 }
        })
        rule.vm.setBypassRuIps(true)
        rule.connectVia(env)
        val tun = ShadowVpnServiceBuilder.lastEstablished!!
        // Everything but the server goes into the TUN; the engine splits it.
        assertRoutesCoverIpv4Except(tun.routes, listOf("127.0.0.1/32"))
        assertEquals(emptyList<String>(), tun.excludedRoutes)
        assertEquals(listOf(vk), tun.disallowedApplications)
        val stats = JSONObject(NativeLib.getStats(VpnTunnelService.currentHandle))
        // The engine gets every aggregated range, and the one uid installed above.
        assertEquals(RuGeoRanges.RANGES_AGGREGATED.size, stats.getInt("bypass_cidrs"))
        assertEquals(1, stats.getInt("bypass_uids"))
    }
}

/** The service's route and backoff rules, and the bypass routes below API 33. */
@RunWith(AndroidJUnit4::class)
class RouteRulesTest {
    /**
     * get() without create() gives an instance whose lifecycle never ran; it serves only as the
     * receiver for the reflective calls.
     */
    private val service = Robolectric.buildService(VpnTunnelService::class.java).get()

    /**
     * mRoutes is the builder's private list of added routes; each destination prints as
     * "a.b.c.d/n".
     */
    private fun routesOf(builder: VpnService.Builder) =
        ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes").map { it.destination.toString() }

    /** The routes the service lays for a server at [ip]. */
    private fun routesAround(ip: String): List<String> {
        val builder = service.Builder()
        VpnTunnelService::class.java
            .getDeclaredMethod("addVpnRoutes", VpnService.Builder::class.java, String::class.java)
            .apply { isAccessible = true }
            .invoke(service, builder, ip)
        return routesOf(builder)
    }

    @Test
    fun routesGoAroundTheServerAndABadAddressGetsTheFullRoute() {
        for (ip in listOf("203.0.113.7", "0.0.0.0", "255.255.255.255", "10.8.0.1")) {
            val routes = routesAround(ip)
            assertEquals(32, routes.size)
            assertRoutesCoverIpv4Except(routes, listOf("$ip/32"))
        }
        for (bad in listOf("vpn.example.org", "1.2.3", "1.2.3.x", "")) {
            assertEquals(bad, listOf("0.0.0.0/0"), routesAround(bad))
        }
    }

    @Test
    fun backoffDoublesFromTwoSecondsToAFifteenSecondCapWithJitter() {
        val backoff = VpnTunnelService::class.java
            .getDeclaredMethod("computeBackoffDelayMs", Int::class.javaPrimitiveType)
            .apply { isAccessible = true }
        // Taking 200 samples per attempt as a set shows the jitter's spread, and any single draw
        // outside the range fails the check.
        fun delays(attempt: Int) = List(200) { backoff.invoke(service, attempt) as Long }.toSet()
        assertEquals(setOf(2_000L), delays(1))
        assertEquals(setOf(2_000L), delays(0))
        // The lower bounds trace the doubling: 2000, 4000, 8000, then 16000 clipped to 15000 from
        // attempt 4 on; attempts 0 and 1 allow no jitter.
        assertTrue(delays(2).all { it in 4_000..5_000 })
        assertTrue(delays(3).all { it in 8_000..11_000 })
        for (attempt in 4..6) assertTrue(delays(attempt).all { it in 15_000..21_000 })
    }

    @Test
    fun belowApi33BypassRoutesCoverIpv4ButTheRangesAndTheServer() {
        val sdk = Build.VERSION.SDK_INT
        // Forces the pre-33 path of applyBypassRoutes; the finally restores the real value for the
        // tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            for (server in listOf("203.0.113.7", null)) {
                val builder = service.Builder()
                RuGeoRanges.applyBypassRoutes(builder, server)
                assertRoutesCoverIpv4Except(routesOf(builder), RuGeoRanges.RANGES_AGGREGATED + listOfNotNull(server?.let { "$it/32" }))
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Overlapping, unaligned and whole-space exclusions.
        assertEquals(listOf("0.0.0.0" to 0), RuGeoRanges.complement(emptyList()))
        assertEquals(emptyList<Pair<String, Int>>(), RuGeoRanges.complement(listOf("0.0.0.0" to 0)))
        assertEquals(listOf("0.0.0.0" to 1), RuGeoRanges.complement(listOf("200.1.2.3" to 1)))
        val overlapping = listOf("10.0.0.0" to 8, "10.20.0.0" to 16, "192.168.1.1" to 32)
        assertRoutesCoverIpv4Except(
            RuGeoRanges.complement(overlapping).map { "${it.first}/${it.second}" },
            listOf("10.0.0.0/8", "192.168.1.1/32")
        )
    }
}
