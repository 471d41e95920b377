/*
 * Builds LiveLogging instances from a configuration, with a companion entry point.
 */
package com.pelvinex.logger.live

import com.pelvinex.logger.live.impl.LiveLoggingFactoryImpl

interface LiveLoggingFactory {

    companion object {

        fun create(): LiveLoggingFactory {
            // Each call returns a new factory, not a shared instance.
            return LiveLoggingFactoryImpl()
        }
    }

    fun createLiveLogging(configuration: LiveLoggerConfiguration): LiveLogging
}
