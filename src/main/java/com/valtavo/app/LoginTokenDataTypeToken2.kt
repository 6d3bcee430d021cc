/*
 * Holds LoginTokenData as a reflective Type that Gson can bind JSON fields to.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class LoginTokenDataTypeToken2 : TypeToken<LoginTokenData>()
