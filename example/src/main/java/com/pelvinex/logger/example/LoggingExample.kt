/*
 * Reads standard input line by line and logs each line through a two-stage pipeline: the first
 * stage adds the collected metadata, and the second hands the event to live logging and then
 * signals on a channel. main counts the lines, waits for one signal per line, flushes the queued
 * events to the server and exits.
 */
package com.pelvinex.logger.example

import com.pelvinex.logger.EventConsumer
import com.pelvinex.logger.ExtendableLogEventProcessingPipeline
import com.pelvinex.logger.LoggerFactory
import com.pelvinex.logger.createLogger
import com.pelvinex.logger.live.LiveLoggerConfiguration
import com.pelvinex.logger.live.LiveLoggingFactory
import com.pelvinex.logger.live.SimpleLiveLoggingConfig
import com.pelvinex.logger.metadata.MetadataCollector
import kotlin.system.exitProcess
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

/**
 * Logs each line of standard input. The pipeline adds metadata first, then queues the events for
 * the log server at LOG_SERVER_URL (by default http://localhost:8080/), flushed once every line
 * has passed.
 */
object LoggingExample {
  @JvmStatic
  fun main(args: Array<String>): Unit = runBlocking {
    val httpClient = OkHttpClient()
    // With these values the live logger checks its queue every 1_000 ms, uploads only once more
    // than 100 events wait, and sends them 50 per request.
    val liveLogging = LiveLoggingFactory.create().createLiveLogging(
      SimpleLiveLoggingConfig(
        _thresholdCheckIntervalMs = { 1_000 },
        _threshold = { 100 },
        _batchSize = { 50 },
        _authorizationHeader = { LiveLoggerConfiguration.AuthorizationHeader("Authorization", "Bearer example-token") },
        _baseUrl = { System.getenv("LOG_SERVER_URL") ?: "http://localhost:8080/" },
        _httpClient = { httpClient },
      ),
    )
    val metadataCollector = MetadataCollector(mapOf("app" to "example"))
    // Runtime is the subject, so freeMemory is read again for every event rather than once here.
    metadataCollector.collect(Runtime.getRuntime()) { runtime, metadata ->
      metadata["freeMemory"] = runtime.freeMemory().toString()
    }

    val passed = Channel<Unit>(Channel.UNLIMITED)
    val pipeline = ExtendableLogEventProcessingPipeline()
    pipeline.extend { next -> metadataCollector.attach(next) }
    pipeline.extend {
      EventConsumer {
        liveLogging.consume(it)
        passed.trySend(Unit)
      }
    }

    val logger = LoggerFactory.create(pipeline).createLogger(LoggingExample::class)
    // count consumes the lazy sequence, so each line is logged as it is read, until readlnOrNull
    // returns null at end of input.
    val lines = generateSequence(::readlnOrNull).onEach { logger.info(it) }.count()
    // Waits until every line's event has reached live logging, so that doFlush below finds all of
    // them queued.
    repeat(lines) { passed.receive() }
    liveLogging.doFlush()
    exitProcess(0)
  }
}
