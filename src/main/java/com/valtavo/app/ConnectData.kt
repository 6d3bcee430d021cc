/*
 * Connection result holding a nullable session token (JSON key session_jwt) and server details.
 */
package com.valtavo.app

import com.google.gson.annotations.SerializedName

data class ConnectData(
    @SerializedName("session_jwt") val sessionJwt: String?,
    val server: ServerInfo
)
