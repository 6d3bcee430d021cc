package com.valtavo.app

import com.google.gson.reflect.TypeToken

// 3. 登录令牌类型
class LoginTokenDataTypeToken1 : TypeToken<LoginTokenData>()
