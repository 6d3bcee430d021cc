/*
 * Account status parsed from JSON: plan, expiry kept as a raw string, device limit, devices in use
 * and their list.
 */
package com.valtavo.app

import com.google.gson.annotations.SerializedName

data class StatusData(
    val plan: String,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("max_devices") val maxDevices: Int,
    @SerializedName("used_devices") val usedDevices: Int,
    val devices: List<DeviceInfo>
)
