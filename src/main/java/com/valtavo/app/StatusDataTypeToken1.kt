/*
 * Captures StatusData as a runtime Type for Gson to bind JSON fields to.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class StatusDataTypeToken1 : TypeToken<StatusData>()
