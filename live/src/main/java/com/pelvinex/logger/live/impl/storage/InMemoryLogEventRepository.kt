/*
 * Keeps log events in arrival order on a lock-free queue, with an atomic counter beside it so
 * eventCount reads a number instead of walking the queue.
 */
package com.pelvinex.logger.live.impl.storage

import com.pelvinex.logger.LogEvent
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

class InMemoryLogEventRepository : LogEventRepository {

    private val queue = ConcurrentLinkedQueue<LogEvent>()
    private val size = AtomicInteger(0)

    override fun enqueueEvent(event: LogEvent) {
        queue.add(event)
        size.incrementAndGet()
    }

    override fun enqueueEventBatch(events: List<LogEvent>) {
        queue.addAll(events)
        size.addAndGet(events.size)
    }

    /**
     * Returns up to count events from the head without removing them, or fewer if the queue is
     * shorter.
     */
    override suspend fun peekEventBatch(count: Int): List<LogEvent> = queue.take(count)

    override suspend fun removeEventBatch(count: Int): List<LogEvent> {
        return buildList {
            repeat(count) {
                val event = queue.poll()
                // Polling an empty queue gives null, so the batch can be shorter than count, and
                // the counter drops only per event actually taken.
                if (event != null) {
                    add(event)
                    this@InMemoryLogEventRepository.size.getAndDecrement()
                }
            }
        }
    }

    override suspend fun eventCount(): Int = size.get()
}
