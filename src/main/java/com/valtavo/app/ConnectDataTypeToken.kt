package com.valtavo.app

import com.google.gson.reflect.TypeToken

// 2. 连接数据类型
class ConnectDataTypeToken : TypeToken<ConnectData>()
