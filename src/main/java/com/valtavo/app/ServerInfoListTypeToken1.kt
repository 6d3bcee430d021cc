/*
 * Captures List<ServerInfo> so Gson turns each JSON array element into ServerInfo.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class ServerInfoListTypeToken1 : TypeToken<List<ServerInfo>>()
