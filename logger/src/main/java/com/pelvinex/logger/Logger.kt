/*
 * Defines a named logging contract whose one abstract operation is log; each per-level helper
 * passes its message and metadata straight to log with a fixed LogLevel.
 */
package com.pelvinex.logger

interface Logger {
    val name: String
    fun log(level: LogLevel, message: String, metadata: Map<String, String> = emptyMap())
    /**
     * An implementer needs to provide only name and log, since every helper forwards to it.
     */
    fun error(message: String, metadata: Map<String, String> = emptyMap()) = log(LogLevel.ERROR,message,metadata)
    fun warn(message: String, metadata: Map<String, String> = emptyMap()) = log(LogLevel.WARN,message,metadata)
    fun info(message: String, metadata: Map<String, String> = emptyMap()) = log(LogLevel.INFO,message,metadata)
    fun debug(message: String, metadata: Map<String, String> = emptyMap()) = log(LogLevel.DEBUG,message,metadata)
    fun trace(message:String, metadata: Map<String, String> = emptyMap()) = log(LogLevel.TRACE,message,metadata)
}
