package com.valtavo.app

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import com.valtavo.stubs.VpnServerStub
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Connects as the power button does (consent is given) and waits for the service's "connected". */
fun AndroidComposeTestRule<*, MainActivity>.connectVia(env: AppEnvironment) {
    vm.connect()
    env.waitFor { vm.vpnStatus.value == "connected" }
}

/** The one live VPN session, or null while there is none (or more than one). */
val AppEnvironment.liveSession: VpnServerStub.Session? get() = vpn.liveSessions().singleOrNull()

/** Whether the tunnel is down and the service's tunnel thread has done its end-of-tunnel work. */
val AppEnvironment.tunnelEnded: Boolean
    get() = !VpnTunnelService.isRunning &&
        host.service?.let { ReflectionHelpers.getField<Thread?>(it, "tunnelThread") }?.isAlive != true

/** The server from the loaded list with [id]. */
fun AndroidComposeTestRule<*, MainActivity>.server(env: AppEnvironment, id: String): ServerInfo {
    env.waitFor { vm.servers.value.isNotEmpty() }
    // single throws when no server has this id, or more than one has it.
    return vm.servers.value.single { it.id == id }
}

/**
 * Lets real time pass for other threads (HTTP calls, the engine) with the main looper and the
 * services running, but without moving the app's clock: its delays fire only through host.idle.
 */
fun AppEnvironment.settle(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // done() is tested before each wait, so a condition that already holds returns at once. A
        // timeout throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "timed out after $timeoutMs ms" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
        host.runServices()
    }
}

/** "a.b.c.d/n" as the range of 32-bit addresses it covers. */
private fun block(cidr: String): LongRange {
    val (address, prefix) = cidr.split('/')
    val start = address.split('.').fold(0L) { acc, part -> acc * 256 + part.toLong() }
    // The arithmetic uses Long because prefix 0 gives 1 shl 32 = 4294967296, which does not fit in
    // an Int.
    return start until start + (1L shl (32 - prefix.toInt()))
}

/** Touching or overlapping ranges joined, sorted. */
private fun merged(ranges: List<LongRange>): List<LongRange> =
    ranges.sortedBy { it.first }.fold(mutableListOf()) { acc, r ->
        val last = acc.lastOrNull()
        // The +1 joins touching ranges too: 0..9 and 10..19 become 0..19.
        if (last != null && r.first <= last.last + 1) acc[acc.size - 1] = last.first..maxOf(last.last, r.last)
        else acc += r
        acc
    }

/** The IPv4 routes in [routes] do not overlap and cover every address outside [excluded], only those. */
fun assertRoutesCoverIpv4Except(routes: List<String>, excluded: List<String>) {
    // IPv6 routes have no '.' and are skipped.
    val v4 = routes.filter { '.' in it }.map(::block)
    val union = merged(v4)
    // The summed sizes equal the union's size only when no two routes share an address.
    assertEquals("routes overlap", union.sumOf { it.last - it.first + 1 }, v4.sumOf { it.last - it.first + 1 })
    val gaps = mutableListOf<LongRange>()
    var next = 0L
    for (r in merged(excluded.map(::block))) {
        if (r.first > next) gaps += next until r.first
        next = r.last + 1
    }
    if (next <= 0xFFFFFFFFL) gaps += next..0xFFFFFFFFL
    // Gaps and union are both sorted maximal ranges, so equality means exact cover.
    assertEquals(gaps, union)
}
