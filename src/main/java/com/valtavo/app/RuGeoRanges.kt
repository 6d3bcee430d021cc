package com.valtavo.app

import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import java.net.InetAddress

/**
 * Russian IPv4 ranges that bypass the tunnel when "bypass RU IPs" is on.
 */
object RuGeoRanges {
    // A short list of well-known Russian networks (search, mail and social services).
    val RANGES_AGGREGATED = listOf(
        "5.255.192.0/18",
        "77.88.0.0/18",
        "87.250.224.0/19",
        "93.158.128.0/18",
        "95.108.128.0/17",
        "213.180.192.0/19",
        "94.100.176.0/20",
        "217.69.128.0/20",
        "87.240.128.0/18",
        "93.186.224.0/20",
    )

    /**
     * On API 33+ each range (and [serverIp], when given) is excluded from the routes the caller
     * already added. Older APIs have no route exclusion, so the routes that cover all of IPv4 but
     * the ranges and [serverIp] are added instead.
     */
    fun applyBypassRoutes(builder: VpnService.Builder, serverIp: String?) {
        // The server address is added as a /32, so packets to the server itself stay off the
        // tunnel.
        val excluded = RANGES_AGGREGATED.map { cidr ->
            cidr.substringBefore('/') to cidr.substringAfter('/').toInt()
        } + listOfNotNull(serverIp?.let { it to 32 })
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            for ((addr, prefix) in excluded) {
                builder.excludeRoute(IpPrefix(InetAddress.getByName(addr), prefix))
            }
        } else {
            for ((addr, prefix) in complement(excluded)) {
                builder.addRoute(addr, prefix)
            }
        }
    }

    /** The fewest CIDR blocks that cover every IPv4 address outside [excluded]. */
    internal fun complement(excluded: List<Pair<String, Int>>): List<Pair<String, Int>> {
        // Each block as a [start, end] interval of 32-bit addresses, sorted by start.
        val intervals = excluded.map { (addr, prefix) ->
            val size = 1L shl (32 - prefix)
            val start = ipToLong(addr) and (size - 1).inv()
            start to start + size - 1
        }.sortedBy { it.first }
        val routes = mutableListOf<Pair<String, Int>>()
        var next = 0L
        for ((start, end) in intervals) {
            if (start > next) addBlocks(next, start - 1, routes)
            // next only moves forward, so nested or overlapping blocks leave no gap and add no
            // route.
            next = maxOf(next, end + 1)
        }
        if (next <= 0xFFFFFFFFL) addBlocks(next, 0xFFFFFFFFL, routes)
        return routes
    }

    // Splits [from, to] into the largest aligned blocks that fit.
    private fun addBlocks(from: Long, to: Long, routes: MutableList<Pair<String, Int>>) {
        var start = from
        while (start <= to) {
            // start and -start is the lowest set bit, which is the largest alignment. Address 0
            // aligns to the whole 2^32 space.
            var size = if (start == 0L) 1L shl 32 else start and -start
            while (start + size - 1 > to) size = size shr 1
            // The prefix is 32 minus the trailing zeros of size. A size of 256 gives /24.
            routes.add(longToIp(start) to 32 - java.lang.Long.numberOfTrailingZeros(size))
            start += size
        }
    }

    /**
     * A part that is not a number throws NumberFormatException.
     */
    private fun ipToLong(addr: String): Long =
        addr.split(".").fold(0L) { acc, part -> (acc shl 8) or (part.toLong() and 0xFF) }

    private fun longToIp(ip: Long): String =
        "${(ip shr 24) and 0xFF}.${(ip shr 16) and 0xFF}.${(ip shr 8) and 0xFF}.${ip and 0xFF}"
}
