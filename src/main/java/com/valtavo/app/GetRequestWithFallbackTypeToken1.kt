/*
 * With Any as its argument, Gson builds generic maps, lists, strings, numbers or booleans.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class GetRequestWithFallbackTypeToken1 : TypeToken<Any>()
