/*
 * Keeps StatusData in this subclass's generic superclass, where Gson reads it at runtime.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class StatusDataTypeToken2 : TypeToken<StatusData>()
