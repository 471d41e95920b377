/*
 * Constant string keys for exception and thread details in String-keyed metadata maps.
 */
package com.pelvinex.logger

object MetaDataKeys {
    const val EXCEPTION_CLASS = "exceptionClass"
    const val STACK_TRACE = "stacktrace"
    const val EXCEPTION_MESSAGE = "exceptionMessage"
    const val THREAD_NAME = "threadName"
}
