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
    private var stack: ArrayList<T> = ArrayList()

    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    init {
        EventChannel(messenger, event.channelName()).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(o: Any?, eventSink: EventChannel.EventSink) {
                this@EventStream.eventSink = eventSink
                if (stack.isNotEmpty()) {
                    for (item in stack) {
                        this@EventStream.eventSink?.success(item)
                    }
                    stack = ArrayList()
                }
            }

            override fun onCancel(o: Any?) {
                eventSink = null
            }
        })
    }

    fun send(obj: T): Job {
        return scope.launch {
            if (eventSink == null) {
                stack.add(obj)
            } else {
                eventSink?.success(obj)
            }
        }
    }
}
