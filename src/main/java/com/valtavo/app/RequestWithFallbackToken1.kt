/*
 * Declares a file-private Gson TypeToken subclass whose captured type is Any.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

private class RequestWithFallbackToken1 : TypeToken<Any>()
