/*
 * Maps cursor positions between raw code characters and the display, which puts a dash before
 * every fourth-character group after the first.
 */
package com.valtavo.app.ui

internal class ActivationCodeOffsetMapping : androidx.compose.ui.text.input.OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        if (offset <= 0) return 0
        // Raw offset 5 counts one dash and maps to 6; raw offset 4 stays 4, before that dash.
        val dashesBefore = (offset - 1) / 4
        return offset + dashesBefore
    }

    override fun transformedToOriginal(offset: Int): Int {
        if (offset <= 0) return 0
        val dashesBefore = offset / 5
        return offset - dashesBefore
    }
}
