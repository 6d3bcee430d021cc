/*
 * Runs the native stats query for a handle on the IO dispatcher.
 */
package com.valtavo.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchStats(handle: Long): String? = withContext(Dispatchers.IO) {
    NativeLib.getStats(handle)
}
