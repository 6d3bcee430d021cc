package com.valtavo.app.ui

import androidx.compose.runtime.Composer

/**
 * Holds every argument HomeScreenContent needs so the call can be re-run later with only a
 * composer and change flags supplied.
 */
class HomeScreenLambda4(
    private val status: HomeViewStatus, private val flag1: Boolean, private val flag2: Boolean, private val duration1: Long,
    private val text1: String, private val text2: String, private val text3: String, private val duration2: Long,
    private val text4: String, private val text5: String, private val text6: String, private val text7: String,
    private val text8: String, private val text9: String, private val text10: String, private val text11: String, private val text12: String,
    private val items: List<*>, private val otherItems: List<*>,
    private val onClick1: () -> Unit, private val onClick2: () -> Unit, private val content1: Function3<*, *, *, *>,
    private val content2: Function3<*, *, *, *>, private val value1: Int, private val value2: Int,
    private val value3: Int, private val value4: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * Both parameters are cast unchecked, so anything other than a Composer and an Int throws
     * ClassCastException before HomeScreenContent runs.
     */
    override fun invoke(`$composer`: Any?, `$changed`: Any?) =
        HomeScreenContent(
            status, flag1, flag2, duration1, text1, text2, text3, duration2, text4, text5, text6, text7, text8, text9, text10, text11, text12,
            items, otherItems, onClick1, onClick2, content1, content2, value1, value2, value3, value4, `$composer` as Composer, `$changed` as Int
        )
}
