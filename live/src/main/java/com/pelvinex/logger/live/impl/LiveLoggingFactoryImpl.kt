/*
 * Turns a LiveLoggerConfiguration into a working LiveLogging by pairing it with a new in-memory
 * event store; the factory keeps no state between calls.
 */
package com.pelvinex.logger.live.impl

import com.pelvinex.logger.live.LiveLoggerConfiguration
import com.pelvinex.logger.live.LiveLogging
import com.pelvinex.logger.live.LiveLoggingFactory
import com.pelvinex.logger.live.impl.storage.InMemoryLogEventRepository

internal class LiveLoggingFactoryImpl : LiveLoggingFactory {
    /**
     * Each call builds its own InMemoryLogEventRepository, so two instances never share one.
     */
    override fun createLiveLogging(configuration: LiveLoggerConfiguration): LiveLogging {
        // The configuration is handed on as is; the factory reads none of its properties itself.
        return LiveLoggingImpl(
            configuration = configuration,
            logEventRepository = InMemoryLogEventRepository()
        )
    }
}
