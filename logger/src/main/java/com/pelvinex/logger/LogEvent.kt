package com.pelvinex.logger

/**
 * Data class representing a log event.
 */
data class LogEvent(
  val timestamp: Long = System.currentTimeMillis(),
  val message: String,
  val source: String,
  val logLevel: LogLevel,
  val metadata: Map<String, String> = emptyMap(),
)
