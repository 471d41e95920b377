/*
 * Reads the stack-trace metadata entry as text or wrapped in a Throwable.
 */
package com.pelvinex.logger

fun LogEvent.throwable(): Throwable? = metadata[MetaDataKeys.STACK_TRACE]?.let(::Throwable)

fun LogEvent.stacktrace(): String? = metadata[MetaDataKeys.STACK_TRACE]
