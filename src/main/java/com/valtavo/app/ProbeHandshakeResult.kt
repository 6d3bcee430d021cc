/*
 * Suspends until the deferred finishes, returning its string or rethrowing its failure.
 */
package com.valtavo.app

private suspend fun probeHandshakeResult(deferred: kotlinx.coroutines.Deferred<String>): String = deferred.await()
