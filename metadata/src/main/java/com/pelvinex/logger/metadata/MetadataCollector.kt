package com.pelvinex.logger.metadata

import com.pelvinex.logger.EventConsumer
import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel
import com.pelvinex.logger.MetaDataKeys
import java.lang.ref.WeakReference
import java.util.Collections

/**
 * Responsible for reporting event metadata (as simple <k, v> string maps)
 * This includes both static metadata and dynamic metadata.
 *
 * Static metadata is a fixed set of key/value pairs that are added to every event.
 * Dynamic metadata is a way to defer the creation of metadata to the time of the event
 * which as a consequence changes the metadata. Note: the subject is only weakly referenced -
 * once it has been garbage collected, the dynamic metadata collector is removed
 * and no longer influences the metadata.
 */
class MetadataCollector(private val staticMetadata: Map<String, String>) {

  private val dynamicCollectors: MutableList<DynamicMetadataCollector<*>> =
    Collections.synchronizedList(mutableListOf())

  private val staticCollectors: MutableList<(MutableMap<String,String>) -> Unit> =
    Collections.synchronizedList(mutableListOf())


  /**
   * Collects dynamic metadata based on a subject
   * @param subject the observed subject which is passed to the collector function
   * @param metadataCollector function that is called at the time of log creation
   */
  fun <T> collect(
    subject: T,
    metadataCollector: (T, MutableMap<String,String>) -> Unit
  ) {
    // Only a weak reference is kept, so registering does not keep the subject alive.
    dynamicCollectors.add(
      DynamicMetadataCollector(
        WeakReference(subject),
        metadataCollector
      )
    )
  }

  /**
   * Collects arbitrary static metadata into the given map
   */
  fun collect(collector: (MutableMap<String,String>) -> Unit) {
    staticCollectors.add(collector)
  }


  /**
   * Decorates the delegate consumer with metadata events
   * @return the event consumer that attaches all kinds of metadata to incoming events
   */
  fun attach(delegate: EventConsumer) = EventConsumer { event ->
    try {
      // Copied so the incoming event's map is never modified.
      val mutableMetadata = event.metadata.toMutableMap()

      // Later writes win on duplicate keys: event metadata, then the static map, then dynamic
      // collectors, then static collectors.
      mutableMetadata.putAll(staticMetadata)
      collectDynamicMetadata(mutableMetadata, delegate)
      collectStaticMetadata(mutableMetadata, delegate)

      delegate.consume(event.copy(metadata = mutableMetadata))
    } catch (ignored: Exception) {
      // exceptions are swallowed so that logging never fails the caller
    }
  }

  private fun collectDynamicMetadata(
    mutableMetadata: MutableMap<String, String>,
    delegate: EventConsumer
  ) {
    // Iterate a copy, because attachMetadata may remove a collector from this list mid-loop and
    // other threads may add to it.
    dynamicCollectors.toList().forEach {
      try {
        it.attachMetadata(mutableMetadata)
      } catch (e: Exception) {
        // One failing collector is reported as its own event; the rest still run and the original
        // event is still delivered.
        reportMetadataError(delegate, e)
      }
    }
  }

  private fun collectStaticMetadata(
    mutableMetadata: MutableMap<String, String>,
    delegate: EventConsumer
  ) {
    staticCollectors.toList().forEach {
      try {
        it(mutableMetadata)
      } catch (e: Exception) {
        reportMetadataError(delegate, e)
      }
    }
  }

  private fun reportMetadataError(
    delegate: EventConsumer,
    e: Exception
  ) {
    try {
      // Sent straight to the delegate rather than through attach, so it carries no collected
      // metadata and cannot fail back into this path.
      delegate.consume(
        LogEvent(
          message = "Failed to attach some metadata to log event due to exception",
          source = MetadataCollector::class.qualifiedName!!,
          logLevel = LogLevel.ERROR,
          metadata =
            buildMap<String, String> {
              e::class.simpleName?.let {
                put(MetaDataKeys.EXCEPTION_CLASS, it)
              }
              e.message?.let {
                put(MetaDataKeys.EXCEPTION_MESSAGE, it)
              }
              put(MetaDataKeys.STACK_TRACE, e.stackTraceToString())
              Thread.currentThread().name?.let {
                put(MetaDataKeys.THREAD_NAME, it)
              }
            }
        )
      )
    } catch (e: Exception) {
      // failing to report the error is ignored
    }
  }

  /**
   * Dynamic metadata collector - invoked when a log event is consumed
   */
  inner class DynamicMetadataCollector<T>(
    private val subjectReference: WeakReference<T>,
    private val doAttachMetadata: (T, MutableMap<String, String>) -> Unit
  ) {

    fun attachMetadata(mutableMetadata: MutableMap<String, String>) {
      val subject = subjectReference.get()

      if (subject == null) {
        // Once the subject has been garbage collected, this collector drops itself and never runs
        // again.
        dynamicCollectors.remove(this)
      } else {
        doAttachMetadata(subject, mutableMetadata)
      }
    }
  }
}
