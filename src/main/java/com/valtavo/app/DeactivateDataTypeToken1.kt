/*
 * The type argument DeactivateData stays readable at runtime through this subclass's generic
 * superclass.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class DeactivateDataTypeToken1 : TypeToken<DeactivateData>()
