/*
 * Holds one device record that Gson fills from JSON, mapping snake_case keys such as device_id
 * onto camelCase properties.
 */
package com.valtavo.app

import com.google.gson.annotations.SerializedName

data class DeviceInfo(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    val platform: String,
    @SerializedName("activated_at") val activatedAt: String,
    @SerializedName("is_current") val isCurrent: Boolean,
)
