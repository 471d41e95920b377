/*
 * Holds one log event for kotlinx serialization; when no id is passed, a random UUID string is
 * used.
 */
package com.pelvinex.logger.live.impl

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
internal data class LogEventModel(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Long,
    val message: String,
    val source: String,
    val level: String,
    val metadata: Map<String, String>,
)
