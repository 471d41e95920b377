/*
 * Prints each log event's toString form to standard output, unformatted.
 */
package com.pelvinex.logger

internal val simpleUnformattedStdoutConsumer =
  EventConsumer {
    println(it)
  }
