/*
 * Checks live logging against a MockWebServer: threshold-triggered uploads, flushing in batches
 * after a refusal, the in-memory repository, and upload backoff on a virtual clock. Each server
 * response is enqueued before the request it answers, and takeRequest with a timeout returning
 * null shows that no upload happened.
 */
package com.pelvinex.logger.live

import com.pelvinex.logger.LogEvent
import com.pelvinex.logger.LogLevel
import com.pelvinex.logger.live.impl.EventUploader
import com.pelvinex.logger.live.impl.LiveLoggingImpl
import com.pelvinex.logger.live.impl.storage.InMemoryLogEventRepository
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class LiveLoggingTest {
    private val server = MockWebServer()
    private val httpClient = OkHttpClient()

    /**
     * Stops the mock server after each test so its port and threads are released.
     */
    @AfterTest
    fun stopServer() = server.shutdown()

    private fun event(message: String) =
        LogEvent(message = message, source = "test", logLevel = LogLevel.INFO, metadata = mapOf("k" to "v"))

    /**
     * The 5 ms check interval lets the threshold check run many times within the 200 ms waits
     * below.
     */
    private fun liveLogging(threshold: Long, batchSize: Int) =
        LiveLoggingFactory.create().createLiveLogging(
            SimpleLiveLoggingConfig(
                _thresholdCheckIntervalMs = { 5 },
                _threshold = { threshold },
                _batchSize = { batchSize },
                _authorizationHeader = { LiveLoggerConfiguration.AuthorizationHeader("Authorization", "Bearer t") },
                _baseUrl = { server.url("/").toString() },
                _httpClient = { httpClient },
            ),
        )

    /**
     * Parses the request body as JSON and returns the objects of its logEvents array.
     */
    private fun RecordedRequest.logEvents() =
        Json.parseToJsonElement(body.readUtf8()).jsonObject.getValue("logEvents").jsonArray.map { it.jsonObject }

    private fun List<JsonObject>.messages() = map { it.getValue("message").jsonPrimitive.content }

    @Test
    fun uploadsOneBatchOnlyAboveTheThreshold() {
        server.enqueue(MockResponse())
        val liveLogging = liveLogging(threshold = 2, batchSize = 2)
        liveLogging.consume(event("m1"))
        liveLogging.consume(event("m2"))
        // Two events do not exceed a threshold of 2, so nothing is sent within 200 ms.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))

        liveLogging.consume(event("m3"))
        // The third event makes the count 3, which is above 2, so one batch of batchSize 2 is
        // uploaded, holding m1 and m2.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST", request.method)
        assertEquals("/v1/sdk-configuration/logEvent", request.path)
        assertEquals("Bearer t", request.getHeader("Authorization"))
        val sent = request.logEvents()
        assertEquals(listOf("m1", "m2"), sent.messages())
        // The id key is present even though LogEvent has none; the wire model creates it.
        assertEquals(setOf("id", "timestamp", "message", "source", "level", "metadata"), sent[0].keys)
        assertEquals("INFO", sent[0].getValue("level").jsonPrimitive.content)
        assertEquals("test", sent[0].getValue("source").jsonPrimitive.content)
        assertEquals("v", sent[0].getValue("metadata").jsonObject.getValue("k").jsonPrimitive.content)
        // Only m3 is left, and 1 is not above the threshold, so no second upload follows.
        assertNull(server.takeRequest(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun doFlushSendsAllInBatchesAndKeepsARefusedBatch() = runBlocking {
        // A threshold of 1_000 is never reached, so only doFlush uploads in this test.
        val liveLogging = liveLogging(threshold = 1_000, batchSize = 2)
        (1..5).forEach { liveLogging.consume(event("m$it")) }
        server.enqueue(MockResponse().setBody("ok"))
        // The 500 answers the second batch, and the flush stops there: the request count of 2
        // shows m5 was never tried, and m3 and m4 stay queued.
        server.enqueue(MockResponse().setResponseCode(500))
        liveLogging.doFlush()
        assertEquals(listOf("m1", "m2"), server.takeRequest().logEvents().messages())
        val refused = server.takeRequest()
        assertEquals(listOf("m3", "m4"), refused.logEvents().messages())
        // The second upload reuses the first one's connection only once that response is closed.
        assertEquals(1, refused.sequenceNumber)
        assertEquals(2, server.requestCount)

        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        // The retried batch goes first, and then m5 goes out alone as a short final batch, for 4
        // requests in all.
        liveLogging.doFlush()
        assertEquals(listOf("m3", "m4"), server.takeRequest().logEvents().messages())
        assertEquals(listOf("m5"), server.takeRequest().logEvents().messages())
        assertEquals(4, server.requestCount)
    }

    @Test
    fun repositoryPeeksRemovesAndCounts() = runBlocking {
        val repository = InMemoryLogEventRepository()
        repository.enqueueEvent(event("m1"))
        repository.enqueueEventBatch(listOf(event("m2"), event("m3")))
        assertEquals(listOf("m1", "m2"), repository.peekEventBatch(2).map { it.message })
        assertEquals(3, repository.eventCount())
        assertEquals(listOf("m1", "m2"), repository.removeEventBatch(2).map { it.message })
        assertEquals(1, repository.eventCount())
        assertEquals(listOf("m3"), repository.removeEventBatch(5).map { it.message })
        assertEquals(0, repository.eventCount())
    }

    @Test
    fun failedUploadsBackOffExponentiallyUpToFiveMinutes() = runTest {
        val uploadTimes = mutableListOf<Long>()
        val failing = object : EventUploader {
            override suspend fun uploadEvents(events: List<LogEvent>): Result<Unit> {
                // Records the virtual time of the scheduler, so the gaps are exact and no real
                // time passes.
                uploadTimes.add(testScheduler.currentTime)
                return Result.failure(Exception("refused"))
            }
        }
        val config = SimpleLiveLoggingConfig(
            _thresholdCheckIntervalMs = { 1 },
            _threshold = { 0 },
            _batchSize = { 10 },
            _authorizationHeader = { null },
            _baseUrl = { "" },
            _httpClient = { httpClient },
            _coroutineScope = { backgroundScope },
        )
        // No reference is kept; the impl's loop keeps running in backgroundScope, which runTest
        // cancels at the end.
        LiveLoggingImpl(config, InMemoryLogEventRepository().apply { enqueueEvent(event("m1")) }, failing)

        testScheduler.advanceTimeBy(700_000)
        assertEquals(
            listOf(10_001L, 20_001L, 40_001L, 80_001L, 160_001L, 300_001L),
            uploadTimes.zipWithNext { a, b -> b - a },
        )
    }
}
