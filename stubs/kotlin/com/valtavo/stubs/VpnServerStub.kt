// Stand-in (not the real VPN server): a loopback TCP server that the native engine stand-in
// (stubs/native/vpn_client_lib.c) connects to. It checks each session token with the backend
// stand-in through SessionAuthority, assigns an address from a pool, echoes the data frames back
// and counts the traffic.
//
// Wire protocol: every frame is [type u8][payload length u16 BE][padding length u16 BE], then the
// payload, then that many zero bytes. The client opens with HELLO
// "v=1 proto=native|vless mode=N pad=0|1 dummy=0|1 token=T" and gets OK "<ip>" or ERR "<reason>";
// then DATA is echoed as DATA, PING answered by PONG with the same payload, DUMMY dropped, and
// CLOSE "<reason>" ("auth_failed" when the token is revoked) ends the session.
package com.valtavo.stubs

import android.util.Log
import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList

class VpnServerStub(private val authority: SessionAuthority) {
    companion object {
        private const val TAG = "VpnServerStub"
        private const val HELLO = 1
        private const val OK = 2
        private const val ERR = 3
        private const val DATA = 4
        private const val PING = 5
        private const val PONG = 6
        private const val DUMMY = 7
        private const val CLOSE = 8
        // A client pings every second; this much silence means it is gone.
        private const val SILENCE_LIMIT_MS = 15_000
        // Frame bodies are padded to this size for sessions that asked for constant padding.
        private const val PAD_TO = 1500
    }

    /** One connection: what it asked for, what it got, and its traffic so far. */
    class Session internal constructor(
        val serverId: String,
        private val socket: Socket,
    ) {
        /** The device the session token belongs to; null when the token was refused. */
        @Volatile var deviceToken: String? = null
            internal set
        @Volatile var sessionToken: String = ""
            internal set
        /** "native" or "vless". */
        @Volatile var protocol: String = ""
            internal set
        @Volatile var transportMode: Int = 0
            internal set
        @Volatile var constantPadding: Boolean = false
            internal set
        @Volatile var dummyTraffic: Boolean = false
            internal set
        /** The pool address given to the client; null when refused. */
        @Volatile var assignedIp: String? = null
            internal set
        /** Bytes received from / sent to the client, frames whole. */
        @Volatile var bytesIn: Long = 0
            internal set
        @Volatile var bytesOut: Long = 0
            internal set
        @Volatile var dataFramesIn: Long = 0
            internal set
        @Volatile var live: Boolean = false
            internal set
        /** Why it ended ("client_closed", "auth_failed", "timeout", ...); null while live. */
        @Volatile var endReason: String? = null
            internal set

        private val out: OutputStream = socket.getOutputStream()
        private val endLock = Any()

        // Writes are serialised: the connection thread echoes while endSessionsOf may close.
        @Synchronized
        internal fun send(type: Int, payload: ByteArray, length: Int = payload.size) {
            val pad = if (constantPadding && length < PAD_TO) PAD_TO - length else 0
            val frame = ByteArray(5 + length + pad)
            frame[0] = type.toByte()
            frame[1] = (length shr 8).toByte()
            frame[2] = length.toByte()
            frame[3] = (pad shr 8).toByte()
            frame[4] = pad.toByte()
            System.arraycopy(payload, 0, frame, 5, length)
            out.write(frame)
            out.flush()
            bytesOut += frame.size
        }

        /** Ends the session, telling the client why first. The first reason given is kept. */
        internal fun end(reason: String, notify: Boolean) {
            synchronized(endLock) {
                if (endReason != null) return
                endReason = reason
                live = false
            }
            if (notify) runCatching { send(CLOSE, reason.toByteArray()) }
            runCatching { socket.close() }
        }

        override fun toString(): String =
            "Session(server=$serverId, device=$deviceToken, proto=$protocol, mode=$transportMode, " +
                "pad=$constantPadding, dummy=$dummyTraffic, ip=$assignedIp, in=$bytesIn, out=$bytesOut, " +
                "live=$live, end=$endReason)"
    }

    private val listeners = mutableMapOf<String, ServerSocket>()
    // Per server id: the host numbers in use, 2..254 of 10.8.0.0/24.
    private val pools = mutableMapOf<String, MutableSet<Int>>()
    private val allSessions = CopyOnWriteArrayList<Session>()
    @Volatile private var closed = false

    /** Every connection so far, refused ones included, oldest first. */
    val sessions: List<Session> get() = allSessions.toList()

    /** Sessions currently live. */
    fun liveSessions(): List<Session> = allSessions.filter { it.live }

