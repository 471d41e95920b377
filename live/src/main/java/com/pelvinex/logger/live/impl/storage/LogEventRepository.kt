/*
 * Defines a log event store: events are added singly or in batches, while batch reads, batch
 * removal and counting are suspending.
 */
package com.pelvinex.logger.live.impl.storage

import com.pelvinex.logger.LogEvent

interface LogEventRepository {
    fun enqueueEvent(event: LogEvent)
    fun enqueueEventBatch(events: List<LogEvent>)
    suspend fun peekEventBatch(count: Int): List<LogEvent>
    suspend fun removeEventBatch(count: Int): List<LogEvent>
    suspend fun eventCount(): Int
}
