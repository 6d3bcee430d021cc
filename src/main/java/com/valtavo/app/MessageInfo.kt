/*
 * A message record that Gson fills from JSON; created_at and expires_at map to camelCase
 * properties and stay unparsed strings.
 */
package com.valtavo.app

import com.google.gson.annotations.SerializedName

data class MessageInfo(
    val id: String,
    val type: String,
    val title: String,
    val body: String,
    val severity: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("expires_at") val expiresAt: String,
)
