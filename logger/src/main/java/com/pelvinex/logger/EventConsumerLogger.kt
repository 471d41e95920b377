package com.pelvinex.logger

/**
 * Default implementation of the Logger interface.
 * This class sends log events to an EventConsumer.
 */
open class EventConsumerLogger(override val name: String, private val consumer: EventConsumer) :
  Logger {
  /**
   * The timestamp is taken here, on the caller's thread, before any buffering delay.
   */
  override fun log(
    level: LogLevel,
    message: String,
    metadata: Map<String, String>,
  ) = consumer.consume(
    LogEvent(message = message, source = name, logLevel = level, metadata = metadata),
  )
}
