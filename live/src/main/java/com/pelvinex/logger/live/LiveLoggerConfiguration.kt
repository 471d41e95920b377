/*
 * Declares the settings a live logger reads: check interval, threshold and batch size, an optional
 * authorization header, the base URL, the HTTP client and the coroutine scope.
 */
package com.pelvinex.logger.live

import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

interface LiveLoggerConfiguration {

    val thresholdCheckIntervalMs: Long
    val threshold: Long
    val batchSize: Int

    data class AuthorizationHeader(val name: String, val value: String)
    val authorizationHeader: AuthorizationHeader?

    val baseUrl: String
    val httpClient: OkHttpClient
    val coroutineScope: CoroutineScope
}
