package com.valtavo.app

private suspend fun AppViewModel.reconnectAfterDelay(delaySec: Long, attempt: Int) {
    // Seconds are converted to milliseconds for delay.
    kotlinx.coroutines.delay(delaySec * 1000)
    if (!_networkAvailable.value) {
        _errorMessage.value = str(R.string.error_waiting_for_network)
        // Rolls the counter back one so time spent waiting for network is not counted as a failed
        // attempt.
        _reconnectAttempt.value = attempt - 1 // don't count network wait as attempt
        // Wait for network to return
        while (!_networkAvailable.value && userWantsConnected) {
            kotlinx.coroutines.delay(2000)
        }
        if (!userWantsConnected) return
    }
    // From the third attempt on, a fallback server is fetched before connecting.
    if (attempt >= 3) {
        fetchFallbackServer()
    }
    performConnect()
}
