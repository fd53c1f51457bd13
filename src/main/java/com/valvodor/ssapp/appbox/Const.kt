package com.valvodor.ssapp.appbox

/**
 * This is the base for event channels. EventChannelName adds "/" and the event name.
 */
const val eventChannel: String = "com.valvodor.ss/events/appbox"
const val methodChannel: String = "com.valvodor.ss/methods/appbox"

/**
 * The extra of the message activity's intent (appbox_class_messageview) that carries the id of the
 * tapped message, a String; handleIntent reads it as a Long.
 */
const val OPEN_APPBOX_MESSAGE_ID: String = "id"
