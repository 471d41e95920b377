/*
 * Queues log events in a repository and sends them in batches through an uploader. A coroutine
 * started at construction wakes every thresholdCheckIntervalMs and, once the queued count exceeds
 * the threshold, sends one batch. flush and doFlush try to drain every event queued when the flush
 * starts. Both paths hold the same mutex and peek a batch before removing it, so events leave the
 * repository only after an upload succeeds. Errors go to InternalErrorReporter instead of reaching
 * callers.
 */
package com.pelvinex.logger.live.impl

import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.live.LiveLoggerConfiguration
import com.pelvinex.logger.live.LiveLogging
import com.pelvinex.logger.live.impl.storage.LogEventRepository
import kotlin.math.min
import kotlin.math.pow
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default uploader gets property references and a lambda, so the client, header pair and base
 * URL are read from configuration only when the uploader calls them. launch runs in
 * configuration.coroutineScope through the delegation.
 */
class LiveLoggingImpl(
    override val configuration: LiveLoggerConfiguration,
    private val logEventRepository: LogEventRepository,
    private val eventUploader: EventUploader =
        OkHttpEventUploader(
            configuration::httpClient,
            {
                val authorizationHeader = configuration.authorizationHeader
                if (authorizationHeader != null) {
                    Pair(authorizationHeader.name, authorizationHeader.value)
                } else {
                    null
                }
            },
            configuration::baseUrl,
        ),
) : LiveLogging, CoroutineScope by configuration.coroutineScope {

    companion object {
        private const val RETRY_BACKOFF_FACTOR = 2.0
        private val RETRY_BACKOFF_BASE_MS = 10.seconds.inWholeMilliseconds
        private val RETRY_BACKOFF_MAX_MS = 5.minutes.inWholeMilliseconds
    }

    // Counts failed uploads since the last success and sets the backoff exponent. It is changed
    // only inside the lock.
    private var consecutiveFailedUploadRequests = 0
    // Stops a threshold upload and a flush from peeking, sending or removing the same batch at the
    // same time.
    private val logEventRepositoryLock = Mutex()

    init {
        launch {
            try {
                while (isActive) {
                    // The delay runs before the check, so the first check happens one interval
                    // after construction.
                    delay(configuration.thresholdCheckIntervalMs)
                    uploadIfNecessary()
                }
            } catch (t: Exception) {
                InternalErrorReporter.reportError(
                    message = "Live logger upload loop failed",
                    cause = t,
                )
            }
        }
    }

    private suspend fun uploadIfNecessary() {
        try {
            // This check runs without the lock so idle ticks don't take it. With threshold 100, a
            // count of exactly 100 uploads nothing.
            if (logEventRepository.eventCount() <= configuration.threshold) return

            logEventRepositoryLock.withLock {
                // Re-check the event count in case another thread removed some events in the meantime.
                if (logEventRepository.eventCount() <= configuration.threshold) return

                // Only one batch is sent per tick, even when the backlog is far above the
                // threshold.
                tryUploadEventBatch(configuration.batchSize).onFailure {
                    InternalErrorReporter.reportError(message = "Failed to upload log events", cause = it)
                }
            }
        } catch (t: Exception) {
            InternalErrorReporter.reportError(
                message = "Failed to check/upload log events",
                cause = t,
            )
        }
    }

    /**
     * Try to upload a single batch of events.
     *
     * @param batchSize The size of the batch to upload.
     * @return A failure if reading, uploading or removing the batch threw, a success otherwise.
     */
    private suspend fun tryUploadEventBatch(batchSize: Int): Result<Unit> {
        return try {
            val batch =
                logEventRepository.peekEventBatch(batchSize)

            // An empty batch counts as success and leaves the failure counter unchanged.
            if (batch.isEmpty()) {
                return Result.success(Unit)
            }

            val uploadResult = eventUploader.uploadEvents(batch)

            if (uploadResult.isSuccess) {
                consecutiveFailedUploadRequests = 0

                // Removes only as many events as were peeked and uploaded.
                logEventRepository.removeEventBatch(batch.size)
            } else {
                // The post-increment makes the first failure use exponent 0. Delays are 10 s, 20
                // s, 40 s and so on, and the sixth failure's 320 s is capped to 300 s.
                val exponentialBackoff = (RETRY_BACKOFF_BASE_MS * RETRY_BACKOFF_FACTOR.pow(consecutiveFailedUploadRequests++)).toLong()
                val backoffDelay = min(exponentialBackoff, RETRY_BACKOFF_MAX_MS)

                // Exponential backoff, capped at RETRY_BACKOFF_MAX_MS; it also holds back the upload loop in [init].
                delay(backoffDelay)
            }

            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    override suspend fun doFlush() {
        try {
            logEventRepositoryLock.withLock {
                // Fixing the total here leaves events enqueued during the flush for later uploads.
                val totalEventsToUpload = logEventRepository.eventCount()
                var processedEvents = 0

                while (processedEvents < totalEventsToUpload) {
                    // With 250 events and batchSize 100, the batches are 100, 100 and 50.
                    val batchSize = min(totalEventsToUpload - processedEvents, configuration.batchSize)
                    val batch = logEventRepository.peekEventBatch(batchSize)

                    val uploadResult = eventUploader.uploadEvents(batch)
                    // Returning leaves the remaining events queued. It applies no backoff and
                    // doesn't touch the failure counter.
                    if (uploadResult.isFailure) {
                        return
                    }

                    logEventRepository.removeEventBatch(batch.size)
                    processedEvents += batch.size
                }
            }
        } catch (t: Exception) {
            InternalErrorReporter.reportError(
                message = "Failed to flush log events",
                cause = t,
            )
        }
    }

    override fun flush() {
        try {
            // flush returns at once and the upload finishes in the background. Call doFlush to
            // wait for it.
            launch {
                doFlush()
            }
        } catch (t: Exception) {
            InternalErrorReporter.reportError(
                message = "Failed to launch flush coroutine",
                cause = t,
            )
        }
    }

    override fun consume(event: LogEvent) {
        try {
            // Only enqueues the event. Uploading waits for the next threshold check or a flush.
            logEventRepository.enqueueEvent(event)
        } catch (t: Exception) {
            InternalErrorReporter.reportError(
                message = "Failed to enqueue log event",
                cause = t,
            )
        }
    }
}
