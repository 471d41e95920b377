package com.pelvinex.logger.live.impl

import com.pelvinex.logger.LogEvent

/**
 * Sends one batch of log events to the log server; a failed upload is returned, not thrown.
 */
interface EventUploader {
    suspend fun uploadEvents(events: List<LogEvent>): Result<Unit>
}
