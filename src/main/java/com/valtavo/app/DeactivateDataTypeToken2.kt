/*
 * Captures DeactivateData as a runtime Type for Gson's fromJson and toJson calls.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class DeactivateDataTypeToken2 : TypeToken<DeactivateData>()
