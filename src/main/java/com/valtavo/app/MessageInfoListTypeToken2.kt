/*
 * Preserves the element type MessageInfo, which a plain List class would lose to erasure.
 */
package com.valtavo.app

import com.google.gson.reflect.TypeToken

class MessageInfoListTypeToken2 : TypeToken<List<MessageInfo>>()
