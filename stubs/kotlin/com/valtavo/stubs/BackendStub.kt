// Stand-in (not the real backend): the backend API that ApiClient talks to, as a small HTTP server
// on loopback. Its replies are computed from what is sent and what it holds: the data file
// (subscriptions with their devices, servers, messages), the session tokens it has issued and the
// devices deactivated since it started. Registration and activation are a licence check, which this
// stand-in always refuses.
package com.valtavo.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class BackendStub(dataFile: File, private val vpn: VpnServerStub?) : SessionAuthority {

    /** One /connect request as received, with the device token that sent it. */
    data class ConnectRequestRecord(
        val deviceToken: String,
        val serverId: String?,
        val prefer: String?,
        val exclude: List<String>?,
    )

    /** What the backend holds about a device token; active is false once it was deactivated. */
    data class DeviceState(
        val deviceId: String,
        val deviceName: String,
        val platform: String,
        val plan: String,
        val expiresAt: Instant,
        val active: Boolean,
        val sessionCount: Int,
    )

    // Shapes of the data file. Every field has a default, so Gson builds them through the no-arg
    // constructor and a missing key keeps its default.
    private class DataFile(
        val subscriptions: List<SubscriptionEntry> = emptyList(),
        val servers: List<ServerEntry> = emptyList(),
        val messages: List<MessageEntry> = emptyList(),
    )

    private class SubscriptionEntry(
        val plan: String = "",
        @SerializedName("expires_in_days") val expiresInDays: Long = 0,
        @SerializedName("max_devices") val maxDevices: Int = 1,
        val devices: List<DeviceEntry> = emptyList(),
    )

    private class DeviceEntry(
        @SerializedName("device_token") val deviceToken: String = "",
        @SerializedName("device_id") val deviceId: String = "",
        @SerializedName("device_name") val deviceName: String = "",
        val platform: String = "android",
        @SerializedName("activated_days_ago") val activatedDaysAgo: Long = 0,
    )

    private class MessageEntry(
        val id: String = "",
        val type: String = "info",
        val title: String = "",
        val body: String = "",
        val severity: String = "info",
        @SerializedName("created_days_ago") val createdDaysAgo: Long = 0,
        @SerializedName("expires_in_days") val expiresInDays: Long = 0,
    )

    // Also the wire shape of a server: its fields serialize under the names ServerInfo reads.
    // ip, port and is_online are vars: the port is the VPN stand-in's, and tests may take a
    // server offline.
    private class ServerEntry(
        val id: String = "",
        val name: String = "",
        val country: String = "",
        var ip: String = LOOPBACK,
        var port: Int = 443,
        @SerializedName("sni_hostname") val sniHostname: String = "",
        @SerializedName("load_percent") val loadPercent: Double = 0.0,
        @SerializedName("is_online") var isOnline: Boolean = true,
        @SerializedName("reality_enabled") val realityEnabled: Boolean = false,
        @SerializedName("reality_sni") val realitySni: String? = null,
        @SerializedName("reality_secret") val realitySecret: String? = null,
        @SerializedName("server_type") val serverType: String = "native",
        @SerializedName("vless_config") val vlessConfig: Map<String, Any>? = null,
        @SerializedName("is_whitelist") val isWhitelist: Boolean = false,
    )

    // Held state, built from the data file with its day offsets turned into instants
    private class Subscription(val plan: String, val expiresAt: Instant, val maxDevices: Int) {
        val devices = mutableListOf<Device>()
    }

    private class Device(
        val token: String,
        val id: String,
        val name: String,
        val platform: String,
        val activatedAt: Instant,
        val subscription: Subscription,
    )

    private class Message(val entry: MessageEntry, val createdAt: Instant, val expiresAt: Instant)

    /** A session token from /connect, bound to the device token and the server it was issued for. */
    private class Session(val deviceToken: String, val serverId: String)

    /** An HTTP status and the JSON envelope to send with it. */
    private class Reply(val code: Int, val json: String)

    /** A path's method, whether it needs a device token, and what computes its reply. */
    private class Route(val method: String, val auth: Boolean, val handle: (Device?, JsonObject) -> Reply)

    // serializeNulls keeps nullable ServerInfo fields and the envelope's data / error present;
    // without HTML escaping a login URL's "=" stays readable
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    // Guards every held value below; the HTTP threads and the VPN stand-in read them concurrently
    private val lock = Any()

    private val devices = LinkedHashMap<String, Device>()
    private val deactivated = LinkedHashMap<String, Device>()
    private val servers: List<ServerEntry>
    private val messages: List<Message>
    private val sessions = HashMap<String, Session>()
    private val loginTokens = LinkedHashMap<String, String>()
    private val connectLog = mutableListOf<ConnectRequestRecord>()
    private val requestLog = mutableListOf<String>()

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    var port: Int = 0
        private set
    val url: String get() = "http://$LOOPBACK:$port"

    /** Every /connect request received so far, oldest first. */
    val connectRequests: List<ConnectRequestRecord> get() = synchronized(lock) { connectLog.toList() }

    /** Every request received so far as "METHOD path", oldest first. */
    val requests: List<String> get() = synchronized(lock) { requestLog.toList() }

    /** Login tokens issued so far, each with the device token that asked for it. */
    val issuedLoginTokens: Map<String, String> get() = synchronized(lock) { LinkedHashMap(loginTokens) }

    init {
        val data = dataFile.reader(Charsets.UTF_8).use { gson.fromJson(it, DataFile::class.java) }
        // Day offsets count from this moment, to the second. Expiry is N days less one minute, so
        // the app's ceil(seconds / 86400) shows exactly N days for the whole run.
        val loadedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        for (entry in data.subscriptions) {
            val expiresAt = loadedAt.plus(Duration.ofDays(entry.expiresInDays)).minusSeconds(60)
            val subscription = Subscription(entry.plan, expiresAt, entry.maxDevices)
            for (d in entry.devices) {
                val device = Device(
                    d.deviceToken, d.deviceId, d.deviceName, d.platform,
                    loadedAt.minus(Duration.ofDays(d.activatedDaysAgo)), subscription,
                )
                subscription.devices += device
                devices[d.deviceToken] = device
            }
        }
        messages = data.messages.map {
            val createdAt = loadedAt.minus(Duration.ofDays(it.createdDaysAgo))
            Message(it, createdAt, loadedAt.plus(Duration.ofDays(it.expiresInDays)))
        }
        servers = data.servers
        // Every server points at the VPN stand-in's listener for it, on loopback; without a VPN
        // stand-in the data's port is kept.
        for (s in servers) {
            s.ip = LOOPBACK
            if (vpn != null) s.port = vpn.listen(s.id)
        }
    }

    fun start(port: Int = 0) {
        check(server == null) { "BackendStub already started" }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { handle(it) }
        // Daemon threads, so a test that forgets stop() does not keep the JVM alive
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        this.port = http.address.port
    }

    /** Closes the listener and its connections; the held state stays, for a later start(). */
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    override fun deviceForSession(sessionToken: String, serverId: String): String? {
        synchronized(lock) {
            val session = sessions[sessionToken] ?: return null
            val device = devices[session.deviceToken] ?: return null
            // Bound to one server; and a subscription that has run out since the token was
            // issued no longer carries it.
            if (session.serverId != serverId || isExpired(device)) return null
            return device.token
        }
    }

    /** The state held for [deviceToken], or null when the token was never known. */
    fun deviceState(deviceToken: String): DeviceState? {
        synchronized(lock) {
            val device = devices[deviceToken] ?: deactivated[deviceToken] ?: return null
            return DeviceState(
                device.id, device.name, device.platform, device.subscription.plan,
                device.subscription.expiresAt, deviceToken in devices,
                sessions.values.count { it.deviceToken == deviceToken },
            )
        }
    }

    /** Takes a server offline or brings it back, for the lists and choices that follow. */
    fun setServerOnline(serverId: String, online: Boolean) = synchronized(lock) {
        val entry = servers.firstOrNull { it.id == serverId } ?: error("Unknown server $serverId")
        entry.isOnline = online
    }

    private val routes: Map<String, Route> = mapOf(
        "/api/v1/register" to Route("POST", false) { _, _ -> register() },
        "/api/v1/activate" to Route("POST", false) { _, body -> activate(body) },
        "/api/v1/servers" to Route("GET", true) { _, _ -> ok(serverList()) },
        "/api/v1/status" to Route("GET", true) { device, _ -> ok(status(device!!)) },
        "/api/v1/messages" to Route("GET", true) { _, _ -> ok(currentMessages()) },
        "/api/v1/connect" to Route("POST", true) { device, body -> connect(device!!, body) },
        "/api/v1/deactivate" to Route("POST", true) { device, _ -> deactivate(device!!) },
        "/api/v1/account/login-token" to Route("POST", true) { device, _ -> loginToken(device!!) },
    )

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            Reply(500, fail("Internal error: ${e.message}"))
        }
        val bytes = reply.json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.trimEnd('/')
        val method = exchange.requestMethod.uppercase()
        val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        synchronized(lock) { requestLog += "$method $path" }
        val route = routes[path] ?: return Reply(404, fail("Not found: $path"))
        if (method != route.method) return Reply(405, fail("Method $method not allowed on $path"))
        // Registration and activation ignore any token; every other path needs a live one
        val device = if (route.auth) {
            val token = exchange.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            synchronized(lock) { token?.let { devices[it] } }
                ?: return Reply(401, fail("Unknown or deactivated device token"))
        } else null
        val body = parseBody(text) ?: return Reply(400, fail("Request body is not a JSON object"))
        return route.handle(device, body)
    }

    /** The body as a JSON object (empty for no body), or null when it is not one. */
    private fun parseBody(text: String): JsonObject? {
        if (text.isBlank()) return JsonObject()
        return try {
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: Exception) {
            null
        }
    }

    // Registration would hand out a token without a licence, so it is refused
    private fun register(): Reply = Reply(403, fail("Registration is closed: activate with a code"))

    // The licence check: a well-formed code is still refused, as no licence server is reachable
    private fun activate(body: JsonObject): Reply {
        val raw = stringOf(body.get("config_code"))
        if (raw.isNullOrBlank()) return Reply(400, fail("Activation code is required"))
        val code = raw.uppercase().filter { it != '-' && !it.isWhitespace() }
        if (!code.matches(Regex("[A-Z0-9]{16}"))) {
            return Reply(400, fail("Activation code must be 16 letters and digits"))
        }
        return Reply(403, fail("Activation code is invalid or already used"))
    }

    private fun serverList(): List<JsonObject> = synchronized(lock) { servers.map { serverJson(it, null) } }

    private fun status(device: Device): JsonObject = synchronized(lock) {
        val subscription = device.subscription
        JsonObject().apply {
            addProperty("plan", subscription.plan)
            addProperty("expires_at", subscription.expiresAt.toString())
            addProperty("max_devices", subscription.maxDevices)
            addProperty("used_devices", subscription.devices.size)
            add("devices", gson.toJsonTree(subscription.devices.map { d ->
                mapOf(
                    "device_id" to d.id,
                    "device_name" to d.name,
                    "platform" to d.platform,
                    "activated_at" to d.activatedAt.toString(),
                    "is_current" to (d.token == device.token),
                )
            }))
        }
    }

    // Only messages whose expiry is still ahead are shown
    private fun currentMessages(): List<Map<String, String>> {
        val now = Instant.now()
        return messages.filter { it.expiresAt.isAfter(now) }.map {
            mapOf(
                "id" to it.entry.id,
                "type" to it.entry.type,
                "title" to it.entry.title,
                "body" to it.entry.body,
                "severity" to it.entry.severity,
                "created_at" to it.createdAt.toString(),
                "expires_at" to it.expiresAt.toString(),
            )
        }
    }

    private fun connect(device: Device, body: JsonObject): Reply {
        synchronized(lock) { return connectLocked(device, body) }
    }

    // Runs with the lock held
    private fun connectLocked(device: Device, body: JsonObject): Reply {
        val serverId = stringOf(body.get("server_id"))
        val prefer = stringOf(body.get("prefer"))
        val exclude = body.get("exclude")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { stringOf(it) }
        connectLog += ConnectRequestRecord(device.token, serverId, prefer, exclude)
        if (isExpired(device)) return Reply(403, fail("Subscription expired"))
        val chosen = if (serverId != null) {
            // A named server is given as asked, whatever prefer and exclude say
            val named = servers.firstOrNull { it.id == serverId }
                ?: return Reply(404, fail("Server not found: $serverId"))
            if (!named.isOnline) return Reply(503, fail("Server ${named.name} is offline"))
            named
        } else {
            // Otherwise the least loaded online server of the preferred kind ("wl" = whitelist,
            // anything else = standard) that the app has not excluded
            val wantWhitelist = prefer == "wl"
            val kind = if (wantWhitelist) "whitelist" else "standard"
            servers.filter { it.isOnline && it.isWhitelist == wantWhitelist && it.id !in exclude.orEmpty() }
                .minByOrNull { it.loadPercent }
                ?: return Reply(503, fail("No $kind server available"))
        }
        val session = newToken()
        sessions[session] = Session(device.token, chosen.id)
        return ok(mapOf("session_jwt" to session, "server" to serverJson(chosen, session)))
    }

    private fun deactivate(device: Device): Reply {
        synchronized(lock) {
            device.subscription.devices.remove(device)
            devices.remove(device.token)
            deactivated[device.token] = device
        }
        // Outside the lock: the VPN stand-in may ask deviceForSession while it ends the sessions
        vpn?.endSessionsOf(device.token)
        return ok(mapOf("device_id" to device.id))
    }

    private fun loginToken(device: Device): Reply = synchronized(lock) {
        val token = newToken()
        loginTokens[token] = device.token
        ok(mapOf("token" to token, "url" to "/account/login?token=$token"))
    }

    /**
     * A server as ServerInfo reads it. A VLESS server's config gets the VPN stand-in's address and
     * port, and the session token as its "id" when there is one (only /connect has one).
     */
    private fun serverJson(entry: ServerEntry, session: String?): JsonObject {
        val json = gson.toJsonTree(entry).asJsonObject
        val config = entry.vlessConfig
        if (entry.serverType == "vless" && config != null) {
            val vless = gson.toJsonTree(config).asJsonObject
            vless.addProperty("address", LOOPBACK)
            vless.addProperty("port", entry.port)
            if (session != null) vless.addProperty("id", session)
            json.add("vless_config", vless)
        }
        return json
    }

    private fun isExpired(device: Device): Boolean = !Instant.now().isBefore(device.subscription.expiresAt)

    // 32 random bytes as hex: session and login tokens
    private fun newToken(): String {
        val bytes = ByteArray(32).also { random.nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** A JSON string's value; null for JSON null, a missing key or a non-string. */
    private fun stringOf(element: JsonElement?): String? =
        element?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

    private fun ok(data: Any): Reply =
        Reply(200, gson.toJson(mapOf("success" to true, "data" to data, "error" to null)))

    private fun fail(error: String): String =
        gson.toJson(mapOf("success" to false, "data" to null, "error" to error))

    private companion object {
        const val LOOPBACK = "127.0.0.1"
    }
}
