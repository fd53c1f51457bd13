/*
 * Names each event channel; the full name joins eventChannel and the event name with a slash.
 */
package com.valvodor.ssapp.appbox

enum class EventChannelName(private val eventName: String) {
    OnAppboxMessageOpenedApp("onAppboxMessageOpenedApp");

    /**
     * For example, this gives "com.valvodor.ss/events/appbox/onAppboxMessageOpenedApp".
     */
    fun channelName() = eventChannel + "/" + eventName
}
