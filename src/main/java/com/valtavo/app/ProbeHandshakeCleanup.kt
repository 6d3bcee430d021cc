package com.valtavo.app

/**
 * Each step is wrapped separately so a failure in one still lets the others run; the handle is
 * destroyed only after the deferred settles.
 */
private suspend fun probeHandshakeCleanup(handle: Long, deferred: kotlinx.coroutines.Deferred<String>) {
    // 1. Disconnect the client
    runCatching { NativeLib.disconnect(handle) }
    // 2. Wait for the deferred to complete, ignoring any failure
    runCatching { deferred.await() }
    // 3. Destroy the client handle
    runCatching { NativeLib.destroyClient(handle) }
}
