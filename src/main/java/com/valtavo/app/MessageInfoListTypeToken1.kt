/*
 * Keeps the full List<MessageInfo> type, so Gson builds MessageInfo elements, not maps.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class MessageInfoListTypeToken1 : TypeToken<List<MessageInfo>>()
