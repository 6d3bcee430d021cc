/*
 * Runs the given block directly on the calling coroutine and returns its string.
 */
package com.valtavo.app

private suspend fun probeHandshakeDeferred(block: () -> String): String = block()
