/*
 * Subclassing TypeToken records ConnectData as its type argument, for Gson deserialization.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class ConnectDataTypeToken : TypeToken<ConnectData>()
