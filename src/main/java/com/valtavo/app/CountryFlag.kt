/*
 * Turns a country name or a two-letter code into a flag string. A name is found in nameToCode
 * case-insensitively, and its code is passed back through get. An unknown name returns a fixed
 * fallback string.
 */
package com.valtavo.app

object CountryFlag {
    fun get(country: String): String {
        val code = country.trim()
        // Two-letter names the map lists, such as "uk", are looked up there first.
        if (code.length == 2 && code.lowercase() !in nameToCode) {
            val c = code.uppercase()
            // Each letter becomes a code point offset by its distance from 'A'; for "US" these are
            // 0x1F1E6+20 and 0x1F1E6+18.
            val flag = Character.toChars(0x1F1E6 + (c[0] - 'A')) +
                       Character.toChars(0x1F1E6 + (c[1] - 'A'))
            return String(flag)
        }
        return nameToCode[code.lowercase()]?.let { get(it) } ?: "\uD83C\uDF10"
    }

    private val nameToCode = mapOf(
        "united states" to "US", "usa" to "US",
        "germany" to "DE",
        "japan" to "JP",
        "united kingdom" to "GB", "uk" to "GB",
        "france" to "FR",
        "canada" to "CA",
        "australia" to "AU",
        "netherlands" to "NL",
        "singapore" to "SG",
        "south korea" to "KR",
        "india" to "IN",
        "brazil" to "BR",
        "russia" to "RU",
        "turkey" to "TR",
        "sweden" to "SE",
        "switzerland" to "CH",
    )
}
