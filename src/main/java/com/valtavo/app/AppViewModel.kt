/*
 * Holds the UI state of a VPN client and drives its connection life cycle: the screen shown, the
 * server list, account status, settings, traffic stats and system messages, each exposed as a
 * read-only StateFlow over a private MutableStateFlow. Connecting goes through performConnect,
 * which asks the API for a server and session and then starts VpnTunnelService with an intent
 * tagged by connectionEpoch. The service reports back through updateVpnStatus, which drops reports
 * whose epoch is older than the current one. Ended or failed connections pass to
 * onConnectionEnded, which may schedule retries with exponential backoff and, from the third
 * attempt, a fallback server. userWantsConnected holds the user's intent and gates automatic
 * retries. Background loops run in viewModelScope and are cancelled in onCleared.
 */
package com.valtavo.app

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import java.time.Duration
import java.time.Instant
import kotlin.math.ceil
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Set true by connect, syncExistingConnection and the server-switch and settings reconnects.
     * Set false by disconnect, handleUnauthorized, an expired subscription and exhausted retries.
     * Retry scheduling and the network-return resume both check it.
     */
    private var userWantsConnected = false

    fun getUserWantsConnected(): Boolean = userWantsConnected

    // Screen navigation
    enum class Screen { PRIVACY, ACTIVATION, MAIN }

    /**
     * The start screen is chosen once, at construction. If privacy is not accepted, PRIVACY is
     * shown even when a token exists. Otherwise a stored token leads to MAIN, and no token leads
     * to ACTIVATION.
     */
    private val _currentScreen = MutableStateFlow(
        when {
            !SecureStorage.isPrivacyAccepted(app) -> Screen.PRIVACY
            SecureStorage.hasToken(app) -> Screen.MAIN
            else -> Screen.ACTIVATION
        }
    )
    val currentScreen: StateFlow<Screen> = _currentScreen.asStateFlow()

    // Selected server
    private val _selectedServer = MutableStateFlow<ServerInfo?>(null)
    val selectedServer: StateFlow<ServerInfo?> = _selectedServer.asStateFlow()

    // Servers list
    private val _servers = MutableStateFlow<List<ServerInfo>>(emptyList())
    val servers: StateFlow<List<ServerInfo>> = _servers.asStateFlow()

    // Account status
    private val _accountStatus = MutableStateFlow<StatusData?>(null)
    val accountStatus: StateFlow<StatusData?> = _accountStatus.asStateFlow()

    // Loading states
    private val _isLoadingServers = MutableStateFlow(false)
    val isLoadingServers: StateFlow<Boolean> = _isLoadingServers.asStateFlow()

    private val _isLoadingAccount = MutableStateFlow(false)
    val isLoadingAccount: StateFlow<Boolean> = _isLoadingAccount.asStateFlow()

    // VPN status
    private val _vpnStatus = MutableStateFlow("disconnected")
    /**
     * The values this class writes are "disconnected", "connecting", "connected" and "error".
     * Other code compares against these exact strings.
     */
    val vpnStatus: StateFlow<String> = _vpnStatus.asStateFlow()

    // Error message
    private val _errorMessage = MutableStateFlow("")
    val errorMessage: StateFlow<String> = _errorMessage.asStateFlow()

    // Connection state
    private val _isAutoReconnecting = MutableStateFlow(false)
    val isAutoReconnecting: StateFlow<Boolean> = _isAutoReconnecting.asStateFlow()

    /**
     * Counts scheduled retries since the last reset. scheduleReconnect gives up once it passes
     * maxReconnectAttempts.
     */
    private val _reconnectAttempt = MutableStateFlow(0)
    val reconnectAttempt: StateFlow<Int> = _reconnectAttempt.asStateFlow()

    /**
     * Becomes true only when fetchFallbackServer replaces the selection. It also changes the final
     * error text once retries run out.
     */
    private val _isFallback = MutableStateFlow(false)
    val isFallback: StateFlow<Boolean> = _isFallback.asStateFlow()

    // Settings
    private val _autoReconnect = MutableStateFlow(SecureStorage.loadAutoReconnect(app))
    val autoReconnect: StateFlow<Boolean> = _autoReconnect.asStateFlow()

    private val _transportMode = MutableStateFlow(SecureStorage.loadTransportMode(app))
    val transportMode: StateFlow<Int> = _transportMode.asStateFlow()

    private val _killSwitch = MutableStateFlow(SecureStorage.loadKillSwitch(app))
    val killSwitch: StateFlow<Boolean> = _killSwitch.asStateFlow()

    private val _stealthConstantPadding = MutableStateFlow(SecureStorage.loadStealthConstantPadding(app))
    val stealthConstantPadding: StateFlow<Boolean> = _stealthConstantPadding.asStateFlow()

    private val _stealthDummyTraffic = MutableStateFlow(SecureStorage.loadStealthDummyTraffic(app))
    val stealthDummyTraffic: StateFlow<Boolean> = _stealthDummyTraffic.asStateFlow()

    private val _bypassRuIps = MutableStateFlow(SecureStorage.loadBypassRuIps(app))
    val bypassRuIps: StateFlow<Boolean> = _bypassRuIps.asStateFlow()

    private val _appLanguage = MutableStateFlow(AppLanguage.effectiveCode(app))
    val appLanguage: StateFlow<String> = _appLanguage.asStateFlow()

    // Pending connect
    private val _pendingConnect = MutableStateFlow(false)
    /**
     * Raised when a server is picked while no connection is active or pending. The UI clears it
     * through clearPendingConnect.
     */
    val pendingConnect: StateFlow<Boolean> = _pendingConnect.asStateFlow()

    // Activation state
    private val _isActivating = MutableStateFlow(false)
    val isActivating: StateFlow<Boolean> = _isActivating.asStateFlow()

    private val _activationError = MutableStateFlow("")
    val activationError: StateFlow<String> = _activationError.asStateFlow()

    // Connected server ID - track which server is actually connected
    private val _connectedServerId = MutableStateFlow<String?>(null)
    val connectedServerId: StateFlow<String?> = _connectedServerId.asStateFlow()

    // Network state
    private val _networkAvailable = MutableStateFlow(true)
    val networkAvailable: StateFlow<Boolean> = _networkAvailable.asStateFlow()

    private val _isWifiConnected = MutableStateFlow(false)
    val isWifiConnected: StateFlow<Boolean> = _isWifiConnected.asStateFlow()

    // ── Speed history ────────────────────────────────────────

    data class SpeedSample(val downloadBps: Long, val uploadBps: Long)

    /**
     * Each sample is the growth of the cumulative byte counters between two consecutive stats
     * polls. The list is capped at 60 entries by parseStats.
     */
    private val _speedHistory = MutableStateFlow<List<SpeedSample>>(emptyList())
    val speedHistory: StateFlow<List<SpeedSample>> = _speedHistory.asStateFlow()

    private val _sessionDownload = MutableStateFlow(0L)
    val sessionDownload: StateFlow<Long> = _sessionDownload.asStateFlow()

    private val _sessionUpload = MutableStateFlow(0L)
    val sessionUpload: StateFlow<Long> = _sessionUpload.asStateFlow()

    private val _uptimeSecs = MutableStateFlow(0L)
    val uptimeSecs: StateFlow<Long> = _uptimeSecs.asStateFlow()

    private val _actualTransport = MutableStateFlow("")
    val actualTransport: StateFlow<String> = _actualTransport.asStateFlow()

    /**
     * The previous cumulative counters, used to turn the next poll into a delta.
     */
    private var lastBytesRx = 0L
    private var lastBytesTx = 0L
    /**
     * SystemClock.elapsedRealtime value at which the tunnel came up. 0 means not known, and uptime
     * is then not derived from it.
     */
    private var connectedSinceElapsedMs = 0L
    /**
     * False until the first poll after resetStats. That first poll only seeds the counters, so no
     * sample is made from a zero baseline.
     */
    private var hasInitialStats = false
    private var statsJob: Job? = null
    private var settingsReconnectJob: Job? = null

    /**
     * Raised by each connect attempt that reaches the API call, and by every teardown. The value
     * is sent to the service, and updateVpnStatus ignores reports carrying an older value.
     */
    private var connectionEpoch: Long = 0L

    private val _systemMessages = MutableStateFlow<List<MessageInfo>>(emptyList())
    val systemMessages: StateFlow<List<MessageInfo>> = _systemMessages.asStateFlow()
    /**
     * The same flow as systemMessages. Dismissed ids are checked separately through
     * isMessageDismissed.
     */
    val visibleMessages: StateFlow<List<MessageInfo>> = _systemMessages
    private var messagesJob: Job? = null

    private val _dismissedMessageIds = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Attempt 6 is the first one refused, so at most five delayed retries run per reset.
     */
    private val maxReconnectAttempts = 5

    /**
     * Used only through tryLock. A performConnect started while another holds the lock returns at
     * once and is not queued.
     */
    private val connectMutex = Mutex()
    // Set while a connect waits in performConnect for the network, rather than being under way.
    private var connectWaitsForNetwork = false

    private var refreshJob: Job? = null
    private var statusValidationJob: Job? = null

    val api = ApiClient(app)
    private val networkMonitor = NetworkMonitor(app)

    private var reconnectJob: Job? = null

    private val _loadError = MutableStateFlow("")
    val loadError: StateFlow<String> = _loadError.asStateFlow()

    private val _favouriteServerIds = MutableStateFlow(SecureStorage.loadFavouriteServers(app))
    val favouriteServerIds: StateFlow<Set<String>> = _favouriteServerIds.asStateFlow()

    /**
     * The network monitor is started before syncExistingConnection. This way the Wi-Fi flag is
     * already read when a resumed connect checks for whitelist servers.
     */
    init {
        _dismissedMessageIds.value = SecureStorage.loadDismissedMessages(app)
        setupNetworkMonitor()
        syncExistingConnection()
    }

    private fun str(resId: Int, vararg args: Any): String =
        getApplication<Application>().getString(resId, *args)

    /**
     * Returns false when there is no status, no expiry, or an expiry string that Instant.parse
     * rejects. An unreadable date therefore never blocks connecting.
     */
    fun isSubscriptionExpired(): Boolean {
        val status = _accountStatus.value ?: return false
        val expiresAt = status.expiresAt ?: return false
        return try {
            Instant.now().isAfter(Instant.parse(expiresAt))
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Rounds up to whole days. For example, 90,000 s left gives 1.04, which becomes 2; exactly
     * 86,400 s gives 1; a past expiry gives 0. Int.MAX_VALUE means no status, no expiry, or an
     * unparsable date.
     */
    fun getDaysUntilExpiry(): Int {
        val status = _accountStatus.value ?: return Int.MAX_VALUE
        val expiresAt = status.expiresAt ?: return Int.MAX_VALUE
        return try {
            val remaining = Duration.between(Instant.now(), Instant.parse(expiresAt)).seconds
            if (remaining <= 0) 0 else ceil(remaining / 86400.0).toInt()
        } catch (_: Exception) {
            Int.MAX_VALUE
        }
    }

    /**
     * Two cases are handled. If the service runs with a non-zero handle, the tunnel is adopted as
     * connected and the service's start time is restored. If it is not running but recorded the
     * user as connected, a fresh connect is started.
     */
    private fun syncExistingConnection() {
        if (VpnTunnelService.isRunning && VpnTunnelService.currentHandle != 0L) {
            _vpnStatus.value = "connected"
            userWantsConnected = true
            connectedSinceElapsedMs = VpnTunnelService.getConnectedSinceElapsedMs(getApplication())
            refreshUptimeFromElapsedClock()
            startStatsPolling()
        } else if (VpnTunnelService.wasUserConnected(getApplication())) {
            userWantsConnected = true
            _vpnStatus.value = "connecting"
            viewModelScope.launch { performConnect() }
        }
    }

    /**
     * For example, a start at 1,000,000 ms and a now of 1,065,500 ms give 65 s. The clamp guards
     * against a start time later than now.
     */
    private fun refreshUptimeFromElapsedClock() {
        if (connectedSinceElapsedMs <= 0) return
        val elapsedMs = SystemClock.elapsedRealtime() - connectedSinceElapsedMs
        _uptimeSecs.value = (elapsedMs / 1000L).coerceAtLeast(0)
    }

    private fun clearConnectedTimer() {
        connectedSinceElapsedMs = 0L
        _uptimeSecs.value = 0L
    }

    // ── Messages ───────────────────────────────────────────────────────────

    fun loadMessages() {
        viewModelScope.launch {
            try {
                _systemMessages.value = api.getMessages()
            } catch (_: Exception) {
                // Silently ignore — messages are not critical
            }
        }
    }

    /**
     * Loads once right away, then every 300,000 ms (five minutes). Cancelling the old job first
     * keeps a single polling loop. Each load runs in its own child launch, so a slow request does
     * not delay the loop.
     */
    fun startMessagePolling() {
        messagesJob?.cancel()
        messagesJob = viewModelScope.launch {
            loadMessages()
            while (true) {
                delay(300_000)
                loadMessages()
            }
        }
    }

    /**
     * Adding an id that is already present leaves the set unchanged. The set is written to storage
     * on every call.
     */
    fun dismissMessage(id: String) {
        val updated = _dismissedMessageIds.value + id
        _dismissedMessageIds.value = updated
        SecureStorage.saveDismissedMessages(getApplication(), updated)
    }

    fun isMessageDismissed(id: String): Boolean = id in _dismissedMessageIds.value

    /**
     * Replaces any earlier callbacks on the monitor. Only network-available can start a
     * connection, while lost and type changes only update flags or the selection.
     */
    private fun setupNetworkMonitor() {
        networkMonitor.onNetworkChanged = {
            _networkAvailable.value = true
            _isWifiConnected.value = networkMonitor.currentNetworkType == NetworkMonitor.NetworkType.WIFI
        }
        networkMonitor.onNetworkLost = {
            _networkAvailable.value = false
            _isWifiConnected.value = false
        }
        // Resumes only when the user still wants a tunnel, the service is down and nothing is
        // connected. A "connecting" state blocks it unless performConnect stopped to wait for the
        // network.
        networkMonitor.onNetworkAvailable = {
            _networkAvailable.value = true
            _isWifiConnected.value = networkMonitor.currentNetworkType == NetworkMonitor.NetworkType.WIFI
            // A connect under way is left alone; one that waits for the network is resumed.
            if (userWantsConnected &&
                !VpnTunnelService.isRunning &&
                _vpnStatus.value != "connected" &&
                (_vpnStatus.value != "connecting" || connectWaitsForNetwork)
            ) {
                // Drops any pending backoff so the returning network connects at once with a fresh
                // attempt count.
                reconnectJob?.cancel()
                _reconnectAttempt.value = 0
                _isFallback.value = false
                viewModelScope.launch {
                    reconnectOnNetworkChange()
                }
            }
        }
        // On Wi-Fi, a selected whitelist server is dropped, matching performConnect and
        // selectServerAndConnect, which refuse whitelist servers on Wi-Fi. A running tunnel is not
        // touched here.
        networkMonitor.onTypeChanged = { type ->
            val nowWifi = type == NetworkMonitor.NetworkType.WIFI
            _isWifiConnected.value = nowWifi
            if (nowWifi) {
                if (_selectedServer.value?.isWhitelist == true) {
                    _selectedServer.value = null
                    _connectedServerId.value = null
                }
            }
        }
        networkMonitor.start()
        // The initial value is read directly after start.
        _isWifiConnected.value = networkMonitor.currentNetworkType == NetworkMonitor.NetworkType.WIFI
    }

    /**
     * Polls every 100 ms against the wall clock. It returns at the deadline (5 s by default) even
     * if the service is still running, so callers continue regardless.
     */
    private suspend fun awaitServiceStopped(timeoutMs: Long = 5_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (VpnTunnelService.isRunning && System.currentTimeMillis() < deadline) {
            delay(100)
        }
    }

    // ── Screen actions ───────────────────────────────────────

    fun acceptPrivacy() {
        SecureStorage.acceptPrivacy(getApplication())
        _currentScreen.value = if (SecureStorage.hasToken(getApplication())) Screen.MAIN else Screen.ACTIVATION
    }

    /**
     * On success it switches to MAIN and starts the first loads and the refresh loops. On failure
     * the exception message is shown, or a default text if it has none. isActivating is cleared in
     * finally on both paths.
     */
    fun activate(code: String) {
        viewModelScope.launch {
            _isActivating.value = true
            _activationError.value = ""

            try {
                api.activate(code)
                _currentScreen.value = Screen.MAIN
                loadServers()
                loadAccount()
                startPeriodicRefresh()
            } catch (e: Exception) {
                _activationError.value = e.message ?: str(R.string.error_activation_failed)
            } finally {
                _isActivating.value = false
            }
        }
    }

    /**
     * The server loop waits 30 s before its first load, so callers load servers themselves.
     * Calling this again restarts all three loops, because each start function cancels its own
     * previous job.
     */
    fun startPeriodicRefresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            while (true) {
                delay(30_000)
                loadServers()
            }
        }
        startMessagePolling()
        startStatusValidation()
    }

    /**
     * Checks every 60 s, and only while connected. An expired subscription disconnects, deletes
     * the token, shows ACTIVATION and ends the loop. A 401 goes to handleUnauthorized. Other
     * errors are ignored and checked again next round.
     */
    private fun startStatusValidation() {
        statusValidationJob?.cancel()
        statusValidationJob = viewModelScope.launch {
            while (true) {
                delay(60_000)
                if (_vpnStatus.value != "connected") continue
                try {
                    val status = api.getStatus()
                    _accountStatus.value = status

                    if (isSubscriptionExpired()) {
                        disconnect()
                        _activationError.value = str(R.string.error_activation_key_expired)
                        SecureStorage.deleteDeviceToken(getApplication<Application>())
                        _currentScreen.value = Screen.ACTIVATION
                        break
                    }
                } catch (e: UnauthorizedException) {
                    handleUnauthorized(str(R.string.error_device_activation_revoked))
                    break
                } catch (e: Exception) {
                    // Network error – не блокируем работу
                }
            }
        }
    }

    /**
     * Clears retry and fallback state so a manual connect starts from attempt 0.
     */
    fun connect() {
        userWantsConnected = true
        _reconnectAttempt.value = 0
        _isFallback.value = false
        _isAutoReconnecting.value = false
        viewModelScope.launch {
            performConnect()
        }
    }

    /**
     * Raising the epoch makes any report still on its way from the old tunnel stale in
     * updateVpnStatus. The service is told to stop with a plain startService and
     * ACTION_DISCONNECT.
     */
    fun disconnect() {
        userWantsConnected = false
        VpnTunnelService.clearConnectionIntent(getApplication())
        _isAutoReconnecting.value = false
        _reconnectAttempt.value = 0
        _isFallback.value = false
        clearConnectedTimer()
        _connectedServerId.value = null
        _vpnStatus.value = "disconnected"
        reconnectJob?.cancel()
        stopStatsPolling()
        connectionEpoch += 1

        // Stop foreground service explicitly via intent
        val ctx = getApplication<Application>()
        val stopIntent = Intent(ctx, VpnTunnelService::class.java).apply {
            action = VpnTunnelService.ACTION_DISCONNECT
        }
        ctx.startService(stopIntent)
    }

    /**
     * Guards in order: lock, subscription expiry, network. Only then does it reach the API. Every
     * return inside the try still releases the lock in finally.
     */
    internal suspend fun performConnect() {
        if (!connectMutex.tryLock()) return
        try {
        // An expired key ends the wish to connect and sends the user to activation without
        // contacting the service.
        if (isSubscriptionExpired()) {
            userWantsConnected = false
            _activationError.value = str(R.string.error_activation_key_expired)
            SecureStorage.deleteDeviceToken(getApplication<Application>())
            _currentScreen.value = Screen.ACTIVATION
            return
        }

        // True only on the early no-network return below. Every other path clears it, which is how
        // onNetworkAvailable tells a waiting connect from one under way.
        connectWaitsForNetwork = !_networkAvailable.value
        if (!_networkAvailable.value) {
            _vpnStatus.value = "connecting"
            _errorMessage.value = str(R.string.error_waiting_for_network)
            return
        }

        _vpnStatus.value = "connecting"
        _errorMessage.value = ""
        connectionEpoch += 1
        // Captured once, so the intent carries the epoch of this attempt even if another teardown
        // raises the counter later.
        val epoch = connectionEpoch

        // With the whitelist server dropped, the request carries a null server id.
        if (_selectedServer.value?.isWhitelist == true && _isWifiConnected.value) {
            _selectedServer.value = null
        }

        try {
            val serverId = _selectedServer.value?.id
            val resp = api.connect(serverId)

            // The server named in the response becomes the selection, including one chosen on a
            // null request.
            _selectedServer.value = resp.server

            val ctx = getApplication<Application>()
            val intent = Intent(ctx, VpnTunnelService::class.java).apply {
                action = VpnTunnelService.ACTION_CONNECT
                putExtra("server_id", resp.server.id)
                putExtra("epoch", epoch)
                putExtra("is_whitelist", resp.server.isWhitelist)
                // Two intent shapes: a VLESS server with a config sends only its config as JSON
                // through Gson. Any other server sends address, SNI, session token, transport mode
                // and reality fields, using empty strings for missing values.
                if (resp.server.isVless && resp.server.vlessConfig != null) {
                    putExtra("vless_config_json", Gson().toJson(resp.server.vlessConfig))
                } else {
                    putExtra("server", "${resp.server.ip}:${resp.server.port}")
                    putExtra("sni", resp.server.sniHostname)
                    putExtra("token", resp.sessionJwt ?: "")
                    putExtra("transport_mode", _transportMode.value)
                    putExtra("reality_sni", resp.server.realitySni ?: "")
                    putExtra("reality_secret", resp.server.realitySecret ?: "")
                }
            }
            // Only requests the start. The outcome arrives later through updateVpnStatus, tagged
            // with the same epoch.
            ctx.startForegroundService(intent)
        } catch (e: UnauthorizedException) {
            _vpnStatus.value = "error"
            _errorMessage.value = e.message ?: str(R.string.error_unauthorized)
            handleUnauthorized()
        } catch (e: Exception) {
            _errorMessage.value = e.message ?: str(R.string.error_connection_failed)
            _vpnStatus.value = "error"
            if (userWantsConnected) {
                scheduleReconnect()
            }
        }
        } finally {
            connectMutex.unlock()
        }
    }

    /**
     * Reports tagged 0 count as untagged and are always applied. Otherwise the epoch must be at
     * least connectionEpoch. For example, with a current epoch of 7, a report tagged 6 is dropped,
     * while one tagged 0 or 7 sets the status before the branches below run.
     */
    fun updateVpnStatus(
        status: String,
        error: String?,
        disconnectReason: String? = null,
        epoch: Long = 0L,
        connectedSinceElapsedMsFromService: Long = 0L,
        connectedServerId: String? = null
    ) {
        if (epoch <= 0 || epoch >= connectionEpoch) {
            _vpnStatus.value = status
        } else {
            return
        }
        when (status) {
            "connected" -> {
                _isAutoReconnecting.value = false
                _reconnectAttempt.value = 0
                _networkAvailable.value = true
                // Trusts the service's server id first. If it differs from the selection and
                // appears in the loaded list, the selection follows it.
                val serverId = connectedServerId ?: _selectedServer.value?.id
                _connectedServerId.value = serverId
                if (connectedServerId != null && connectedServerId != _selectedServer.value?.id) {
                    _servers.value.find { it.id == connectedServerId }
                        ?.let { _selectedServer.value = it }
                }
                // The start time comes from the first available source: the value the service
                // sent, one already held, the time the service stored, and finally now.
                connectedSinceElapsedMs = when {
                    connectedSinceElapsedMsFromService > 0 -> connectedSinceElapsedMsFromService
                    connectedSinceElapsedMs > 0 -> connectedSinceElapsedMs
                    else -> VpnTunnelService.getConnectedSinceElapsedMs(getApplication()).takeIf { it > 0 }
                        ?: SystemClock.elapsedRealtime()
                }
                refreshUptimeFromElapsedClock()
                // Stats polling restarts from zero for the new session, and the server list is
                // refreshed.
                startStatsPolling()
                loadServers()
            }
            "disconnected" -> {
                clearConnectedTimer()
                stopStatsPolling()
                // Both disconnected and error end the session the same way. onConnectionEnded then
                // decides whether to retry.
                onConnectionEnded(error, disconnectReason)
            }
            "error" -> {
                clearConnectedTimer()
                stopStatsPolling()
                onConnectionEnded(error, disconnectReason)
            }
        }
    }

    /**
     * The service's reasons come first: auth_failed acts as a 401, and service_reconnect_exhausted
     * gives up without a retry from this side. After that, the user's wish decides. If the user
     * still wants a connection, any end, with or without an error, becomes a quiet retry. If not,
     * an error is shown, or the state becomes disconnected.
     */
    private fun onConnectionEnded(error: String?, disconnectReason: String? = null) {
        if (disconnectReason == "auth_failed") {
            _errorMessage.value = error ?: str(R.string.error_authentication_failed)
            _vpnStatus.value = "error"
            handleUnauthorized()
            return
        }
        if (disconnectReason == "service_reconnect_exhausted") {
            _errorMessage.value = error ?: str(R.string.error_server_unavailable)
            _vpnStatus.value = "error"
            _isAutoReconnecting.value = false
            _isFallback.value = false
            userWantsConnected = false
            return
        }
        when {
            error != null && userWantsConnected -> {
                _vpnStatus.value = "connecting"
                _errorMessage.value = ""
                scheduleReconnect()
            }
            error != null -> {
                _errorMessage.value = error
                _vpnStatus.value = "error"
            }
            userWantsConnected -> {
                _vpnStatus.value = "connecting"
                _errorMessage.value = ""
                scheduleReconnect()
            }
            else -> {
                _vpnStatus.value = "disconnected"
                userWantsConnected = false
            }
        }
    }

    /**
     * Once the attempt passes 5, it stops and picks a message: no network, every fallback failed,
     * or the server is unavailable. Otherwise the delay is min(2^attempt, 15) s plus jitter in [0,
     * base/2). Attempt 1 waits 2 s, attempt 2 waits 4–5 s, attempt 3 waits 8–11 s, and attempts 4
     * and 5 wait 15–21 s.
     */
    private fun scheduleReconnect() {
        val attempt = _reconnectAttempt.value + 1
        _reconnectAttempt.value = attempt

        if (attempt > maxReconnectAttempts) {
            _errorMessage.value = when {
                !_networkAvailable.value -> str(R.string.error_no_internet_connection)
                _isFallback.value -> str(R.string.error_all_servers_down)
                else -> str(R.string.error_server_unavailable)
            }
            _vpnStatus.value = "error"
            _isAutoReconnecting.value = false
            _isFallback.value = false
            userWantsConnected = false
            return
        }

        _isAutoReconnecting.value = true
        val base = minOf(1L shl attempt, 15L)
        val jitter = Random.nextLong(0L, (base / 2).coerceAtLeast(1))
        val delaySec = base + jitter

        // Only one retry is ever pending; a newer schedule replaces the older one.
        reconnectJob?.cancel()
        reconnectJob = viewModelScope.launch {
            reconnectAfterDelay(delaySec, attempt)
        }
    }

    /**
     * If the network is down after the delay, the attempt is given back to the counter and the
     * wait is polled every 2 s until the network returns or the user gives up. The local attempt
     * still decides the fallback: from the third one, a fallback server is picked before
     * connecting.
     */
    private suspend fun reconnectAfterDelay(delaySec: Long, attempt: Int) {
        delay(delaySec * 1000)
        if (!_networkAvailable.value) {
            _errorMessage.value = str(R.string.error_waiting_for_network)
            _reconnectAttempt.value = attempt - 1 // don't count network wait as attempt
            // Wait for network to return
            while (!_networkAvailable.value && userWantsConnected) {
                delay(2000)
            }
            if (!userWantsConnected) return
        }
        if (attempt >= 3) {
            fetchFallbackServer()
        }
        performConnect()
    }

    private suspend fun reconnectOnNetworkChange() {
        performConnect()
    }

    /**
     * Takes the online, non-whitelist server with the lowest load, other than the current one; on
     * a tie, minByOrNull keeps the first in the list. If there is no candidate or the call fails,
     * the selection and isFallback stay unchanged.
     */
    internal suspend fun fetchFallbackServer() {
        try {
            val allServers = api.getServers()
            val currentId = _selectedServer.value?.id
            val fallback = allServers
                .filter { it.isOnline && it.id != currentId && !it.isWhitelist }
                .minByOrNull { it.loadPercent }
            if (fallback != null) {
                _selectedServer.value = fallback
                _isFallback.value = true
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    // ── Server actions ───────────────────────────────────────

    fun loadServers() {
        viewModelScope.launch {
            _isLoadingServers.value = true
            try {
                _servers.value = api.getServers()
                _loadError.value = ""
            } catch (e: Exception) {
                if (_servers.value.isEmpty()) {
                    _loadError.value = str(R.string.error_load_servers)
                }
            }
            _isLoadingServers.value = false
        }
    }

    /**
     * As with servers, the error text is set only when no status has been loaded yet.
     */
    fun loadAccount() {
        viewModelScope.launch {
            _isLoadingAccount.value = true
            try {
                _accountStatus.value = api.getStatus()
            } catch (e: Exception) {
                if (_accountStatus.value == null) {
                    _loadError.value = str(R.string.error_load_account)
                }
            }
            _isLoadingAccount.value = false
        }
    }

    fun retryInitialLoad() {
        _loadError.value = ""
        loadServers()
        loadAccount()
    }

    fun selectServer(server: ServerInfo) {
        _selectedServer.value = server
    }

    fun clearServerSelection() {
        _selectedServer.value = null
    }

    /**
     * Refuses a whitelist server on Wi-Fi. Picking the server already connected does nothing.
     * While connected, connecting or retrying, it tears down the tunnel and connects to the new
     * choice. Otherwise it only raises pendingConnect. A null server clears the selection, so a
     * later connect sends no server id.
     */
    fun selectServerAndConnect(server: ServerInfo?) {
        if (server?.isWhitelist == true && _isWifiConnected.value) {
            _errorMessage.value = str(R.string.servers_wl_mobile_only_toast)
            return
        }
        if (server != null && server.id == _selectedServer.value?.id && _vpnStatus.value == "connected") {
            return
        }
        _selectedServer.value = server
        if (_vpnStatus.value == "connected" || _vpnStatus.value == "connecting" || _isAutoReconnecting.value) {
            viewModelScope.launch {
                reconnectJob?.cancel()
                _isAutoReconnecting.value = false
                _reconnectAttempt.value = 0
                _isFallback.value = false
                _connectedServerId.value = null
                _vpnStatus.value = "connecting"
                // The old tunnel's updates are stale from here, so its "disconnected" starts no retry.
                connectionEpoch += 1

                val ctx = getApplication<Application>()
                val disconnectIntent = Intent(ctx, VpnTunnelService::class.java).apply {
                    action = VpnTunnelService.ACTION_DISCONNECT
                }
                ctx.startService(disconnectIntent)

                // The new start request is sent after the old service has stopped, or after the 5
                // s timeout.
                awaitServiceStopped()

                // Set just before connecting so the attempt's failures retry as usual.
                userWantsConnected = true
                performConnect()
            }
        } else {
            _pendingConnect.value = true
        }
    }

    fun clearPendingConnect() {
        _pendingConnect.value = false
    }

    /**
     * Works on a copy, so the flow receives a new set that differs by equality and emits. The full
     * set is saved on every toggle.
     */
    fun toggleFavourite(serverId: String) {
        val current = _favouriteServerIds.value.toMutableSet()
        if (current.contains(serverId)) {
            current.remove(serverId)
        } else {
            current.add(serverId)
        }
        _favouriteServerIds.value = current
        SecureStorage.saveFavouriteServers(getApplication(), current)
    }

    fun isFavourite(serverId: String): Boolean = _favouriteServerIds.value.contains(serverId)

    /**
     * The UI is reset at once without waiting for the background deactivation call. disconnect
     * runs first, so the tunnel is stopped before credentials go.
     */
    fun logout() {
        disconnect()
        viewModelScope.launch {
            // Deactivation is best-effort; local credentials are removed whether or not the server
            // call succeeds, once the call has sent them.
            try { api.deactivate() } catch (_: Exception) {} finally {
                SecureStorage.deleteDeviceToken(getApplication<Application>())
            }
        }
        _servers.value = emptyList()
        _accountStatus.value = null
        _selectedServer.value = null
        _currentScreen.value = Screen.ACTIVATION
    }

    // ── Settings actions ─────────────────────────────────────

    fun setAutoReconnect(value: Boolean) {
        _autoReconnect.value = value
        SecureStorage.saveAutoReconnect(getApplication(), value)
    }

    /**
     * Settings the tunnel reads at start time restart an active connection through
     * reconnectIfActive.
     */
    fun setTransportMode(mode: Int) {
        _transportMode.value = mode
        SecureStorage.saveTransportMode(getApplication(), mode)
        reconnectIfActive()
    }

    /**
     * Stored only, like auto-reconnect; an active tunnel is not restarted.
     */
    fun setKillSwitch(value: Boolean) {
        _killSwitch.value = value
        SecureStorage.saveKillSwitch(getApplication(), value)
    }

    fun setStealthConstantPadding(value: Boolean) {
        _stealthConstantPadding.value = value
        SecureStorage.saveStealthConstantPadding(getApplication(), value)
        reconnectIfActive()
    }

    fun setStealthDummyTraffic(value: Boolean) {
        _stealthDummyTraffic.value = value
        SecureStorage.saveStealthDummyTraffic(getApplication(), value)
        reconnectIfActive()
    }

    fun setBypassRuIps(value: Boolean) {
        _bypassRuIps.value = value
        SecureStorage.saveBypassRuIps(getApplication(), value)
        reconnectIfActive()
    }

    /**
     * A code that normalize rejects falls back to "en". The locale is applied before the flow
     * changes, so observers see it already active.
     */
    fun setAppLanguage(code: String) {
        val normalized = AppLanguage.normalize(code) ?: "en"
        SecureStorage.saveLanguage(getApplication(), normalized)
        AppLanguage.applyRuntimeLocale(getApplication(), normalized)
        _appLanguage.value = normalized
    }

    /**
     * Waits 300 ms before tearing down, and each call cancels the previous wait. Toggling three
     * settings within 300 ms therefore causes one reconnect, not three. It does nothing when no
     * connection is active or pending.
     */
    private fun reconnectIfActive() {
        if (_vpnStatus.value != "connected" && _vpnStatus.value != "connecting" && !_isAutoReconnecting.value) return
        settingsReconnectJob?.cancel()
        settingsReconnectJob = viewModelScope.launch {
            delay(300)
            reconnectJob?.cancel()
            _isAutoReconnecting.value = false
            _reconnectAttempt.value = 0
            _isFallback.value = false
            _connectedServerId.value = null
            _vpnStatus.value = "connecting"
            // The old tunnel's updates are stale from here, so its "disconnected" starts no retry.
            connectionEpoch += 1

            val ctx = getApplication<Application>()
            val disconnectIntent = Intent(ctx, VpnTunnelService::class.java).apply {
                action = VpnTunnelService.ACTION_DISCONNECT
            }
            ctx.startService(disconnectIntent)

            awaitServiceStopped()

            userWantsConnected = true
            performConnect()
        }
    }

    // ── Stats ────────────────────────────────────────────────

    private fun startStatsPolling() {
        resetStats()
        refreshUptimeFromElapsedClock()
        statsJob?.cancel()
        statsJob = viewModelScope.launch {
            while (true) {
                delay(STATS_POLL_INTERVAL_MS)
                val handle = VpnTunnelService.currentHandle
                if (handle == 0L || _vpnStatus.value != "connected") break
                refreshUptimeFromElapsedClock()
                try {
                    val json = withContext(Dispatchers.IO) {
                        fetchStats(handle)
                    }
                    // null: the engine gave no stats this round
                    json?.let { parseStats(it) }
                } catch (_: Exception) {}
            }
        }
    }

    private fun stopStatsPolling() {
        statsJob?.cancel()
        statsJob = null
    }

    /**
     * Clears the counters, history, uptime and transport so a new session never shows numbers from
     * the last one.
     */
    private fun resetStats() {
        lastBytesRx = 0
        lastBytesTx = 0
        hasInitialStats = false
        _speedHistory.value = emptyList()
        _sessionDownload.value = 0
        _sessionUpload.value = 0
        _uptimeSecs.value = 0
        _actualTransport.value = ""
    }

    /**
     * bytes_rx and bytes_tx are cumulative. For example, a previous rx of 10,000 and a new rx of
     * 14,500 add a download sample of 4,500; a counter that drops gives 0 instead of a negative
     * value. At 60 samples the oldest is removed, which is about two minutes at the 2 s poll.
     * Uptime prefers the elapsed clock and uses the engine's value only when no start time is
     * known.
     */
    private fun parseStats(json: String) {
        try {
            val obj = JSONObject(json)
            val bytesTx = obj.optLong("bytes_tx", 0)
            val bytesRx = obj.optLong("bytes_rx", 0)
            val nativeUptime = obj.optLong("uptime_secs", 0)
            val transport = obj.optString("transport", "")

            _sessionDownload.value = bytesRx
            _sessionUpload.value = bytesTx
            if (connectedSinceElapsedMs > 0) {
                refreshUptimeFromElapsedClock()
            } else {
                _uptimeSecs.value = nativeUptime
            }

            // An empty transport keeps the last known one rather than blanking it.
            if (transport.isNotEmpty()) {
                _actualTransport.value = transport
            }

            if (hasInitialStats) {
                val dlSpeed = (bytesRx - lastBytesRx).coerceAtLeast(0)
                val ulSpeed = (bytesTx - lastBytesTx).coerceAtLeast(0)
                val history = _speedHistory.value.toMutableList()
                history.add(SpeedSample(dlSpeed, ulSpeed))
                if (history.size > 60) history.removeAt(0)
                _speedHistory.value = history
            }
            hasInitialStats = true
            lastBytesRx = bytesRx
            lastBytesTx = bytesTx
        } catch (_: Exception) {
            // Ignore malformed stats JSON
        }
    }

    // ── 401 handling ─────────────────────────────────────────

    private fun handleUnauthorized(reason: String? = null) {
        userWantsConnected = false
        reconnectJob?.cancel()
        statusValidationJob?.cancel()
        disconnect()
        SecureStorage.deleteDeviceToken(getApplication<Application>())
        if (reason != null) {
            _errorMessage.value = reason
        }
        // The activation screen shows why the device was sent back to it.
        _activationError.value = _errorMessage.value
        _currentScreen.value = Screen.ACTIVATION
    }

    /**
     * Stops the network callbacks and every loop. The VPN service itself is not stopped here, so
     * the tunnel can outlive the view model, and syncExistingConnection adopts it on the next
     * start.
     */
    override fun onCleared() {
        super.onCleared()
        networkMonitor.stop()
        reconnectJob?.cancel()
        refreshJob?.cancel()
        statusValidationJob?.cancel()
        statsJob?.cancel()
        messagesJob?.cancel()
        settingsReconnectJob?.cancel()
    }

    companion object {
        /**
         * Interval between stats polls; each speed sample spans one such interval.
         */
        private const val STATS_POLL_INTERVAL_MS = 2_000L
    }
}
