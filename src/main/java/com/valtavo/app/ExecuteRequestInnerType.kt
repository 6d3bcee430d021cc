/*
 * Captures Object as the target type, so Gson parses into maps, lists or primitives.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class ExecuteRequestInnerType : TypeToken<Any>()
