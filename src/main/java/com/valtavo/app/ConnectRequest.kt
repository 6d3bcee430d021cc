/*
 * Gson request body with snake_case keys for server and version; the version defaults to empty.
 */
package com.valtavo.app

import com.google.gson.annotations.SerializedName

data class ConnectRequest(
    @SerializedName("server_id") val serverId: String?,
    @SerializedName("app_version") val appVersion: String = "",
    val prefer: String? = null,
    val exclude: List<String>? = null
)
