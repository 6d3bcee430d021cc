package com.valtavo.app

/**
 * Coroutine body launched by smartReconnect. Sleeps [extraDelayMs] if positive, stops if the user
 * no longer wants to be connected, waits the backoff delay when neither [immediate] nor an extra
 * delay was given, then runs the reconnect loop.
 */
private suspend fun VpnTunnelService.smartReconnectDelayed(extraDelayMs: Long, trigger: String, immediate: Boolean) {
    // Zero or negative means no extra wait before the checks below.
    if (extraDelayMs > 0) {
        android.util.Log.d("VpnTunnelService", "smartReconnect($trigger) waiting ${extraDelayMs}ms before run")
        kotlinx.coroutines.delay(extraDelayMs)
    }
    // Checked after the sleep so a disconnect requested meanwhile cancels the reconnect.
    if (!userWantsConnected) return
    // Backoff applies only when no extra delay was given, so the two waits never stack.
    if (!immediate && extraDelayMs == 0L) {
        kotlinx.coroutines.delay(computeBackoffDelayMs(reconnectAttempt + 1))
    }
    runSmartReconnectLoop(trigger)
}
