/*
 * Subclassing Gson's TypeToken keeps the ActivateData type available at runtime through getType().
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class ActivateDataTypeToken1 : TypeToken<ActivateData>()
