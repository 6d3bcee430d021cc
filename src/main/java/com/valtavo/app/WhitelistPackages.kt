package com.valtavo.app

import android.content.pm.PackageManager

/**
 * The apps of the service's bypass list that are installed, as UIDs for the engine's smart split.
 */
object WhitelistPackages {
    /**
     * distinct drops repeats, because packages that share one user ID resolve to the same UID.
     */
    fun resolveUids(packageManager: PackageManager): IntArray =
        VpnTunnelService.BYPASS_PACKAGES.mapNotNull { packageName ->
            // A package that is not installed has no UID and is skipped.
            try {
                packageManager.getApplicationInfo(packageName, 0).uid
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }.distinct().toIntArray()
}
