package com.valtavo.app

/**
 * JNI bridge to the native VPN client library.
 * The handle returned by createClient() is an opaque native handle, passed around as Long.
 */
object NativeLib {
    /**
     * The native library loads on first access to this object; every external call below fails if
     * loading fails.
     */
    init {
        System.loadLibrary("vpn_client_lib")
    }

    /**
     * The returned handle must be passed to destroyClient once it is no longer needed, and never
     * used after that.
     */
    external fun createClient(stealthPadding: Boolean, stealthDummyTraffic: Boolean): Long
    external fun destroyClient(handle: Long)

    /**
     * Phase 1: connect to the server and authenticate.
     * The tunnel itself is started afterwards with startTunnel().
     */
    external fun handshake(
        handle: Long,
        server: String,
        sni: String,
        token: String,
        insecure: Boolean,
        transportMode: Int,
        realitySni: String,
        realitySecret: String,
    ): String?

    external fun configureBypass(
        handle: Long,
        vpnService: Any?,
        ruCidrs: Array<String>?,
        whitelistUids: IntArray?,
    )

    /**
     * Phase 2: start the tunnel on the given TUN fd.
     * Call after the TUN interface is established.
     */
    external fun startTunnel(handle: Long, tunFd: Int): String?

    /**
     * Phase 1 for VLESS.
     * [vlessConfigJson] - VLESS client configuration as a JSON string.
     */
    external fun handshakeVless(handle: Long, vlessConfigJson: String): String?

    /**
     * Phase 2 for VLESS: start the tunnel on the given TUN fd.
     * Call after TUN interface is established.
     */
    external fun startTunnelVless(handle: Long, tunFd: Int): String?

    external fun getTransport(handle: Long): String?

    /** Disconnect. */
    external fun disconnect(handle: Long)

    /**
     * Unlike most calls here, getStatus, getDisconnectReason and getStats are declared to return
     * non-null strings.
     */
    external fun getStatus(handle: Long): String

    /** Reason for the last disconnect. */
    external fun getDisconnectReason(handle: Long): String

    external fun getStats(handle: Long): String

    /**
     * Single-call connect takes the TUN fd up front, before the server could assign an address;
     * use the two-phase calls instead.
     */
    @Deprecated("Use handshake() + startTunnel() for correct dynamic IP assignment")
    external fun connect(
        handle: Long,
        server: String,
        sni: String,
        token: String,
        tunFd: Int,
        insecure: Boolean,
    ): String?
}
