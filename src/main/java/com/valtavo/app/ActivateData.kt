package com.valtavo.app

import com.google.gson.annotations.SerializedName

/**
 * Answer of register and activate: the device token that authorises every later call.
 */
data class ActivateData(
    @SerializedName("device_token") val deviceToken: String
)
