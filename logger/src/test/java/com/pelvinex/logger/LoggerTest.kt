/*
 * Covers the logger core: loggers from LoggerFactory, naming by class, the map, filter and use
 * combinators for EventConsumer, EventBuffer replay, pipeline stage order, and the stack-trace
 * helpers on LogEvent. Pipeline and buffer deliver asynchronously, so those tests collect events
 * in an unlimited channel and read them under a timeout.
 */
package com.pelvinex.logger

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class LoggerTest {
  private fun event(message: String) =
    LogEvent(message = message, source = "test", logLevel = LogLevel.INFO)

  @Test
  fun loggerFromFactoryPrintsAndHandsOnEventsAtEachLevel() {
    val events = mutableListOf<LogEvent>()
    val logger = LoggerFactory.create { events.add(it) }.createLogger("my.logger")
    val stdout = ByteArrayOutputStream()
    val original = System.out
    // Captures stdout with autoflush; the finally block restores it even if logging throws.
    System.setOut(PrintStream(stdout, true))
    try {
      logger.error("e", mapOf("k" to "v"))
      logger.warn("w")
      logger.info("i")
      logger.debug("d")
      logger.trace("t")
    } finally {
      System.setOut(original)
    }

    // The calls go from the most to the least severe level, which is the reverse of LogLevel's
    // declaration order.
    assertEquals(LogLevel.entries.reversed(), events.map { it.logLevel })
    assertEquals(listOf("e", "w", "i", "d", "t"), events.map { it.message })
    assertTrue(events.all { it.source == "my.logger" })
    assertEquals(mapOf("k" to "v"), events[0].metadata)
    // A level call without metadata gives an empty map.
    assertEquals(emptyMap(), events[1].metadata)
    // Each event is printed as its toString plus a newline, in the same order it was handed on.
    assertEquals(events.joinToString("") { "$it\n" }, stdout.toString())
  }

  @Test
  fun createLoggerByClassNamesItAndRefusesAnonymousObjects() {
    val factory = LoggerFactory.create {}
    // The Java class gives a dotted nested name, while the KClass gives the Kotlin qualified name;
    // an anonymous object has neither, so creation throws IllegalStateException.
    assertEquals("java.util.Map.Entry", factory.createLogger(Map.Entry::class.java).name)
    assertEquals("kotlin.collections.Map.Entry", factory.createLogger(Map.Entry::class).name)
    val anonymous = object {}
    assertFailsWith<IllegalStateException> { factory.createLogger(anonymous.javaClass) }
    assertFailsWith<IllegalStateException> { factory.createLogger(anonymous::class) }
  }

  @Test
  fun mapFilterAndUseCombineConsumers() {
    val seen = mutableListOf<String>()
    val sink = EventConsumer { seen.add(it.message) }

    // map rewrites each event before the sink sees it, and filter drops those failing the
    // predicate.
    sink.map { it.copy(message = it.message.uppercase()) }.consume(event("a"))
    sink.filter { it.message != "drop" }.apply {
      consume(event("drop"))
      consume(event("keep"))
    }
    val first = EventConsumer { seen.add("first ${it.message}"); error("fails") }
    // use calls its argument first and then the receiver, and a throwing consumer stops neither
    // the other one nor this call.
    EventConsumer { seen.add("second ${it.message}"); error("fails") }.use(first).consume(event("b"))

    assertEquals(listOf("A", "keep", "first b", "second b"), seen)
  }

  @Test
  fun eventBufferDropsOldestAndForwardsInOrder() = runBlocking {
    // A capacity of 2 with three events drops the oldest, so only m2 and m3 are replayed.
    val buffer = EventBuffer(capacity = 2)
    (1..3).forEach { buffer.consume(event("m$it")) }
    val received = Channel<LogEvent>(Channel.UNLIMITED)
    val scope = CoroutineScope(Dispatchers.Default)
    buffer.applyPipelineToBufferedEvents(scope) { EventConsumer { received.trySend(it) } }

    withTimeout(5_000) {
      assertEquals(listOf("m2", "m3"), List(2) { received.receive().message })
    }
    scope.cancel()
  }

  @Test
  fun pipelinePassesEventsThroughExtendedStagesInOrder() = runBlocking {
    val pipeline = ExtendableLogEventProcessingPipeline()
    val received = Channel<LogEvent>(Channel.UNLIMITED)
    // The stage added first sees events first, giving "a first second".
    pipeline.extend { next -> next.map { it.copy(message = "${it.message} first") } }
    pipeline.extend { EventConsumer { received.trySend(it.copy(message = "${it.message} second")) } }
    pipeline.consume(event("a"))
    pipeline.consume(event("b"))

    withTimeout(5_000) {
      assertEquals(listOf("a first second", "b first second"), List(2) { received.receive().message })
    }
    pipeline.cancel()
  }

  @Test
  fun throwableAndStacktraceReadTheStacktraceMetadata() {
    // The literal key shows that MetaDataKeys.STACK_TRACE is "stacktrace".
    val withTrace = event("x").copy(metadata = mapOf("stacktrace" to "trace text"))
    assertEquals("trace text", withTrace.stacktrace())
    assertEquals("trace text", withTrace.throwable()?.message)
    assertNull(event("x").throwable())
    assertNull(event("x").stacktrace())
  }
}
