/*
 * Uploads log events by posting them as JSON to a fixed path under a base URL, with an optional
 * header. The client, header and base URL are read from their providers on every upload. A private
 * await turns OkHttp's callback-based enqueue into a suspending call. runCatching and fold map
 * thrown exceptions and non-2xx responses to a failed Result.
 */
package com.pelvinex.logger.live.impl

import com.pelvinex.logger.LogEvent
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The provider is invoked once per upload, so each call may use a different client.
 */
internal typealias OkHttpClientProvider = () -> OkHttpClient

class OkHttpEventUploader internal constructor(
    private val okHttpClientProvider: OkHttpClientProvider,
    private val authHeaderProvider: () -> Pair<String, String>?,
    private val baseUrlProvider: () -> String
) : EventUploader {
    private val mapper = Json

    override suspend fun uploadEvents(events: List<LogEvent>): Result<Unit> {
        return runCatching {
            // The path is simply appended, so the base URL must end with a slash.
            val request: Request.Builder = Request.Builder()
                .url("${baseUrlProvider()}$URL_UPLOAD_LOG_EVENTS")
                .post(
                    mapper.encodeToString<LogEventSubmissionRequest>(
                        events.toLogEventSubmissionRequest()
                    ).toRequestBody("application/json".toMediaTypeOrNull())
                )
            // The header is added only when the provider returns a pair: first is the name, second
            // the value.
            authHeaderProvider()
                ?.let { request.header(it.first, it.second) }

            okHttpClientProvider().newCall(request.build()).await()
        }
            .fold(
                onSuccess = { response ->
                    // Closing the response releases its body and connection.
                    if (response.use { it.isSuccessful }) {
                        Result.success(Unit)
                    } else {
                        // A non-2xx status becomes a failure without reading the response body.
                        Result.failure(IOException("Failed to upload events"))
                    }
                },
                onFailure = { Result.failure(it) }
            )
    }

    /**
     * suspendCoroutine is not cancellable, so cancelling the caller leaves the HTTP call running
     * until a callback resumes it.
     */
    private suspend fun Call.await(): Response =
        suspendCoroutine { continuation ->
            enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resume(response)
                }
            })
        }

    private companion object {
        const val URL_UPLOAD_LOG_EVENTS: String = "v1/sdk-configuration/logEvent"
    }
}
