/*
 * Bridges native events to a Flutter EventChannel and holds back any event sent before the Dart
 * side listens. send does its sink check on the main dispatcher, so buffered events are flushed
 * ahead of later ones.
 */
package com.valvodor.ssapp.appbox

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EventStream<T>(
    messenger: BinaryMessenger,
    event: EventChannelName,
) {
    private var eventSink: EventChannel.EventSink? = null

    // Events sent before a listener attaches; flushed on onListen
    private var pendingEvents: ArrayList<T> = ArrayList()

    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    init {
        EventChannel(messenger, event.channelName()).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                this@EventStream.eventSink = eventSink
                if (pendingEvents.isNotEmpty()) {
                    for (item in pendingEvents) {
                        this@EventStream.eventSink?.success(item)
                    }
                    // The buffer is replaced once flushed, so an event is never delivered twice.
                    pendingEvents = ArrayList()
                }
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    fun send(event: T): Job {
        return scope.launch {
            // onCancel nulls the sink again, so events sent after a cancel are buffered until the
            // next onListen.
            if (eventSink == null) {
                pendingEvents.add(event)
            } else {
                eventSink?.success(event)
            }
        }
    }
}
