package com.pelvinex.logger.live

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import okhttp3.OkHttpClient

/**
 * Every property re-invokes its lambda on each read, so values can change between reads. The default
 * coroutine scope is made once, on its first read.
 */
class SimpleLiveLoggingConfig(
    private val _thresholdCheckIntervalMs: () -> Long,
    private val _threshold: () -> Long,
    private val _batchSize: () -> Int,
    private val _authorizationHeader: () -> LiveLoggerConfiguration.AuthorizationHeader?,
    private val _baseUrl: () -> String,
    private val _httpClient: () -> OkHttpClient,
    private val _coroutineScope: () -> CoroutineScope = lazy {
        CoroutineScope(Job() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    }::value
) : LiveLoggerConfiguration {
    override val thresholdCheckIntervalMs get() = _thresholdCheckIntervalMs.invoke()
    override val threshold get() = _threshold.invoke()
    override val batchSize get() = _batchSize.invoke()

    override val authorizationHeader get() = _authorizationHeader.invoke()

    override val baseUrl get() = _baseUrl.invoke()
    override val httpClient get() = _httpClient.invoke()

    override val coroutineScope get() = _coroutineScope.invoke()
}
