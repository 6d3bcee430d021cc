/*
 * With Object as its target, Gson returns untyped maps, lists or primitive values.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class PostRequestWithFallbackTypeToken1 : TypeToken<Any>()
