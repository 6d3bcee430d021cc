/*
 * The subclass keeps ServerInfo as the list's element type, which erasure would drop.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class ServerInfoListTypeToken2 : TypeToken<List<ServerInfo>>()
