package com.pelvinex.logger

interface LoggerFactory {

  companion object {

    /**
     * Loggers of the returned factory print each event to stdout, then hand it to [consumer].
     */
    fun create(consumer: EventConsumer): LoggerFactory =
      object : LoggerFactory {
        override fun createLogger(name: String): Logger =
          EventConsumerLogger(name, consumer use simpleUnformattedStdoutConsumer)
      }
  }

  fun createLogger(name: String): Logger
}
