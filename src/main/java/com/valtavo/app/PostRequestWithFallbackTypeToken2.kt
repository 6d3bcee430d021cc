/*
 * Captures Any, so Gson returns nested maps and lists instead of typed objects.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class PostRequestWithFallbackTypeToken2 : TypeToken<Any>()
