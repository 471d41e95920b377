/*
 * Serializable request body that wraps the log events being uploaded.
 */
package com.pelvinex.logger.live.impl

import kotlinx.serialization.Serializable

@Serializable
internal data class LogEventSubmissionRequest(val logEvents: List<LogEventModel>)
