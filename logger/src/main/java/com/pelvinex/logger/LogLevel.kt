/*
 * Five log levels, with ordinals from TRACE at 0 to ERROR at 4.
 */
package com.pelvinex.logger

enum class LogLevel {
    TRACE, DEBUG, INFO, WARN, ERROR
}
