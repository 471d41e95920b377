/*
 * Chains log-processing stages, each reading from its own buffer, on a single-threaded coroutine
 * scope. Events enter the head buffer; extend drains the current tail into a new stage whose
 * buffer becomes the tail.
 */
package com.pelvinex.logger

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ExtendableLogEventProcessingPipeline(
  private val bufferSize: Int = 1_000,
  private val head: EventBuffer =
    EventBuffer(
      capacity = bufferSize,
    ),
) : EventConsumer,
  CoroutineScope by CoroutineScope(
    Job() + Executors.newSingleThreadExecutor().asCoroutineDispatcher(),
  ) {
  override fun consume(event: LogEvent) = head.consume(event)

  private var tail = head
  private val extendLock = Mutex()

  suspend fun extend(pipelineProvider: (EventBuffer) -> EventConsumer) {
    // Serialized so no two calls launch drains on the same tail buffer.
    extendLock.withLock {
      val eventBuffer = EventBuffer(bufferSize)
      val nextPipeline = pipelineProvider(eventBuffer)
      tail.applyPipelineToBufferedEvents(this, nextPipeline)
      tail = eventBuffer
    }
  }
}
