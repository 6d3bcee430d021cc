/*
 * An immutable pair of a token string and a URL string, compared by value.
 */
package com.valtavo.app

data class LoginTokenData(val token: String, val url: String)
