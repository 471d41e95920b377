package com.pelvinex.logger.live.impl

import com.pelvinex.logger.LogEvent

/**
 * The wire form of an event; the level is sent by its name and the model makes its own id.
 */
internal fun LogEvent.toModel(): LogEventModel =
    LogEventModel(
        timestamp = timestamp,
        message = message,
        source = source,
        level = logLevel.name,
        metadata = metadata,
    )
