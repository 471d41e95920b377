/*
 * Tests how MetadataCollector's attach enriches events: the order in which metadata sources
 * override one another, collectors tied to a subject that has been garbage collected, and a
 * throwing collector. Each test reads what reached a sink through the delivered list.
 */
package com.pelvinex.logger.metadata

import com.pelvinex.logger.EventConsumer
import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel
import java.lang.ref.WeakReference
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MetadataCollectorTest {
  private val delivered = mutableListOf<LogEvent>()
  private val sink = EventConsumer { delivered.add(it) }

  private fun event(metadata: Map<String, String> = emptyMap()) =
    LogEvent(message = "hello", source = "test", logLevel = LogLevel.INFO, metadata = metadata)

  @Test
  fun attachAddsAllMetadataWithLaterOnesWinning() {
    // The expected map shows the precedence: the event's own values lose to the static ones,
    // static values lose to collectors, and for z the collector registered later wins.
    val collector = MetadataCollector(mapOf("x" to "static", "y" to "static"))
    collector.collect("subject") { subject, metadata ->
      metadata["y"] = "dynamic"
      metadata["z"] = subject
    }
    collector.collect { it["z"] = "collector" }
    val incoming = mutableMapOf("e" to "event", "x" to "event")

    collector.attach(sink).consume(event(incoming))

    assertEquals(mapOf("e" to "event", "x" to "static", "y" to "dynamic", "z" to "collector"), delivered.single().metadata)
    // The incoming map is left unchanged; the added metadata goes only into the delivered event.
    assertEquals(mapOf("e" to "event", "x" to "event"), incoming)
  }

  /**
   * The subject lives only inside this function, so once it returns, only the weak reference
   * points to it.
   */
  private fun collectForShortLivedSubject(collector: MetadataCollector): WeakReference<Any> {
    val subject = Any()
    collector.collect(subject) { _, metadata -> metadata["dynamic"] = "yes" }
    return WeakReference(subject)
  }

  @Test
  fun collectedSubjectNoLongerAddsMetadata() {
    val collector = MetadataCollector(emptyMap())
    val probe = collectForShortLivedSubject(collector)
    // Tries up to 50 collections with 10 ms pauses, stopping early once the subject is gone.
    repeat(50) {
      if (probe.get() != null) {
        System.gc()
        Thread.sleep(10)
      }
    }
    assertNull(probe.get())

    collector.attach(sink).consume(event())

    // The collector for the collected subject adds nothing, so no "dynamic" key appears.
    assertEquals(emptyMap(), delivered.single().metadata)
  }

  @Test
  fun failingCollectorIsReportedAndEventStillDelivered() {
    val collector = MetadataCollector(mapOf("app" to "test"))
    collector.collect { error("boom") }

    collector.attach(sink).consume(event())

    // The error report is delivered before the original event.
    val (report, original) = delivered
    assertEquals(LogLevel.ERROR, report.logLevel)
    assertEquals(MetadataCollector::class.qualifiedName, report.source)
    // The report carries the exception's simple class name, its message, a stack trace containing
    // that message, and the current thread's name.
    assertEquals("IllegalStateException", report.metadata["exceptionClass"])
    assertEquals("boom", report.metadata["exceptionMessage"])
    assertTrue(report.metadata.getValue("stacktrace").contains("boom"))
    assertEquals(Thread.currentThread().name, report.metadata["threadName"])
    assertEquals("hello", original.message)
    // The original event still gets the static metadata, but nothing from the failing collector.
    assertEquals(mapOf("app" to "test"), original.metadata)
  }
}
