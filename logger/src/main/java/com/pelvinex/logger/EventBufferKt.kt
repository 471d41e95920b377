/*
 * Launches a coroutine that forwards each buffered event to a consumer.
 */
package com.pelvinex.logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

fun EventBuffer.applyPipelineToBufferedEvents(
  scope: CoroutineScope,
  consumer: EventConsumer,
) {
  scope.launch {
    with(events) {
      // Suspends while empty; a consumer exception ends the loop and cancels the channel.
      consumeEach {
        consumer.consume(it)
      }
    }
  }
}

fun EventBuffer.applyPipelineToBufferedEvents(
  scope: CoroutineScope,
  consumer: () -> EventConsumer,
) {
  // The provider runs once, at call time.
  applyPipelineToBufferedEvents(scope, consumer())
}
