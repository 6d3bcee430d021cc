/*
 * A second Gson TypeToken subclass whose getType() also resolves to ActivateData.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class ActivateDataTypeToken2 : TypeToken<ActivateData>()
