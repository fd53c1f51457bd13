package com.valvodor.ssapp.appbox

/**
 * This is the base for event channels. EventChannelName adds "/" and the event name.
 */
const val eventChannel: String = "com.valvodor.ss/events/appbox"
const val methodChannel: String = "com.valvodor.ss/methods/appbox"

/**
 * handleIntent reads this extra as a Long.
 */
const val OPEN_APPBOX_MESSAGE_ID: String = "open_appbox_message_id"
