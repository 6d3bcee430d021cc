package com.valtavo.app

/**
 * Connects again straight away, with no delay or attempt count.
 */
private suspend fun AppViewModel.reconnectOnNetworkChange() {
    performConnect()
}
