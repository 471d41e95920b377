package com.pelvinex.logger

/**
 * Receives every log event; loggers, buffers and pipeline stages all hand events on through it.
 */
fun interface EventConsumer {
  fun consume(event: LogEvent)
}
