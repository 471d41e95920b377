package com.pelvinex.logger.live.impl

/**
 * Lightweight error reporter for internal library errors that avoids recursion
 * by not using the logger itself. Errors are written directly to System.err.
 */
internal object InternalErrorReporter {
    private const val TAG = "LiveLogger"

    /**
     * Writes to System.err only, e.g. "[LiveLogger] send failed: IOException: timeout", then the
     * stack trace.
     */
    fun reportError(message: String, cause: Throwable) {
        try {
            System.err.println("[$TAG] $message: ${cause::class.simpleName}: ${cause.message}")
            cause.printStackTrace(System.err)
        } catch (e: Exception) {
            // Ignored so that reporting never throws
        }
    }
}