    /** Opens (once) the listener for [serverId] on 127.0.0.1 and returns its port. */
    @Synchronized
    fun listen(serverId: String): Int {
        check(!closed) { "server stand-in closed" }
        listeners[serverId]?.let { return it.localPort }
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        listeners[serverId] = server
        Thread({ acceptLoop(serverId, server) }, "vpn-stub-accept-$serverId").apply {
            isDaemon = true
            start()
        }
        Log.i(TAG, "server $serverId listening on 127.0.0.1:${server.localPort}")
        return server.localPort
    }

    /** Ends every live session of [deviceToken], telling the clients their token was revoked. */
    fun endSessionsOf(deviceToken: String) {
        for (session in allSessions) {
            if (session.live && session.deviceToken == deviceToken) session.end("auth_failed", notify = true)
        }
    }

    /** Stops listening and ends every live session. */
    fun close() {
        synchronized(this) {
            closed = true
            listeners.values.forEach { runCatching { it.close() } }
            listeners.clear()
        }
        for (session in allSessions) {
            if (session.live) session.end("server_shutdown", notify = true)
        }
    }

    private fun acceptLoop(serverId: String, server: ServerSocket) {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (e: Exception) {
                break
            }
            Thread({ serve(serverId, socket) }, "vpn-stub-session").apply {
                isDaemon = true
                start()
            }
        }
    }

    @Synchronized
    private fun takeAddress(serverId: String): String? {
        val used = pools.getOrPut(serverId) { mutableSetOf() }
        // The lowest free host number, so a freed address is handed out again.
        val host = (2..254).firstOrNull { it !in used } ?: return null
        used += host
        return "10.8.0.$host"
    }

    @Synchronized
    private fun freeAddress(serverId: String, ip: String) {
        pools[serverId]?.remove(ip.substringAfterLast('.').toInt())
    }

    private fun serve(serverId: String, socket: Socket) {
        val session = Session(serverId, socket)
        allSessions += session
        try {
            socket.tcpNoDelay = true
            socket.soTimeout = SILENCE_LIMIT_MS
            val input = DataInputStream(socket.getInputStream())
            val buffer = ByteArray(65535)

            // The hello: its fields are space-separated key=value pairs, the token last.
            val (helloType, helloLength) = readFrame(input, buffer, session)
            val hello = String(buffer, 0, helloLength)
            val fields = hello.substringBefore(" token=").split(' ')
                .mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 } }
                .associate { it[0] to it[1] }
            session.sessionToken = hello.substringAfter(" token=", "")
            session.protocol = fields["proto"] ?: ""
            session.transportMode = fields["mode"]?.toIntOrNull() ?: -1
            session.constantPadding = fields["pad"] == "1"
            session.dummyTraffic = fields["dummy"] == "1"
            if (helloType != HELLO || fields["v"] != "1" || session.sessionToken.isEmpty()) {
                refuse(session, "bad_hello")
                return
            }

            val device = authority.deviceForSession(session.sessionToken, serverId)
            if (device == null) {
                refuse(session, "auth_failed")
                return
            }
            session.deviceToken = device
            val ip = takeAddress(serverId)
            if (ip == null) {
                refuse(session, "address_pool_exhausted")
                return
            }
            session.assignedIp = ip
            session.live = true
            try {
                session.send(OK, ip.toByteArray())
                Log.i(TAG, "session on $serverId: ${session.protocol} mode ${session.transportMode} -> $ip")
                relay(session, input, buffer)
            } finally {
                freeAddress(serverId, ip)
            }
        } catch (e: SocketTimeoutException) {
            session.end("timeout", notify = true)
        } catch (e: EOFException) {
            session.end("client_closed", notify = false)
        } catch (e: Exception) {
            // A socket closed by end() lands here too; end() keeps the first reason.
            session.end("connection_error", notify = false)
        }
    }

    private fun refuse(session: Session, reason: String) {
        runCatching { session.send(ERR, reason.toByteArray()) }
        session.end(reason, notify = false)
    }

    // Echoes data, answers keepalives, drops cover traffic, until either side ends the session.
    private fun relay(session: Session, input: DataInputStream, buffer: ByteArray) {
        while (session.live) {
            val (type, length) = readFrame(input, buffer, session)
            when (type) {
                DATA -> {
                    session.dataFramesIn++
                    session.send(DATA, buffer, length)
                }
                PING -> session.send(PONG, buffer, length)
                CLOSE -> {
                    session.end("client_closed", notify = false)
                    return
                }
                else -> Unit
            }
        }
    }

    // Reads one frame: its payload lands in buffer; the padding is read and dropped.
    private fun readFrame(input: DataInputStream, buffer: ByteArray, session: Session): Pair<Int, Int> {
        val type = input.readUnsignedByte()
        val length = input.readUnsignedShort()
        val pad = input.readUnsignedShort()
        input.readFully(buffer, 0, length)
        input.skipNBytes(pad.toLong())
        session.bytesIn += 5L + length + pad
        return type to length
    }
}
