// Stand-in (not the real backend): what the VPN server stand-in asks the backend stand-in about the
// session tokens that the backend's /connect issued.
package com.valtavo.stubs

interface SessionAuthority {
    /**
     * The device token that [sessionToken] was issued to for [serverId], or null when the token is
     * unknown, was issued for another server, or its device has been deactivated.
     */
    fun deviceForSession(sessionToken: String, serverId: String): String?
}
