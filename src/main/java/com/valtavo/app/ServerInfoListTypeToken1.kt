package com.valtavo.app

import com.google.gson.reflect.TypeToken

// 4. 服务器列表类型
class ServerInfoListTypeToken1 : TypeToken<List<ServerInfo>>()
