package com.valtavo.app

import com.google.gson.annotations.SerializedName

/**
 * Answer of deactivate: the device that was removed from the subscription.
 */
data class DeactivateData(
    @SerializedName("device_id") val deviceId: String
)
