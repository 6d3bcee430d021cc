package com.valtavo.app

import com.google.gson.reflect.TypeToken

// 5. 状态数据类型
class StatusDataTypeToken1 : TypeToken<StatusData>()
