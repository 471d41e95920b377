package com.pelvinex.logger

import kotlin.reflect.KClass

/**
 * Creates a logger for the specified class using this LoggerFactory.
 *
 * @param clazz The class for which the logger is being created (Java version)
 * @return A Logger instance for the given class
 */
fun LoggerFactory.createLogger(clazz: Class<*>): Logger {
  // canonicalName is also null for arrays of local or anonymous classes, so those fail here
  // instead of getting a generic logger name.
  val name =
    clazz.canonicalName
      ?: throw IllegalStateException("Local classes and anonymous objects do not have a qualifiedName")
  return createLogger(name)
}

/**
 * Creates a logger for the specified class using this LoggerFactory.
 *
 * @param clazz The class for which the logger is being created
 * @return A Logger instance for the given class
 */
fun LoggerFactory.createLogger(clazz: KClass<*>): Logger {
  // Unlike the Class overload, this takes the Kotlin qualified name, which can differ from the
  // Java canonical name for some types.
  val name =
    clazz.qualifiedName
      ?: throw IllegalStateException("Local classes and anonymous objects do not have a qualifiedName")
  return createLogger(name)
}

/**
 * An extension function for [EventConsumer] that creates a new [EventConsumer] which
 * applies a mapping function to log events before passing them to the original [EventConsumer].
 *
 * This is particularly useful for transforming log events before they are consumed, allowing
 * for modifications such as adding or filtering metadata, changing the message, or modifying
 * other attributes of the log event.
 *
 * @param mappingFunction A lambda function that takes a [LogEvent] as input and returns a modified [LogEvent].
 * @return A new [EventConsumer] that applies the mapping function to each log event before consumption.
 */
fun EventConsumer.map(mappingFunction: (LogEvent) -> LogEvent) =
  EventConsumer { event ->
    consume(mappingFunction(event))
  }

/**
 * Creates a new [EventConsumer] that filters log events based on a provided predicate.
 *
 * This extension function allows for conditional consumption of log events, enabling
 * the creation of specialized loggers that only process events matching specific criteria.
 *
 * @param predicate A function that determines whether a [LogEvent] should be consumed.
 * @return A new [EventConsumer] that will only consume events that match the predicate.
 */
fun EventConsumer.filter(predicate: (LogEvent) -> Boolean) =
  EventConsumer {
    // Events that fail the predicate are dropped without any record.
    if (predicate(it)) {
      consume(it)
    }
  }

/**
 * The argument consumer always sees the event before the receiver. Only Exception is caught, so an
 * Error from either one still propagates.
 */
internal infix fun EventConsumer.use(eventConsumer: EventConsumer): EventConsumer =
  EventConsumer { event ->
    // Failures of either consumer are ignored so the other still runs
    try {
      eventConsumer.consume(event)
    } catch (e: Exception) {
    }
    try {
      consume(event)
    } catch (e: Exception) {
    }
  }

/**
 * This is the same as decorate. The returned consumer replaces this one, so the decorator decides
 * whether and when this consumer runs.
 */
fun EventConsumer.butBeforeThat(doDecorate: (EventConsumer) -> EventConsumer): EventConsumer =
  doDecorate(this)

fun EventConsumer.decorate(doDecorate: (EventConsumer) -> EventConsumer): EventConsumer =
  doDecorate(this)
