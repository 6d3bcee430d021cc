/*
 * Records LoginTokenData in the generic superclass, so its type argument survives erasure for
 * Gson.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class LoginTokenDataTypeToken1 : TypeToken<LoginTokenData>()
