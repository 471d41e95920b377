/*
 * Buffers consumed log events in a bounded channel read through events.
 */
package com.pelvinex.logger

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

class EventBuffer(capacity: Int) : EventConsumer {
  private val _channel = Channel<LogEvent>(capacity, BufferOverflow.DROP_OLDEST)
  val events: ReceiveChannel<LogEvent> = _channel

  override fun consume(event: LogEvent) {
    // Never suspends; when full, the oldest buffered event is dropped.
    _channel.trySend(event)
  }
}
