package com.valtavo.app.ui

/** Formats the activation-code input as a dashed-block display (e.g. `ABCD-EF12-ABCD-EF12`). */
internal object ActivationCodeVisualTransformation : androidx.compose.ui.text.input.VisualTransformation {
    override fun filter(text: androidx.compose.ui.text.AnnotatedString): androidx.compose.ui.text.input.TransformedText {
        val raw = text.text
        val formatted = buildString {
            raw.forEachIndexed { index, ch ->
                if (index > 0 && index % 4 == 0) append('-')
                append(ch)
            }
        }

        // Offset mapping between original (raw) and transformed (dashed) positions.
        val offsetMapping = ActivationCodeOffsetMapping()
        // The mapping assumes this exact four-character grouping; changing the block size means
        // changing both.
        return androidx.compose.ui.text.input.TransformedText(androidx.compose.ui.text.AnnotatedString(formatted), offsetMapping)
    }
}
