/*
 * Holds one server entry parsed from JSON by Gson, with snake_case field names mapped through
 * SerializedName, and derives a flag string and a VLESS check from the parsed values.
 */
package com.valtavo.app

import com.google.gson.annotations.SerializedName

data class ServerInfo(
    val id: String,
    val name: String,
    val country: String,
    val ip: String,
    val port: Int = 443,
    @SerializedName("sni_hostname") val sniHostname: String,
    @SerializedName("load_percent") val loadPercent: Double,
    @SerializedName("is_online") val isOnline: Boolean,
    // REALITY config; optional
    @SerializedName("reality_enabled") val realityEnabled: Boolean = false,
    @SerializedName("reality_sni") val realitySni: String? = null,
    @SerializedName("reality_secret") val realitySecret: String? = null,
    // Server type — "native" (default) or "vless"
    @SerializedName("server_type") val serverType: String = "native",
    @SerializedName("vless_config") val vlessConfig: Map<String, Any>? = null,
    @SerializedName("is_whitelist") val isWhitelist: Boolean = false
) {
    /**
     * Worked out again on each read from country rather than stored.
     */
    val flag: String get() = CountryFlag.get(country)
    /**
     * An exact, case-sensitive match, so "native" or any other spelling counts as not VLESS.
     */
    val isVless: Boolean get() = serverType == "vless"
}
