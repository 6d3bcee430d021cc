/*
 * Targets Object, so JSON objects come back as maps and arrays as lists.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class GetRequestWithFallbackTypeToken2 : TypeToken<Any>()
