package com.valvodor.ssapp.appbox

import jp.quavalor.appbox.marketing.sdk.data.AppboxMessage

/**
 * The key "sendTime" carries sentTime, so the Dart side must read "sendTime". A new map is built
 * on each call.
 */
internal fun AppboxMessage.toMap(): Map<String, Any> {
    return mutableMapOf<String, Any>(
        "id" to id,
        "title" to title,
        "content" to content,
        "sendTime" to sentTime,
        "category" to category,
        "read" to read,
        "contentType" to contentType,
        "patternId" to patternId
    )
}
