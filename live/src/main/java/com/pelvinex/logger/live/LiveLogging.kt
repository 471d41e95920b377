package com.pelvinex.logger.live

import com.pelvinex.logger.EventConsumer

/**
 * An EventConsumer that also exposes its configuration and flushing.
 */
interface LiveLogging : EventConsumer {

    val configuration: LiveLoggerConfiguration

    /**
     * Flushes the pending log events.
     */
    fun flush()

    /**
     * Suspending variant of flush.
     */
    suspend fun doFlush()
}
