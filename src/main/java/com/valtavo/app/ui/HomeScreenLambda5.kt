package com.valtavo.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Captures HomeScreenSection's arguments so the section can be invoked later as a two-argument
 * function.
 */
class HomeScreenLambda5(
    private val text1: String, private val text2: String, private val items: List<*>, private val duration1: Long,
    private val duration2: Long, private val flag1: Boolean, private val modifier: Modifier, private val value1: Int, private val value2: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Passing a non-Composer or non-Int throws ClassCastException.
     */
    override fun invoke(`$composer`: Any?, `$changed`: Any?) =
        HomeScreenSection(text1, text2, items, duration1, duration2, flag1, modifier, value1, value2, `$composer` as Composer, `$changed` as Int)
}
