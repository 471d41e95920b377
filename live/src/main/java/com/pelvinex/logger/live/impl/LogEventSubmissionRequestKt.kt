/*
 * Builds a submission request by converting each log event with toModel.
 */
package com.pelvinex.logger.live.impl

import com.pelvinex.logger.LogEvent

internal fun List<LogEvent>.toLogEventSubmissionRequest(): LogEventSubmissionRequest =
    LogEventSubmissionRequest(map(LogEvent::toModel))
