/*
 * Drives the Servers tab through the compose rule: tapping a whitelist server, then adding and
 * removing a favourite. Each step is checked against the view model, the latest toast and
 * SecureStorage.
 */
package com.valtavo.app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class ServersTest {
    @get:Rule(order = 0) val env = AppEnvironment(device = "dt-premium-pixel")
    @get:Rule(order = 1) val rule = env.rule

    private fun str(id: Int) = env.ctx.getString(id)

    private fun openServers() {
        // The tab lists nothing until the view model has loaded servers, so tapping any earlier
        // would find no rows.
        env.waitFor { rule.vm.servers.value.isNotEmpty() }
        rule.onNodeWithText(str(R.string.tab_servers)).performClick()
    }

    @Test
    fun whitelistServerOnWifiOnlyToasts() {
        openServers()
        rule.onNodeWithText(str(R.string.servers_wl_badge)).assertExists()
        // The whitelist server is refused here: a toast appears, and neither a selection nor a
        // pending connect is left behind.
        rule.onNodeWithText("Moscow").performClick()
        assertEquals(str(R.string.servers_wl_mobile_only_toast), ShadowToast.getTextOfLatestToast())
        assertNull(rule.vm.selectedServer.value)
        assertEquals(false, rule.vm.pendingConnect.value)
    }

    @Test
    fun heartAddsToFavouritesAndTheEmptyStateGoes() {
        openServers()
        rule.onNodeWithText(str(R.string.servers_tab_favourites)).performClick()
        rule.onNodeWithText(str(R.string.servers_no_favourites)).assertExists()
        rule.onNodeWithText(str(R.string.servers_tab_location)).performClick()
        // The second heart on the Location tab belongs to nl-ams-1, as the stored set below shows.
        rule.onAllNodesWithContentDescription(str(R.string.servers_add_to_favourites))[1].performClick()
        assertEquals(setOf("nl-ams-1"), SecureStorage.loadFavouriteServers(env.ctx))
        rule.onNodeWithText(str(R.string.servers_tab_favourites)).performClick()
        rule.onNodeWithText("Amsterdam").assertExists()
        rule.onNodeWithText("Frankfurt").assertDoesNotExist()
        // With one favourite there is exactly one remove button, and removing it brings the empty
        // state back.
        rule.onNodeWithContentDescription(str(R.string.servers_remove_from_favourites)).performClick()
        rule.onNodeWithText(str(R.string.servers_no_favourites)).assertExists()
    }
}
